package ai.norvaza.devicesecurity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.norvaza.devicesecurity";
  public static final String BUILD_TYPE = "release";
  public static final String AES_ALGORITHM = "AES";
  public static final int AES_KEY_SIZE = 256;
  public static final String API_LIVE_URL = "https://live.app.example/api/v1/sense/";
  public static final String API_LIVE_URL_V2 = "https://live.app.example/api/v2/sense/";
  public static final String API_LOCAL_URL = "http://192.168.0.114:3024/api/sense/";
  public static final String API_LOCAL_URL_V2 = "http://192.168.0.114:3022/api/sense/";
  public static final String API_UAT_URL = "https://uat.app.example/api/v1/sense/";
  public static final String API_UAT_URL_V2 = "https://uat.app.example/api/v2/sense/";
  public static final String DOMAIN = "www.app.example";
  public static final String HASH_ALGORITHM = "SHA-256";
  public static final String IV = "[\"IV_PLACEHOLDER\"]";
  public static final int IV_SIZE = 12;
  public static final String S3_LIVE_URL = "https://cdn.app.example/assets/";
  public static final String S3_UAT_URL = "https://cdnuat.app.example/assets/";
  public static final String SECRET = "[\"SECRET_PLACEHOLDER\"]";
  public static final String SSL_PINNING = "sha256/7EYPVXkVjd+TIgsM2tPZLAPytBVEnCkTM8CkRVBfthk=";
  public static final int TAG_LENGTH_BIT = 128;
  public static final String TRANSFORMATION = "AES/GCM/NoPadding";
}

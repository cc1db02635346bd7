package ai.norvaza.devicesecurity

object NativeKeys {

    init {
        // The library loads once, on first access to NativeKeys. If it cannot be loaded, the
        // object's initialisation fails, and every later access also fails.
        System.loadLibrary("native-keys")
    }

    /**
     * Retrieve the hash algorithm from native code.
     *
     * @return The hash algorithm as a [String].
     */
    external fun getHashAlgorithm(): String

    /**
     * Retrieve the SSL pinning value from native code.
     *
     * @return The SSL pinning value as a [String].
     */
    external fun getSSLPinning(): String

    /**
     * Retrieve the domain from native code.
     *
     * @return The domain as a [String].
     */
    external fun getDomain(): String

    /**
     * Retrieve the AES algorithm from native code.
     *
     * @return The AES algorithm as a [String].
     */
    external fun getAesAlgorithm(): String

    /**
     * Retrieve the live API URL from native code.
     *
     * @return The live API URL as a [String].
     */
    external fun getApiLiveUrl(): String

    /**
     * Retrieve the UAT (User Acceptance Testing) API URL from native code.
     *
     * @return The UAT API URL as a [String].
     */
    external fun getApiUatUrl(): String

    /**
     * Retrieve the local API URL from native code.
     *
     * @return The local API URL as a [String].
     */
    external fun getApiLocalUrl(): String

    /**
     * Retrieve the live version 2 API URL from native code.
     *
     * @return The live version 2 API URL as a [String].
     */
    external fun getApiLiveUrlV2(): String

    /**
     * Retrieve the UAT version 2 API URL from native code.
     *
     * @return The UAT version 2 API URL as a [String].
     */
    external fun getApiUatUrlV2(): String

    /**
     * Retrieve the local version 2 API URL from native code.
     *
     * @return The local version 2 API URL as a [String].
     */
    external fun getApiLocalUrlV2(): String

    /**
     * Retrieve the cipher transformation from native code.
     *
     * @return The transformation as a [String].
     */
    external fun getTransformation(): String

    /**
     * Retrieve the AES key size from native code.
     *
     * @return The AES key size as an [Int].
     */
    external fun getAesKeySize(): Int

    /**
     * Retrieve the initialization vector (IV) size from native code.
     *
     * @return The IV size as an [Int].
     */
    external fun getIvSize(): Int

    /**
     * Retrieve the tag length in bits from native code.
     *
     * @return The tag length in bits as an [Int].
     */
    external fun getTagLengthBit(): Int

    /**
     * Retrieve the secret key from native code.
     *
     * @return The secret key as a [String].
     */
    external fun getSecret(): String

    /**
     * Retrieve the initialization vector (IV) from native code.
     *
     * @return The IV as a [String].
     */
    external fun getIV(): String

    /**
     * Retrieve the S3 UAT (User Acceptance Testing) URL from native code.
     *
     * @return The S3 UAT URL as a [String].
     */
    external fun getS3UatUrl(): String

    /**
     * Retrieve the S3 live URL from native code.
     *
     * @return The S3 live URL as a [String].
     */
    external fun getS3LiveUrl(): String


    /**
     * The caller supplies the paths to check. What the returned Int means is defined on the native
     * side.
     */
    external fun checkForRoot(pathArray: Array<String>): Int

    /**
     * These three checks and checkForRoot are independent native entry points. Nothing here
     * combines their results.
     */
    external fun hasSuBinary(): Boolean

    external fun canExecuteSu(): Boolean

    external fun isRooted(): Boolean

}

#!/usr/bin/env bash
# Starts the stand-in backend (Backend.java) on https://127.0.0.1:443 in the background.
# Creates run/ (git-ignored): config.json (copy of ../config.json; the server re-reads it on every
# request), server.p12 (fresh self-signed key, password changeit), truststore.p12 (its certificate,
# PKCS12, password changeit), classes/, backend.pid, backend.log. events.jsonl and sense-ids.json are kept.
set -e
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$HERE/run"
PORT=443

"$HERE/stop.sh" >/dev/null 2>&1 || true
mkdir -p "$RUN"
cp "$HERE/config.json" "$RUN/config.json"

# keytool is chatty on stderr; show its output only when it fails.
kt() { keytool "$@" >"$RUN/keytool.log" 2>&1 || { cat "$RUN/keytool.log" >&2; exit 1; }; }
rm -f "$RUN/server.p12" "$RUN/server.crt" "$RUN/truststore.p12"
kt -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 825 \
  -dname "CN=live.app.example, O=Stand-in backend (tests only)" \
  -ext "SAN=dns:live.app.example,dns:uat.app.example,dns:www.app.example,dns:cdn.app.example,dns:cdnuat.app.example,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$RUN/server.p12" -storepass changeit -keypass changeit
kt -exportcert -rfc -alias backend -keystore "$RUN/server.p12" -storetype PKCS12 -storepass changeit \
  -file "$RUN/server.crt"
kt -importcert -noprompt -alias backend -file "$RUN/server.crt" \
  -storetype PKCS12 -keystore "$RUN/truststore.p12" -storepass changeit

rm -rf "$RUN/classes"
javac -d "$RUN/classes" "$HERE/Backend.java"

nohup java -cp "$RUN/classes" Backend "$RUN" "$PORT" >>"$RUN/backend.log" 2>&1 </dev/null &
echo $! >"$RUN/backend.pid"

# Any HTTP status over TLS counts as an answer (the root path gives 404); without curl, an open port.
answers() {
  if command -v curl >/dev/null 2>&1; then
    curl -s -o /dev/null --cacert "$RUN/server.crt" "https://127.0.0.1:$PORT/" 2>/dev/null
  else
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null
  fi
}
for _ in $(seq 1 100); do
  if ! kill -0 "$(cat "$RUN/backend.pid")" 2>/dev/null; then
    echo "backend exited; see $RUN/backend.log:" >&2
    tail -n 20 "$RUN/backend.log" >&2
    rm -f "$RUN/backend.pid"
    exit 1
  fi
  if answers; then
    echo "backend running: pid $(cat "$RUN/backend.pid"), https://127.0.0.1:$PORT/, log $RUN/backend.log"
    exit 0
  fi
  sleep 0.2
done
echo "backend did not answer on 127.0.0.1:$PORT within 20 s; see $RUN/backend.log" >&2
exit 1

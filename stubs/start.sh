#!/usr/bin/env bash
# Starts the stand-in backend (stubs/), for local runs and tests only: makes the self-signed certificate
# under target/stub-certs if missing, compiles stubs/*.java and runs StandIn as its own JVM on $STUB_ADDR:443.
# Does nothing if something already answers there.
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
ADDR="${STUB_ADDR:-127.0.0.1}"
T="$ROOT/target" C="$ROOT/target/stub-certs"

answers() {
  if command -v curl >/dev/null; then curl -sk --max-time 2 -o /dev/null "https://$ADDR/"
  else timeout 2 bash -c "exec 3<>/dev/tcp/$ADDR/443" 2>/dev/null; fi
}
if answers; then echo "stand-in already answers on $ADDR:443"; exit 0; fi

mkdir -p "$C" "$T/stubs"
if [ ! -f "$C/server.p12" ] || [ ! -f "$C/truststore.p12" ]; then
  rm -f "$C/server.p12" "$C/truststore.p12" "$C/server.crt"
  SAN="dns:studio-backend.example,dns:studio.example,dns:api.example,dns:textproxy.example,dns:updates.example,ip:127.0.0.1"
  if [[ "$ADDR" =~ ^[0-9.]+$ && "$ADDR" != 127.0.0.1 ]]; then SAN="$SAN,ip:$ADDR"; fi
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=studio.example -ext "SAN=$SAN" \
    -keystore "$C/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias stub -keystore "$C/server.p12" -storepass changeit -file "$C/server.crt"
  keytool -importcert -noprompt -alias stub -file "$C/server.crt" -keystore "$C/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi

javac -encoding UTF-8 -d "$T/stubs" "$ROOT"/stubs/*.java
cd "$ROOT"
nohup java -Djava.awt.headless=true -Dstub.addr="$ADDR" -Dstub.keystore="$C/server.p12" -cp "$T/stubs" StandIn >"$T/stub.log" 2>&1 &
PID=$!
echo "$PID" >"$T/stub.pid"
for _ in $(seq 1 80); do
  if grep -q "listening on" "$T/stub.log"; then echo "stand-in started (pid $PID, log target/stub.log)"; exit 0; fi
  kill -0 "$PID" 2>/dev/null || break
  sleep 0.25
done
echo "stand-in did not start; see $T/stub.log:" >&2
cat "$T/stub.log" >&2
exit 1

#!/usr/bin/env bash
# Writes target/stub-net/{hosts,keystore.p12,truststore.p12}: the hosts file that maps the code's
# fixed service hosts to 127.0.0.1, and the stand-in servers' self-signed certificate (stubs/servers).
# Usage: tools/stub-net.sh <output dir>
set -euo pipefail
OUT=${1:?output dir}; mkdir -p "$OUT"
HOSTS="localhost dl.google.com service.example community.example extensions.example resources.example mcs.studio-catalog.example www.app-host.example api.github.com codeload.github.com raw.githubusercontent.com github.com gh-proxy.org"
{ for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$OUT/hosts"
if [ ! -f "$OUT/truststore.p12" ]; then
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  rm -f "$OUT/keystore.p12" "$OUT/stub.cer"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-servers" \
    -ext "SAN=$SAN" -keystore "$OUT/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$OUT/keystore.p12" -storepass changeit -file "$OUT/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$OUT/stub.cer" -keystore "$OUT/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

#!/usr/bin/env bash
# Stands in for the operator's TLS certificate: self-signed key store for StubServer and a trust store for clients.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stub-tls
mkdir -p "$dir"
if [ ! -f "$dir/server.p12" ]; then
  rm -f "$dir/truststore.p12" "$dir/server.crt"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=activation.service.example \
    -ext san=dns:activation.service.example,dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
fi
if [ ! -f "$dir/truststore.p12" ]; then
  keytool -exportcert -rfc -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
  keytool -importcert -noprompt -alias stub-server -file "$dir/server.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
fi
echo "$dir/server.p12 $dir/truststore.p12 $dir/server.crt"

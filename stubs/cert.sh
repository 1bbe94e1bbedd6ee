#!/usr/bin/env bash
# Stand-in only: makes the self-signed certificate of the stand-in server (stubs/StandInServer.java)
# for the host names the app calls, and a trust store holding it for the test JVM.
# Usage: cert.sh OUT_DIR PASSWORD. Does nothing when both files are already there.
set -eu
out=$1 pass=$2
[ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.cer"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=service.example" -ext "SAN=dns:service.example,dns:updates.example" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias standin -keystore "$out/server.p12" -storepass "$pass" -file "$out/server.cer"
keytool -importcert -noprompt -alias standin -file "$out/server.cer" \
  -keystore "$out/trust.p12" -storetype PKCS12 -storepass "$pass"

#!/usr/bin/env bash
# The setting that points every host named in the code's https URLs at this machine, where the
# coin API stand-in (stubs/coinapi) listens: a JVM hosts file, and a key store holding the
# stand-in's self-signed certificate for those hosts with a trust store for its certificate.
# The test JVM is given them in pom.xml (surefire's argLine). Run by Maven before the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/test-network
rm -rf $out && mkdir -p $out
hosts=$(grep -rhoE 'https://[A-Za-z0-9.-]+' src/main/java | sed 's#https://##' | sort -u)
for host in $hosts; do echo "127.0.0.1 $host"; done > $out/hosts
san=$(for host in $hosts; do printf 'dns:%s,' "$host"; done)
keytool -genkeypair -keystore $out/keystore.jks -storepass changeit -keypass changeit \
  -alias coinapi -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
  -ext "SAN=${san}dns:localhost,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -keystore $out/keystore.jks -storepass changeit -alias coinapi -file $out/coinapi.cer >/dev/null 2>&1
keytool -importcert -noprompt -keystore $out/truststore.jks -storepass changeit -alias coinapi -file $out/coinapi.cer >/dev/null 2>&1

#!/bin/bash
# Makes what a test run needs to reach the analytics server's replacement on this machine: a hosts
# file that maps the upload hosts to 127.0.0.1, and a keystore with a self-signed certificate for
# them, which the JVM settings in pom.xml's surefire argLine name as key store and trust store.
# Args: the keytool to run, the target folder. The keystore is made once and then kept.
set -euo pipefail
KEYTOOL="$1"; TARGET="$2"
HOSTS="hlw.analytics.example hlwdev.analytics.example hlwtest.analytics.example"
mkdir -p "$TARGET"
echo "127.0.0.1 localhost $HOSTS" > "$TARGET/analytics-hosts"
STORE="$TARGET/analytics-server.p12"
if [ ! -f "$STORE" ]; then
    "$KEYTOOL" -genkeypair -noprompt -alias analytics -keyalg EC -groupname secp256r1 -validity 3650 \
        -dname "CN=hlw.analytics.example" -ext "SAN=dns:${HOSTS// /,dns:}" \
        -keystore "$STORE" -storetype PKCS12 -storepass analytics -keypass analytics
fi

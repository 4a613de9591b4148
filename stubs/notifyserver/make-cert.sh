#!/usr/bin/env bash
# Makes what the notification server's stand-in needs on this machine: a self-signed key for
# notify.example, a trust store holding its certificate, and a hosts file that names it 127.0.0.1.
set -e
mkdir -p "$1"; cd "$1"
[ -f truststore.p12 ] && exit 0
keytool -genkeypair -keyalg RSA -alias notify -dname CN=notify.example -ext SAN=dns:notify.example \
    -validity 3650 -storetype PKCS12 -keystore keystore.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias notify -keystore keystore.p12 -storepass changeit -file notify.cer
keytool -importcert -noprompt -alias notify -file notify.cer -storetype PKCS12 -keystore truststore.p12 \
    -storepass changeit
printf '127.0.0.1 notify.example\n127.0.0.1 localhost\n' > hosts

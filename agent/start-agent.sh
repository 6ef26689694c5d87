#!/usr/bin/env bash
# Starts the agent in this folder, its working directory, with the stand-ins of ../stubs/bin first on PATH.
# Build it first with the README's command; the first start makes the folders dis.properties names, server.keyStore
# and the JMX clients' account in jmxremote.password.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p repository mnt
[ -f server.keyStore ] || keytool -genkeypair -alias dalet-agent -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -validity 3650 -keystore server.keyStore -storepass KEYSTORE_PASSWORD
if [ ! -f jmxremote.password ]; then
  password="$(head -c 12 /dev/urandom | base64)"
  (umask 077 && echo "dalet $password" > jmxremote.password)
  echo "JMX clients log in as dalet with password $password (kept in jmxremote.password, readable by its owner only)"
fi
PATH="$(cd ../stubs/bin && pwd):$PATH" exec java -Djava.rmi.server.hostname=localhost -jar ../target/dalet-linux-installer-agent.jar

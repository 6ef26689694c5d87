#!/usr/bin/env bash
# Starts the agent in this folder, its working directory, with the stand-ins of ../stubs/bin first on PATH.
# Build it first with the README's command; the first start makes the folders dis.properties names and server.keyStore.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p repository mnt
[ -f server.keyStore ] || keytool -genkeypair -alias dalet-agent -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -validity 3650 -keystore server.keyStore -storepass KEYSTORE_PASSWORD
PATH="$(cd ../stubs/bin && pwd):$PATH" exec java -Djava.rmi.server.hostname=localhost -jar ../target/dalet-linux-installer-agent.jar

#!/usr/bin/env bash
# Starts the app the way its host does: the stand-in shop server (stubs/server) on 127.0.0.1:443, then
# PrineNex created and resumed under Robolectric by the host class, which prints the main screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile
java -Djdk.net.hosts.file=stubs/hosts -Dstub.keystore=target/stub-server.jks -Dstub.data=stubs/server/store-data.json \
    -cp target/classes server.StoreServer &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -B -q surefire:test -Dtest=PrineNexHost -DtrimStackTrace=false

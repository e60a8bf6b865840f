#!/usr/bin/env bash
# Starts the store-server stand-in, then the store under Robolectric; writes target/store-home.png.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/server/StoreServer.java 8765 &
server=$!
trap 'kill $server' EXIT
mvn -B test -Dtest=StoreHomeExample -Dsurefire.failIfNoSpecifiedTests=false
echo "Home screen: target/store-home.png"

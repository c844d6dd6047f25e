#!/usr/bin/env bash
# Starts the stub API and tile servers on http://localhost:8089/ (or the port given), from the project root.
set -e
cd "$(dirname "$0")/.."
out=target/stub-servers
mkdir -p "$out"
javac -d "$out" $(find stubs/server -name '*.java')
exec java -cp "$out" stubserver.StubServers "$@"

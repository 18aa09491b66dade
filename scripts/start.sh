#!/usr/bin/env bash
# Starts the app the way its users do: the stub IPTV server (stubs/) on 127.0.0.1:8008, then
# MainActivity under Robolectric, its host here, with the playlist setting pointing at the stub.
# Prints the status line and the channel cards, and writes target/screenshot.png.
# Usage: scripts/start.sh [--tv]
set -euo pipefail
cd "$(dirname "$0")/.."
tv=false
[ "${1:-}" = --tv ] && tv=true
python3 -m http.server 8008 --bind 127.0.0.1 --directory stubs/iptv > /dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (exec 3<> /dev/tcp/127.0.0.1/8008) 2> /dev/null && break; sleep 0.1; done
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.tv=$tv \
    -Ddotnetiptv.playlist.url=http://127.0.0.1:8008/iptv.m3u8

#!/usr/bin/env bash
# Starts the app here: the stubs server, then MainActivity under Robolectric (AppRun), printing what its screen shows.
set -euo pipefail
cd "$(dirname "$0")"
port=${STUBS_PORT:-8787}
base=http://127.0.0.1:$port
STUBS_PORT=$port stubs/start &
stubs=$!
trap 'kill $stubs' EXIT
for _ in $(seq 100); do (echo >/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=AppRun -DAPI_URL="$base/api/v1/openclaw/command" -DTTS_URL="$base/speak" -DCHAT_URL="$base/v1/molt/chat"

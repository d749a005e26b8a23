#!/usr/bin/env bash
# Installs Azurite (npm azurite@3.34.0, Azure Blob Storage's emulator) into .azurite if missing and starts its blob
# service on 127.0.0.1:10000 with its data in a temporary folder. "tools/azurite.sh stop" stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "${1:-}" = stop ]; then
  [ -f .azurite/pid ] && kill "$(cat .azurite/pid)" 2>/dev/null || true
  rm -f .azurite/pid
  exit 0
fi
[ -x .azurite/node_modules/.bin/azurite-blob ] || npm install --prefix .azurite --no-audit --no-fund azurite@3.34.0
data=$(mktemp -d)
.azurite/node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort 10000 --location "$data" --skipApiVersionCheck --disableTelemetry \
  > .azurite/log 2>&1 &
echo $! > .azurite/pid
for _ in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null && exit 0
  sleep 0.2
done
echo "Azurite did not start; see .azurite/log" >&2
exit 1

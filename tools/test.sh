#!/usr/bin/env bash
# Builds and runs the tests (or, with -Dtest=Launcher, the start), with the stand-in servers
# (stubs/server) running as their own host for the run. Installs what is missing first.
# Usage: [FORKS=n] tools/test.sh [maven arguments]
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
for tool in aapt mvn unzip node npm ip curl; do command -v "$tool" > /dev/null || missing+=("$tool"); done
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(framework-res)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res maven unzip nodejs iproute2 curl > /dev/null
fi
mkdir -p target
# The stand-ins' packages, installed once before they start side by side.
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund > /dev/null)
# One stand-in a test JVM (FORKS of them, default 2), on ports 5981.., as the pom's standin.url says;
# with PORT set, one stand-in on that port (give the tests -Dstandin.url to match).
ports=${PORT:-$(seq -s ' ' 5981 $((5980 + ${FORKS:-2})))}
standins=()
trap 'kill ${standins[*]} 2> /dev/null || true' EXIT
for port in $ports; do
    PORT=$port stubs/server/start.sh > "target/stand-in-$port.log" 2>&1 &
    standins+=($!)
    for _ in $(seq 1 60); do
        curl -sf -o /dev/null "http://${HOST:-10.233.0.2}:$port/node/" && break
        sleep 1
    done
done
mvn -B -Dforks="${FORKS:-2}" "$@" test

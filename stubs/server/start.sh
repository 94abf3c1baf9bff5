#!/usr/bin/env bash
# Starts the stand-in servers (server.js) as a host of their own: in the network namespace
# prirero-node at HOST (default 10.233.0.2), joined to this machine by a veth pair. The app treats
# any address of its own machine as the device itself (NetworkHelper.isLocalIpAddress), so the
# stand-in node must not answer on one of them. Needs root (ip netns). Env: HOST, PORT (5984).
set -euo pipefail
cd "$(dirname "$0")"
ns=prirero-node
host=${HOST:-10.233.0.2}
if ! ip netns list | grep -q "^$ns\b"; then
    ip netns add "$ns"
    ip link add prirero0 type veth peer name prirero1
    ip link set prirero1 netns "$ns"
    ip addr add "${host%.*}.1/24" dev prirero0
    ip link set prirero0 up
    ip netns exec "$ns" ip addr add "$host/24" dev prirero1
    ip netns exec "$ns" ip link set prirero1 up
    ip netns exec "$ns" ip link set lo up
fi
[ -d node_modules ] || npm ci --no-audit --no-fund
exec ip netns exec "$ns" env HOST="$host" PORT="${PORT:-5984}" node server.js

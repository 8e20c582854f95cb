#!/usr/bin/env bash
# Stands in for the VK TURN server launcher: starts coturn with stubs/turnserver.conf unless 127.0.0.1:3478 already answers.
set -euo pipefail
cd "$(dirname "$0")/.."
answers() { timeout 2 turnutils_stunclient -p 3478 127.0.0.1 2>/dev/null | grep -q 'UDP reflexive addr'; }
if answers; then echo "TURN already running on 127.0.0.1:3478"; exit 0; fi
mkdir -p /tmp/safebridge-turn
setsid nohup turnserver -c stubs/turnserver.conf >/tmp/safebridge-turn/stdout.log 2>&1 < /dev/null &
echo "turnserver started, pid $!"
for _ in $(seq 1 50); do
  if answers; then echo "TURN ready on 127.0.0.1:3478"; exit 0; fi
  sleep 0.2
done
echo "turnserver did not come up; see /tmp/safebridge-turn/turnserver.log" >&2
exit 1

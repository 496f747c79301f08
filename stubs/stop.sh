#!/bin/bash
# Stops the stand-ins that stubs/start.sh started, using the pid files in target/stubs/.
set -u
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$(dirname "$STUBS")/target/stubs"

for pidfile in "$RUN"/*.pid; do
    [ -f "$pidfile" ] || continue
    pid="$(cat "$pidfile")"
    # only a live process that is still one of ours (its command line names this stubs/ folder)
    if [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null <"/proc/$pid/cmdline" | grep -qF "$STUBS/"; then
        kill "$pid"
        for _ in $(seq 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        kill -9 "$pid" 2>/dev/null && echo "killed $(basename "$pidfile" .pid) ($pid) with SIGKILL"
    fi
    rm -f "$pidfile"
done
exit 0

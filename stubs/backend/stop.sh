#!/usr/bin/env bash
# Stops the stand-in backend started by start.sh (only the process whose pid is in run/backend.pid).
set -e
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$HERE/run/backend.pid"
if [ ! -f "$PIDFILE" ]; then
  echo "backend not running (no $PIDFILE)"
  exit 0
fi
PID="$(cat "$PIDFILE")"
# Only stop it if that pid is still our Backend process (pids can be reused).
if kill -0 "$PID" 2>/dev/null && tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q 'Backend'; then
  kill "$PID"
  for _ in $(seq 1 50); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 0.2
  done
  if kill -0 "$PID" 2>/dev/null; then kill -9 "$PID"; fi
  echo "backend stopped (pid $PID)"
else
  echo "backend not running (stale pid $PID)"
fi
rm -f "$PIDFILE"

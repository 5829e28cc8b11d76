#!/bin/bash
# Stops the XMPP server that start.sh started, by the pid in its pid file.
XMPP_RUN_DIR=${XMPP_RUN_DIR:-/tmp/xmpp-server}
PIDFILE="$XMPP_RUN_DIR/prosody.pid"
if [ ! -f "$PIDFILE" ]; then
    echo "no XMPP server pid file at $PIDFILE"
    exit 0
fi
PID=$(cat "$PIDFILE")
# Only a prosody process is stopped, in case the pid was reused after a crash.
if [ -n "$PID" ] && ps -p "$PID" -o args= | grep -q prosody && kill "$PID" 2>/dev/null; then
    i=0
    while kill -0 "$PID" 2>/dev/null && [ "$i" -lt 50 ]; do
        i=$((i + 1))
        sleep 0.1
    done
fi
rm -f "$PIDFILE"
echo "XMPP server stopped"

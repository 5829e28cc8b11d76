#!/bin/bash
# Starts the local XMPP server on 127.0.0.1:5222 (domain xmpp.example) with the test accounts
# alice/alice-pass, bob/bob-pass and carol/carol-pass (passwords are reset on every start),
# each with a vCard whose four figures are 0, and waits until the port answers.
# Run files go to $XMPP_RUN_DIR (default /tmp/xmpp-server).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
XMPP_RUN_DIR=${XMPP_RUN_DIR:-/tmp/xmpp-server}
export XMPP_RUN_DIR
CONFIG="$HERE/prosody.cfg.lua"

if ! command -v prosody >/dev/null 2>&1; then
    echo "prosody is not installed (apt-get install -y prosody)" >&2
    exit 1
fi

mkdir -p "$XMPP_RUN_DIR/data" "$XMPP_RUN_DIR/certs"

# A server already started from this folder is stopped first, so the accounts and config are fresh.
"$HERE/stop.sh" >/dev/null 2>&1 || true

VCARD_DIR="$XMPP_RUN_DIR/data/xmpp%2eexample/vcard"
mkdir -p "$VCARD_DIR"
for name in alice bob carol; do
    prosodyctl --config "$CONFIG" register "$name" xmpp.example "$name-pass"
    # A fresh vCard in prosody's internal store format: rating r, wins V_c, draws D_c, losses L_c.
    cat > "$VCARD_DIR/$name.dat" <<VCARD
return {
	["name"] = "vCard";
	["attr"] = { ["xmlns"] = "vcard-temp"; };
	{ ["name"] = "r"; ["attr"] = {}; "0"; };
	{ ["name"] = "V_c"; ["attr"] = {}; "0"; };
	{ ["name"] = "D_c"; ["attr"] = {}; "0"; };
	{ ["name"] = "L_c"; ["attr"] = {}; "0"; };
};
VCARD
done

prosody --config "$CONFIG" -D

# Waits up to 20 s for the client port and the pid file.
i=0
while ! [ -s "$XMPP_RUN_DIR/prosody.pid" ] || ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; do
    i=$((i + 1))
    if [ "$i" -ge 100 ]; then
        echo "the XMPP server did not open 127.0.0.1:5222; see $XMPP_RUN_DIR/prosody.err" >&2
        exit 1
    fi
    sleep 0.2
done
echo "XMPP server ready on 127.0.0.1:5222 (pid $(cat "$XMPP_RUN_DIR/prosody.pid"))"

-- Prosody configuration for the local test server of online play.
-- Run files (data, pid, log, certs) go to XMPP_RUN_DIR, /tmp/xmpp-server by default;
-- start.sh and stop.sh set and use the same folder.

local run_dir = ENV_XMPP_RUN_DIR or "/tmp/xmpp-server"

run_as_root = true
data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
certificates = run_dir .. "/certs"
log = {
    info = run_dir .. "/prosody.log";
    error = run_dir .. "/prosody.err";
}

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s" }

modules_enabled = {
    "roster";
    "saslauth";
    "tls";
    "disco";
    "posix";
    "ping";
    "vcard";
    "register";
}

authentication = "internal_hashed"
storage = "internal"
allow_registration = false
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "xmpp.example"

Component "conference.xmpp.example" "muc"
    muc_room_locking = false
    restrict_room_creation = false

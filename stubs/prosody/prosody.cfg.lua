-- The chat (XMPP) server for the app and its tests: Debian's prosody. Start it in the foreground with
--   mkdir -p /tmp/ifeilu-prosody && prosody --config stubs/prosody/prosody.cfg.lua -F
-- Plain authentication without TLS, because Smack 3.2.1 has no SCRAM. Its data lives in a temporary folder.
run_as_root = true
pidfile = "/tmp/ifeilu-prosody/prosody.pid"
data_path = "/tmp/ifeilu-prosody"
certificates = "/tmp/ifeilu-prosody"
log = { warn = "*console" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
-- The backend replacement makes the accounts by in-band registration.
allow_registration = true
modules_enabled = { "roster", "saslauth", "disco", "register", "ping" }
modules_disabled = { "s2s" }

VirtualHost "localhost"

-- The backend replacement makes the rooms: persistent, members-only, usable at once, their names free again
-- once deleted.
Component "conference.localhost" "muc"
	muc_room_locking = false
	muc_room_default_persistent = true
	muc_room_default_members_only = true
	muc_tombstones = false

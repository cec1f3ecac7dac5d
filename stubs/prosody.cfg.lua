-- Stand-in XMPP server: Debian's prosody with this config, on loopback for the tests and runs.
-- Start it from the project root: prosody --config stubs/prosody.cfg.lua -F
-- Data, pid and log go under target/prosody (paths are relative to the directory it starts in).
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "vcard"; "posix" }
modules_disabled = { "s2s" }
authentication = "internal_plain"
certificates = "."
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
data_path = "target/prosody"
pidfile = "prosody.pid" -- in data_path
log = { info = "target/prosody/prosody.log" }

VirtualHost "localhost"

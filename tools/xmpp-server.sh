#!/usr/bin/env bash
# Starts Debian's prosody on 127.0.0.1:5222 (domain localhost) for the XMPP chat transport:
# plain c2s without TLS, in-band registration on, as the back-end replacement expects.
set -euo pipefail
CFG=/etc/prosody/prosody.cfg.lua
if ! grep -q '^-- stubserver settings' "$CFG"; then
  sed -i '/^VirtualHost "localhost"/i -- stubserver settings\ninterfaces = { "127.0.0.1" }\nc2s_require_encryption = false\nallow_unencrypted_plain_auth = true\nallow_registration = true\nregistration_invite_only = false\nmin_seconds_between_registrations = 0\n' "$CFG"
fi
install -d -o prosody -g prosody /run/prosody
prosodyctl status >/dev/null 2>&1 || prosodyctl start

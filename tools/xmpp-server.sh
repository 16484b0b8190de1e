#!/usr/bin/env bash
# Starts Debian's prosody on 127.0.0.1:5222 (domain localhost) for the XMPP chat transport:
# a certificate for localhost, in-band registration on, as the back-end replacement expects.
set -euo pipefail
CFG=/etc/prosody/prosody.cfg.lua
if ! grep -q '^-- stubserver settings' "$CFG"; then
  sed -i '/^VirtualHost "localhost"/i -- stubserver settings\ninterfaces = { "127.0.0.1" }\nc2s_require_encryption = false\nallow_unencrypted_plain_auth = true\nallow_registration = true\nregistration_invite_only = false\nmin_seconds_between_registrations = 0\n' "$CFG"
fi
# A certificate for localhost, so clients can use the STARTTLS that Smack requires; the test JVM
# trusts it through the trust store made beside it (surefire's argLine names it).
C=/etc/prosody/certs
if [ ! -s $C/localhost.crt ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout $C/localhost.key -out $C/localhost.crt 2>/dev/null
  chgrp prosody $C/localhost.key && chmod 640 $C/localhost.key
  rm -f $C/localhost-trust.p12
  keytool -importcert -noprompt -alias localhost -file $C/localhost.crt -keystore $C/localhost-trust.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null
  chmod 755 $C && chmod 644 $C/localhost-trust.p12
  prosodyctl status >/dev/null 2>&1 && prosodyctl restart
fi
install -d -o prosody -g prosody /run/prosody
prosodyctl status >/dev/null 2>&1 || prosodyctl start

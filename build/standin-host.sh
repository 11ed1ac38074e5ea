#!/bin/bash
# Runs in Maven's generate-test-resources phase (pom.xml): makes the key of the stand-in servers
# in stubs/host (a key pair whose certificate names every host they stand in for, in a keystore
# that is also the tests' trust store) and the hosts file that maps those hosts to this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
HOSTS="api.prod-server.example cognito-identity.us-east-1.amazonaws.com sts.amazonaws.com s3.amazonaws.com s3-us-west-1.amazonaws.com"
mkdir -p target
if [ ! -f target/standin.jks ]; then
  san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=${san%,}" -keystore target/standin.jks -storepass changeit -keypass changeit -storetype JKS
fi
for h in $HOSTS; do echo "127.0.0.1 $h"; done > target/hosts

#!/bin/bash
# Runs the example context exchange (com.ibm.security.jgss.Krb5MechExample) against the
# MIT Kerberos test realm: makes the realm, builds, and runs the example with the realm's
# krb5.conf, ccache and keytab. Usage: scripts/run-example.sh [message]
set -e
cd "$(dirname "$0")/.."
bash scripts/mit-realm.sh
mvn -q -DskipTests package
export KRB5_CONFIG=/tmp/krb5test/krb5.conf
export KRB5CCNAME=FILE:/tmp/krb5test/ccache
BC="$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.87/bcprov-jdk18on-1.87.jar"
exec java -Djavax.security.auth.useSubjectCredsOnly=false -cp "target/classes:$BC" \
    com.ibm.security.jgss.Krb5MechExample "${1:-hello}"

#!/bin/bash
# Builds and runs every test, the ones that need a real KDC against the
# throwaway MIT realm that scripts/mit-realm.sh makes.
set -e
cd "$(dirname "$0")/.."
bash scripts/mit-realm.sh
export KRB5_CONFIG=/tmp/krb5test/krb5.conf KRB5CCNAME=FILE:/tmp/krb5test/ccache
mvn -B verify

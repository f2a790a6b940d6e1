#!/bin/bash
# Makes a throwaway MIT Kerberos realm EXAMPLE.COM for the tests and the example:
# a KDC on 127.0.0.1:88 with des3-cbc-sha1 and arcfour-hmac keys, the user alice,
# the service host/server.example.com in a keytab, and alice's ccache with a TGT and
# a service ticket. Needs Debian's krb5-kdc, krb5-user and krb5-admin-server, and root
# (port 88). Running it again reuses a realm that is up.
set -e
DIR=${KRB5_TEST_DIR:-/tmp/krb5test}
export KRB5_CONFIG=$DIR/krb5.conf KRB5_KDC_PROFILE=$DIR/kdc.conf KRB5CCNAME=FILE:$DIR/ccache
if [ -f $DIR/kdc.pid ] && kill -0 "$(cat $DIR/kdc.pid)" 2>/dev/null && klist -s; then
    exit 0
fi
[ -f $DIR/kdc.pid ] && kill "$(cat $DIR/kdc.pid)" 2>/dev/null || true
rm -rf $DIR; mkdir -p $DIR
cat > $KRB5_CONFIG <<CONF
[libdefaults]
    default_realm = EXAMPLE.COM
    allow_weak_crypto = true
    allow_des3 = true
    allow_rc4 = true
    permitted_enctypes = des3-cbc-sha1 arcfour-hmac
    default_keytab_name = FILE:$DIR/service.keytab
    dns_lookup_kdc = false
    dns_lookup_realm = false
    rdns = false
    forwardable = true

[realms]
    EXAMPLE.COM = {
        kdc = 127.0.0.1
        admin_server = 127.0.0.1
    }

[domain_realm]
    .example.com = EXAMPLE.COM
    example.com = EXAMPLE.COM
CONF
cat > $KRB5_KDC_PROFILE <<CONF
[kdcdefaults]
    kdc_listen = 127.0.0.1:88
    kdc_tcp_listen = 127.0.0.1:88

[realms]
    EXAMPLE.COM = {
        database_name = $DIR/principal
        key_stash_file = $DIR/stash
        acl_file = $DIR/kadm5.acl
        supported_enctypes = des3-cbc-sha1:normal arcfour-hmac:normal
        max_life = 1d
        max_renewable_life = 7d
    }

[logging]
    kdc = FILE:$DIR/kdc.log
CONF
touch $DIR/kadm5.acl
kdb5_util create -s -r EXAMPLE.COM -P "$(head -c 12 /dev/urandom | base64)" > /dev/null
head -c 12 /dev/urandom | base64 > $DIR/alice.pw
kadmin.local -q "addprinc -pw $(cat $DIR/alice.pw) +allow_forwardable alice" > /dev/null 2>&1
kadmin.local -q "addprinc -randkey host/server.example.com" > /dev/null 2>&1
kadmin.local -q "ktadd -k $DIR/service.keytab host/server.example.com" > /dev/null 2>&1
krb5kdc -P $DIR/kdc.pid
for i in 1 2 3 4 5 6 7 8 9 10; do
    kinit -f -r 2d alice < $DIR/alice.pw > /dev/null 2>&1 && break
    sleep 0.5
done
kvno host/server.example.com > /dev/null

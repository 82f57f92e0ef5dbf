#!/bin/bash
# Starts a small OpenLDAP (Debian slapd) on 127.0.0.1 for util/LDAPTest: base dc=example,dc=org,
# one user uid=tester,ou=people,dc=example,dc=org with password tester-pw. Idempotent; run as root.
set -e
PORT=${LDAP_PORT:-3389}
DIR=${LDAP_DIR:-/var/lib/services-ldap}
BASE=dc=example,dc=org
USER_DN=uid=tester,ou=people,$BASE
URL=ldap://127.0.0.1:$PORT/
if ldapwhoami -x -H $URL -D $USER_DN -w tester-pw >/dev/null 2>&1; then echo "slapd already up on $URL"; exit 0; fi
[ -x /usr/sbin/slapd ] && command -v ldapwhoami >/dev/null || {
	apt-get update -q; DEBIAN_FRONTEND=noninteractive apt-get install -y -q slapd ldap-utils; }
mkdir -p $DIR/data
cat > $DIR/slapd.conf <<EOF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
modulepath /usr/lib/ldap
moduleload back_mdb
pidfile $DIR/slapd.pid
database mdb
suffix "$BASE"
rootdn "cn=admin,$BASE"
rootpw admin-pw
directory $DIR/data
EOF
if [ ! -f $DIR/data/data.mdb ]; then
	/usr/sbin/slapadd -f $DIR/slapd.conf <<EOF
dn: $BASE
objectClass: dcObject
objectClass: organization
dc: example
o: Example

dn: ou=people,$BASE
objectClass: organizationalUnit
ou: people

dn: $USER_DN
objectClass: inetOrgPerson
uid: tester
cn: Test User
sn: User
userPassword: $(/usr/sbin/slappasswd -s tester-pw)
EOF
fi
/usr/sbin/slapd -f $DIR/slapd.conf -h $URL
for i in $(seq 20); do ldapwhoami -x -H $URL -D $USER_DN -w tester-pw && exit 0; sleep 0.5; done
echo "slapd did not answer on $URL" >&2; exit 1

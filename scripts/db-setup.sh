#!/bin/sh
# Creates the databases epim and epx on PostgreSQL 15 (127.0.0.1:5432, login services/services as in Mitevan.properties)
# and loads stubs/db/*.sql, then 001_services/src/main/sql/*.sql; a file named epim-*.sql or epx-*.sql goes to that database;
# then makes the folders that the settings name under /tmp/services.
set -e
cd "$(dirname "$0")/.."
if [ ! -f /usr/share/postgresql/15/extension/dblink.control ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-contrib
fi
pg_lsclusters -h | grep -q '^15 *main' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 *main.*online' || pg_ctlcluster 15 main start
sql() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
sql -c "do \$\$ begin if not exists (select from pg_roles where rolname = 'services') then create role services login superuser password 'services'; end if; end \$\$"
for db in epim epx; do
	sql -c "drop database if exists $db with (force)" -c "create database $db owner services"
done
for f in stubs/db/*.sql 001_services/src/main/sql/*.sql; do
	echo "db-setup: $f"
	sql -d "$(basename "$f" | cut -d- -f1)" -f - < "$f"
done
# The folders that Mitevan.properties and host.properties name under /tmp/services, made once before any job needs them.
sed -n 's#^[^#=]*=\(/tmp/services/.*\)$#\1#p' 001_services/src/main/resources/Mitevan.properties stubs/src/main/resources/host.properties | xargs -d '\n' mkdir -p

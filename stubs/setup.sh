#!/usr/bin/env bash
# Stand-in database and plugin install for the host. Usage, as root: stubs/setup.sh [PORT] [DB]
# (default 5432 ttv). Starts a PostgreSQL cluster of its own on loopback with local connections
# trusted, creates role wfs, the database and schema wfs with the tables of stubs/schema.sql, and
# installs stubs/plugins into /opt/tandbergtv/cms/plugins. A second run is harmless.
set -euo pipefail
port=${1:-5432}
db=${2:-ttv}
here=$(cd "$(dirname "$0")" && pwd)
cd /

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update && apt-get install -y postgresql
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
data=/var/lib/postgresql/stubs-$port
as_postgres() { runuser -u postgres -- "$@"; }

mkdir -p /var/run/postgresql "$data"
chown postgres:postgres /var/run/postgresql "$data"
[ -s "$data/PG_VERSION" ] || as_postgres "$bin/initdb" -D "$data" -U postgres --auth=trust >/dev/null
as_postgres "$bin/pg_ctl" -D "$data" status >/dev/null ||
    as_postgres "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w \
        -o "-p $port -c listen_addresses=localhost -k /var/run/postgresql" start

sql() { PGOPTIONS="-c client_min_messages=warning" as_postgres "$bin/psql" -h /var/run/postgresql -p "$port" -v ON_ERROR_STOP=1 -qtA "$@"; }
[ -n "$(sql -U postgres -d postgres -c "select 1 from pg_roles where rolname = 'wfs'")" ] ||
    sql -U postgres -d postgres -c "create role wfs login password 'wfs'"
[ -n "$(sql -U postgres -d postgres -c "select 1 from pg_database where datname = '$db'")" ] ||
    sql -U postgres -d postgres -c "create database \"$db\" owner wfs"
sql -U postgres -d "$db" -c "create schema if not exists wfs authorization wfs"
sql -U wfs -d "$db" < "$here/schema.sql"

mkdir -p /opt/tandbergtv/cms/plugins
cp -r "$here/plugins/." /opt/tandbergtv/cms/plugins/
echo "Stand-in database on localhost:$port/$db ready; plugins in /opt/tandbergtv/cms/plugins"

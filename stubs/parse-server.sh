#!/usr/bin/env bash
# Starts the Parse backend for the app: the real parse-server (npm, installed by `npm ci`) on Debian's PostgreSQL,
# at http://localhost:1337/parse/ with the keys that MainApplication passes. Installs nothing; can be run twice.
# Its request log (--verbose) goes to parse-logs/.
set -e
cd "$(dirname "$0")/.."
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start
sql() { su postgres -c "psql -tAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname='parse'")" = 1 ] || sql "CREATE ROLE parse LOGIN PASSWORD 'parse'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname='parse'")" = 1 ] || sql "CREATE DATABASE parse OWNER parse"
health=http://localhost:1337/parse/health
if ! curl -sf $health >/dev/null; then
  mkdir -p parse-logs
  PARSE_SERVER_LOGS_FOLDER="$PWD/parse-logs" nohup node node_modules/parse-server/bin/parse-server --appId YOUR_PARSE_APPLICATION_ID \
    --clientKey YOUR_PARSE_CLIENT_KEY --masterKey YOUR_PARSE_MASTER_KEY \
    --databaseURI postgres://parse:parse@localhost:5432/parse --mountPath /parse --port 1337 --host 127.0.0.1 \
    --allowClientClassCreation true --verbose >parse-logs/server.out 2>&1 &
fi
for _ in $(seq 60); do
  curl -sf $health >/dev/null && exit 0
  sleep 1
done
echo "parse-server did not answer at $health; see parse-logs/server.out" >&2
exit 1

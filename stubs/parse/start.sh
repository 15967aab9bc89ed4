#!/usr/bin/env bash
# Starts the backend stand-in on this machine: Debian's PostgreSQL (its role made when missing), the
# npm packages when missing, then parse-server (server.js) in the background on a new database, and
# waits until it has seeded its data and answers. Settings: config.json.
set -euo pipefail
cd "$(dirname "$0")"
PORT=$(node -p "require('./config.json').port")
URL="http://127.0.0.1:$PORT/parse/health"

PG=$(ls /usr/lib/postgresql | sort -V | tail -1)
pg_ctlcluster "$PG" main start > /dev/null 2>&1 || true
until pg_isready -h 127.0.0.1 -q; do sleep 1; done
psql_() { su postgres -c "psql -tAc \"$1\""; }
[ "$(psql_ "SELECT 1 FROM pg_roles WHERE rolname='alrerel'")" = 1 ] \
  || psql_ "CREATE ROLE alrerel LOGIN PASSWORD 'alrerel'"

[ -d node_modules ] || npm ci --no-audit --no-fund

if curl -sf "$URL" > /dev/null; then
  echo "backend already running on port $PORT"
  exit 0
fi
# Each start begins with an empty database and no uploaded files (kept apart, they could
# disagree); server.js seeds them.
su postgres -c "dropdb --if-exists alrerel && createdb -O alrerel alrerel"
rm -rf files
nohup node server.js > server.log 2>&1 &
for _ in $(seq 1 120); do
  if grep -q "backend ready" server.log; then
    echo "backend ready on port $PORT"
    exit 0
  fi
  if ! kill -0 $! 2>/dev/null; then break; fi
  sleep 1
done
cat server.log
exit 1

#!/bin/sh
# Starts PostgreSQL and Pan's Parse Server on this machine and waits until the server answers.
# Run as root after `apt-get install -y postgresql nodejs npm`. Safe to run again: a running
# server is left as it is. Stop with: kill "$(cat server/parse-server.pid)"
set -eu
cd "$(dirname "$0")"

PORT="${PARSE_PORT:-1337}"
DB=pan
DB_USER=pan
DB_PASSWORD=pan
HEALTH="http://127.0.0.1:$PORT/parse/health"

healthy() {
    node -e "fetch(process.argv[1]).then(r => r.json()).then(j => process.exit(j.status === 'ok' ? 0 : 1), () => process.exit(1))" "$HEALTH"
}

if [ -f parse-server.pid ] && kill -0 "$(cat parse-server.pid)" 2>/dev/null && healthy; then
    echo "Parse Server already running on port $PORT"
    exit 0
fi

[ -d node_modules ] || npm ci --no-audit --no-fund

service postgresql start
i=0
until pg_isready -q -h 127.0.0.1; do
    i=$((i + 1)); [ $i -le 30 ] || { echo "PostgreSQL did not start" >&2; exit 1; }
    sleep 1
done

runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v db="$DB" -v user="$DB_USER" -v pw="$DB_PASSWORD" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'pw')
    WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
    WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL

PARSE_PORT="$PORT" PARSE_DATABASE_URI="postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:5432/$DB" \
    nohup node index.js >> parse-server.log 2>&1 &
echo $! > parse-server.pid

i=0
until healthy; do
    kill -0 "$(cat parse-server.pid)" 2>/dev/null || { echo "Parse Server exited; see server/parse-server.log" >&2; tail -n 20 parse-server.log >&2; exit 1; }
    i=$((i + 1)); [ $i -le 60 ] || { echo "Parse Server did not answer; see server/parse-server.log" >&2; exit 1; }
    sleep 1
done
echo "Parse Server running on http://127.0.0.1:$PORT/parse (pid $(cat parse-server.pid))"

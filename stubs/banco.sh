#!/usr/bin/env bash
# Stand-in do servidor de banco: o PostgreSQL do Debian nesta maquina, em
# 127.0.0.1:5432, com o banco "galrinia" carregado com o schema.sql do projeto.
# Instala o que faltar e pode rodar de novo (idempotente).
# Senha do usuario postgres: GALRINIA_SENHA (padrao "galrinia").
set -euo pipefail
SENHA="${GALRINIA_SENHA:-galrinia}"
SCHEMA="$(cd "$(dirname "$0")/.." && pwd)/002_mobile/src/main/resources/schema.sql"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
VERSAO=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$VERSAO main"; then
    pg_createcluster "$VERSAO" main >/dev/null
fi
pg_ctlcluster "$VERSAO" main start 2>/dev/null || true
for _ in $(seq 1 30); do
    pg_isready -q -h 127.0.0.1 -p 5432 && break
    sleep 1
done

como_postgres() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
como_postgres "-c \"ALTER USER postgres PASSWORD '$SENHA'\""
if ! su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'galrinia'\"" | grep -q 1; then
    como_postgres "-c 'CREATE DATABASE galrinia'"
    su postgres -c "psql -q -v ON_ERROR_STOP=1 -d galrinia" < "$SCHEMA"
fi
echo "PostgreSQL pronto em 127.0.0.1:5432, banco galrinia (usuario postgres)"

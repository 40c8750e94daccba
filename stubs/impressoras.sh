#!/usr/bin/env bash
# Stand-in das impressoras termicas: o CUPS do Debian com filas raw CUPOM, BAR,
# COZINHA, DELIVERY e CAIXA, cada uma em socket://127.0.0.1:<porta>, e um socat
# por porta fazendo o papel do aparelho: o que chega e anexado ao arquivo com o
# nome da impressora na pasta GALRINIA_IMPRESSORAS (padrao /tmp/galrinia-impressoras).
# O javax.print do Java entrega os trabalhos pelo lpr (cups-bsd).
# Instala o que faltar e pode rodar de novo (idempotente).
set -euo pipefail
PASTA="${GALRINIA_IMPRESSORAS:-/tmp/galrinia-impressoras}"
mkdir -p "$PASTA"

if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || ! command -v socat >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-client cups-bsd socat >/dev/null
fi
if ! lpstat -r 2>/dev/null | grep -q "is running"; then
    cupsd
fi
for _ in $(seq 1 30); do
    lpstat -r 2>/dev/null | grep -q "is running" && break
    sleep 1
done

porta=9101
for impressora in CUPOM BAR COZINHA DELIVERY CAIXA; do
    if ! lpstat -p "$impressora" >/dev/null 2>&1; then
        lpadmin -p "$impressora" -E -v "socket://127.0.0.1:$porta" 2>/dev/null
    fi
    cupsenable "$impressora"
    cupsaccept "$impressora"
    if ! pgrep -f "TCP-LISTEN:$porta," >/dev/null; then
        setsid nohup socat -u "TCP-LISTEN:$porta,bind=127.0.0.1,reuseaddr,fork" \
            "OPEN:$PASTA/$impressora,creat,append" >/dev/null 2>&1 &
    fi
    porta=$((porta + 1))
done
echo "Impressoras prontas no CUPS; o papel sai em $PASTA"

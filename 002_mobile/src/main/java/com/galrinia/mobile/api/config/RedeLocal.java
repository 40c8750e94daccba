package com.galrinia.mobile.api.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descoberta dos IPv4 desta maquina, com a marcacao de adaptadores virtuais
 * e de enderecos de rede local.
 */
public final class RedeLocal {

    private static final Logger log = LoggerFactory.getLogger(RedeLocal.class);

    /** trechos de nome que marcam um adaptador como virtual */
    private static final String[] VIRTUAIS = {
            "virtual", "vethernet", "vmware", "vbox", "hyper-v", "docker", "wsl",
            "loopback", "utun", "awdl", "llw", "bridge", "tailscale", "zerotier"};

    private RedeLocal() {
    }

    private static final class Adaptador {
        final String ip;
        final boolean virtual;
        final boolean redeLocal;

        Adaptador(String ip, boolean virtual, boolean redeLocal) {
            this.ip = ip;
            this.virtual = virtual;
            this.redeLocal = redeLocal;
        }
    }

    /**
     * If listing fails partway, it logs and returns the addresses gathered so far.
     */
    private static List<Adaptador> adaptadores() {
        List<Adaptador> lista = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces.
            if (interfaces == null) {
                return lista;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                // Name and display name are both checked, lowercased with ROOT so the match does
                // not depend on the default locale.
                String nome = (ni.getName() + " " + ni.getDisplayName()).toLowerCase(Locale.ROOT);
                boolean virtual = ni.isVirtual();
                for (String v : VIRTUAIS) {
                    // Substring match: a display name such as "vEthernet (WSL)" is virtual, and so
                    // is any name containing "bridge".
                    virtual |= nome.contains(v);
                }
                for (InetAddress endereco : Collections.list(ni.getInetAddresses())) {
                    // Link-local 169.254.x.x addresses are skipped; site-local means 10/8,
                    // 172.16/12 and 192.168/16.
                    if (endereco instanceof Inet4Address && !endereco.isLoopbackAddress()
                            && !endereco.isLinkLocalAddress()) {
                        // The interface's virtual flag applies to every one of its addresses.
                        lista.add(new Adaptador(endereco.getHostAddress(), virtual,
                                endereco.isSiteLocalAddress()));
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Nao consegui listar os IPs da maquina", e);
        }
        return lista;
    }

    /**
     * Todos os IPv4 da maquina, sem repetir, na ordem do sistema. Inclui os de
     * adaptadores virtuais; loopback e link-local ficam de fora.
     */
    public static List<String> ipv4() {
        // LinkedHashSet drops repeats but keeps the first position of each.
        Set<String> ips = new LinkedHashSet<>();
        for (Adaptador a : adaptadores()) {
            ips.add(a.ip);
        }
        return new ArrayList<>(ips);
    }

    /**
     * Os que fazem sentido mostrar: sem adaptadores virtuais, IPs de rede local
     * primeiro. Se nao sobrar nenhum, entrega {@link #ipv4()}.
     */
    public static List<String> ipv4Preferidos() {
        List<String> locais = new ArrayList<>();
        List<String> outros = new ArrayList<>();
        for (Adaptador a : adaptadores()) {
            if (a.virtual) {
                continue;
            }
            (a.redeLocal ? locais : outros).add(a.ip);
        }
        // Local network IPs come before the others; repeats are removed after joining.
        locais.addAll(outros);
        List<String> semRepetir = new ArrayList<>(new LinkedHashSet<>(locais));
        // Falls back to every IPv4, virtual adapters included.
        return semRepetir.isEmpty() ? ipv4() : semRepetir;
    }

    /**
     * Se o IP do cliente e desta maquina: loopback ou um dos IPv4 de
     * {@link #ipv4()}.
     */
    public static boolean ehEstaMaquina(String ipCliente) {
        try {
            // A null or empty ipCliente resolves to loopback and so returns true; a host name
            // triggers a DNS lookup.
            InetAddress cliente = InetAddress.getByName(ipCliente);
            // Only IPv4 is listed, so an IPv6 client other than loopback never matches.
            return cliente.isLoopbackAddress()
                    || ipv4().contains(cliente.getHostAddress());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * O nome curto desta maquina, se ele for um rotulo de dominio valido; senao
     * null.
     */
    public static String nomeMaquina() {
        try {
            // Example: "PC-01.local" becomes "pc-01", which passes the label rule below.
            String nome = InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ROOT);
            int ponto = nome.indexOf('.');
            // ponto > 0 keeps a name that starts with a dot whole; it then fails the rule and
            // gives null.
            if (ponto > 0) {
                nome = nome.substring(0, ponto);
            }
            /* rotulo de dominio: ate 63 caracteres, letras, digitos e '-' */
            return nome.matches("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?") ? nome : null;
        } catch (Exception e) {
            return null;
        }
    }
}

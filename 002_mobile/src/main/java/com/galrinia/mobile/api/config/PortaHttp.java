package com.galrinia.mobile.api.config;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Em que porta o servidor sobe: a primeira LIVRE da lista.
 *
 * <p>Testa ligando e soltando: se funciona, a porta esta livre.
 */
public final class PortaHttp {

    private PortaHttp() {
    }

    /**
     * A ordem de teste: as portas configuradas (separadas por virgula) ou, se
     * nenhuma for valida, 8080 seguida da faixa 9090-9099.
     */
    static List<Integer> candidatas(final String configuradas) {
        List<Integer> portas = new ArrayList<>();
        if (configuradas != null && !configuradas.trim().isEmpty()) {
            // Example: "8080, x, 9000" gives [8080, 9000]. Duplicates and out-of-range numbers
            // stay in the list; an out-of-range port then fails bind and counts as busy.
            for (String texto : configuradas.split(",")) {
                try {
                    portas.add(Integer.parseInt(texto.trim()));
                } catch (NumberFormatException e) { /* valor invalido na config e ignorado */ }
            }
        }
        // The defaults apply only when no entry parsed: 8080, then 9090 to 9099, 11 ports in all.
        if (portas.isEmpty()) {
            portas.add(8080);
            for (int p = 9090; p <= 9099; p++) {
                portas.add(p);
            }
        }
        return portas;
    }

    /**
     * A primeira livre; a primeira da lista se NENHUMA estiver - ai o proprio
     * Tomcat falha ao ligar.
     */
    public static int escolher(final String configuradas) {
        List<Integer> portas = candidatas(configuradas);
        for (int porta : portas) {
            if (livre(porta)) {
                return porta;
            }
        }
        // No port was free: the first candidate is returned anyway, so Tomcat fails on it at bind
        // time.
        return portas.get(0);
    }

    /**
     * Liga e solta, com setReuseAddress(false) para nao aceitar porta ainda
     * presa por outra conexao.
     */
    static boolean livre(final int porta) {
        try (ServerSocket teste = new ServerSocket()) {
            teste.setReuseAddress(false);
            teste.bind(new InetSocketAddress(porta));
            return true;
        } catch (Exception ocupada) {
            return false;
        }
    }
}

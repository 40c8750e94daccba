/*
 * Checks that PortaHttp picks the first free port of a comma-separated list and falls back to 8080
 * and 9090 to 9099 when the list holds no number.
 */
package com.galrinia.mobile.api.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** A porta HTTP e a primeira livre da lista configurada, ou 8080 e 9090-9099. */
class PortaHttpTest {

    @Test
    void primeiraLivreDaListaOuAsPadrao() throws Exception {
        // Two ephemeral sockets: the first stays open as a busy port, and the second is closed at
        // once to give a port that is free just after.
        try (ServerSocket ocupada = new ServerSocket(0); ServerSocket outra = new ServerSocket(0)) {
            int livre = outra.getLocalPort();
            outra.close();
            // The busy port is passed over, the non-number "x" and the spaces are ignored, and the
            // free port is chosen.
            assertThat(PortaHttp.escolher(ocupada.getLocalPort() + ", x ," + livre)).isEqualTo(livre);
            // A list whose only port is busy still returns that port.
            assertThat(PortaHttp.escolher(String.valueOf(ocupada.getLocalPort()))).isEqualTo(ocupada.getLocalPort());
        }
        // With no number in the text the candidates are 8080 then 9090 through 9099, eleven in
        // all.
        assertThat(PortaHttp.candidatas("nada")).startsWith(8080, 9090).endsWith(9099).hasSize(11);
    }
}

/*
 * Starts the server through Ambiente.home with no database connected and checks what still
 * answers. /api/instalacao reports the HTTP port and version with HTTPS off. /api/setup reports no
 * connection and a non-blank error, and carries no senha key. Opening a table without headers is
 * refused with 401 and code NAO_AUTENTICADO.
 */
package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** O servidor sobe sem banco e sem configuracao e atende a tela de conexao. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SemBancoTest {

    @Autowired private TestRestTemplate rest;

    @BeforeAll
    static void ambiente() throws Exception {
        Ambiente.home(SemBancoTest.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void sobeSemBancoEAtendeInstalacaoESetup() {
        Map<String, Object> instalacao = rest.getForObject("/api/instalacao", Map.class);
        assertThat(instalacao).containsKeys("portaHttp", "versao").containsEntry("httpsAtivo", false);

        Map<String, Object> setup = rest.getForObject("/api/setup", Map.class);
        // The database name is reported while the senha key is left out of the response.
        assertThat(setup).containsEntry("conectado", false).containsEntry("banco", "galrinia").doesNotContainKey("senha");
        assertThat((String) setup.get("erro")).isNotBlank();

        // No headers are sent, so the refusal checked here is the missing login.
        ResponseEntity<Map> abrir = rest.postForEntity("/api/mesas/abrir", Map.of("identificacao", "7"), Map.class);
        assertThat(abrir.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(abrir.getBody()).containsEntry("codigo", "NAO_AUTENTICADO");
    }
}

/*
 * Checks that an idle session ends: with sj.sessao.horas set to 0, a session lookup soon after
 * login already answers 401.
 */
package com.galrinia.mobile.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;
import com.galrinia.mobile.api.GalriNiaMobileApplication;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/** Sessao parada alem de sj.sessao.horas deixa de valer. */
@SpringBootTest(classes = GalriNiaMobileApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "sj.sessao.horas=0")
class SessaoExpiraTest {

    @Autowired private TestRestTemplate rest;

    @BeforeAll
    static void ambiente() throws Exception {
        Ambiente.conectado(SessaoExpiraTest.class);
    }

    @Test
    void sessaoParadaExpira() throws Exception {
        // Logs in with a valid code and keeps the returned auth headers.
        HttpHeaders joao = Ambiente.entrar(rest, "1234");
        // The 5 ms pause makes the time since the session was last used greater than zero, so a
        // zero-hour limit has passed.
        Thread.sleep(5);
        assertThat(rest.exchange("/api/auth/sessao", HttpMethod.GET, Ambiente.com(joao, null), Map.class).getStatusCode())
            .isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}

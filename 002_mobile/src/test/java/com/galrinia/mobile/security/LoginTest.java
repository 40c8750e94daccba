/*
 * Drives login by access code against a connected Spring Boot server: the login answer carries a
 * token, the user's groups, role flags, permissions and screen settings, a bearer session lookup
 * returns the same user without the token, and logout ends it. Wrong, blank or unknown input is
 * refused. BloqueioLoginService keeps its failure counts and clock in static fields, so each test
 * clears them before and after, and the lockout test swaps the clock to move time forward without
 * waiting.
 */
package com.galrinia.mobile.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;
import com.galrinia.mobile.api.GalriNiaMobileApplication;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Login pelo codigo de acesso, sessao pelo token, logout e o bloqueio por tentativas. */
@SpringBootTest(classes = GalriNiaMobileApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LoginTest {

    @Autowired private TestRestTemplate rest;

    @BeforeAll
    static void ambiente() throws Exception {
        // Ambiente.conectado prepares a connected environment for this class before the Spring
        // server starts serving the tests.
        Ambiente.conectado(LoginTest.class);
    }

    /**
     * Runs on both sides of every test because the lockout state is static and would otherwise
     * leak into other tests in the same JVM.
     */
    @BeforeEach
    @AfterEach
    void limparBloqueios() {
        BloqueioLoginService.limparTudo();
        BloqueioLoginService.relogio = System::currentTimeMillis;
    }

    private ResponseEntity<Map> login(String codigo) {
        return rest.postForEntity("/api/auth/login", Map.of("codigo", codigo), Map.class);
    }

    private ResponseEntity<Map> sessao(HttpHeaders cabecalho) {
        return rest.exchange("/api/auth/sessao", HttpMethod.GET, Ambiente.com(cabecalho, null), Map.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void garcomEntraLeASessaoESai() {
        Map<String, Object> entrada = login("1234").getBody();
        // The token is checked only for its length of 43 characters.
        assertThat((String) entrada.get("token")).hasSize(43);
        Map<String, Object> usuario = (Map<String, Object>) entrada.get("usuario");
        assertThat(usuario).containsEntry("nome", "JOAO").containsEntry("grupos", List.of("GARCOM"))
            .containsEntry("garcom", true).containsEntry("delivery", false).containsEntry("admin", false)
            .containsEntry("permissoes", Map.of("reimprimir", true, "cancelarDelivery", true, "unirMesa", true, "trocarMesa", true));
        // The screen settings, such as the table label and how a table is opened, come in the
        // login answer beside the user.
        assertThat((Map<String, Object>) entrada.get("tela")).containsEntry("rotulo", "Mesa").containsEntry("rotuloPlural", "Mesas")
            .containsEntry("tipoAberturaMesa", "NUMERO").containsEntry("empresa", "Cantina da Praça");

        HttpHeaders cabecalho = new HttpHeaders();
        cabecalho.setBearerAuth((String) entrada.get("token"));
        Map<String, Object> lida = sessao(cabecalho).getBody();
        // The session lookup must return exactly the user map from login, with no new token.
        assertThat(lida).doesNotContainKey("token").containsEntry("usuario", usuario);

        // Logout answers 204 with no body, and the same token then fails the lookup.
        assertThat(rest.exchange("/api/auth/logout", HttpMethod.POST, Ambiente.com(cabecalho, null), Void.class).getStatusCode())
            .isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(sessao(cabecalho).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    @SuppressWarnings("unchecked")
    void vendedorTemDeliverySemPermissoes() {
        // This user belongs to the delivery group, and every permission is false.
        Map<String, Object> usuario = (Map<String, Object>) login("4321").getBody().get("usuario");
        assertThat(usuario).containsEntry("grupos", List.of("VENDEDOR")).containsEntry("delivery", true)
            .containsEntry("admin", false)
            .containsEntry("permissoes", Map.of("reimprimir", false, "cancelarDelivery", false, "unirMesa", false, "trocarMesa", false));
    }

    @Test
    void recusaCodigoVazioErradoUsuarioInativoETokenInvalido() throws Exception {
        // A blank code is a bad request (400), not a failed login (401).
        assertThat(login(" ").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // O codigo vale como foi gravado: "SENHA" acha a BIA, nao a ANA de "senha".
        Ambiente.sql("INSERT INTO usuario (id, username, password, usuario_ativo_acesso_mobile) VALUES (4, 'ANA', 'senha', true), (5, 'BIA', 'SENHA', true)");
        // Codes are compared case-sensitively, so "SENHA" finds user 5 and not user 4.
        assertThat(((Map<?, ?>) login("SENHA").getBody().get("usuario")).get("nome")).isEqualTo("BIA");
        assertThat(login("0000").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(login("9999").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // A made-up bearer token and a request with no Authorization header are both refused with
        // 401.
        HttpHeaders falso = new HttpHeaders();
        falso.setBearerAuth("falso");
        assertThat(sessao(falso).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(sessao(new HttpHeaders()).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void cincoFalhasBloqueiamAteOTempoPassar() {
        // A one-element array so the lambda can read a time the test moves forward.
        long[] agora = { System.currentTimeMillis() };
        BloqueioLoginService.relogio = () -> agora[0];
        // Um acerto no meio zera a contagem.
        for (int i = 0; i < 4; i++) {
            login("0000");
        }
        assertThat(login("1234").getStatusCode()).isEqualTo(HttpStatus.OK);
        // After the reset, four wrong codes still get 401 and the fifth gets 429.
        for (int i = 0; i < 4; i++) {
            assertThat(login("0000").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
        ResponseEntity<Map> quinta = login("0000");
        assertThat(quinta.getStatusCode()).isEqualTo(HttpStatus.TOO_MANY_REQUESTS);
        // The block lasts 300 seconds, which is 5 * 60 * 1000 = 300000 ms on the swapped clock.
        assertThat(quinta.getBody()).containsEntry("codigo", "BLOQUEADO").containsEntry("segundosBloqueado", 300);
        // While blocked even the right code gets 429, so the block is checked before the code.
        assertThat(login("1234").getStatusCode()).isEqualTo(HttpStatus.TOO_MANY_REQUESTS);

        // Moving 300001 ms ahead passes the end of the block by 1 ms, and the right code works
        // again.
        agora[0] += 5 * 60 * 1000L + 1;
        assertThat(login("1234").getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}

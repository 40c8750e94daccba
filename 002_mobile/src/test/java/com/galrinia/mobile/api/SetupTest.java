/*
 * Drives the connection setup screen's endpoints on a Spring Boot server at a random port, in one
 * test whose steps must run in order because each save changes server state that later steps read.
 * The test endpoint returns a message for a good connection, a wrong password, a missing database
 * and an unreachable port. The save endpoint refuses bad credentials with 400 and writes good ones
 * to a properties file under the test home. Once connected, both routes need a login, an empty
 * password reuses the stored one only for the stored server, and a save ends open sessions.
 */
package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Tela de conexao: testar, salvar e religar sem reiniciar. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SetupTest {

    @Autowired private TestRestTemplate rest;

    private static File home;

    @BeforeAll
    static void ambiente() throws Exception {
        home = Ambiente.home(SetupTest.class);
        Ambiente.dados();
    }

    private static Map<String, String> conexao(String porta, String banco, String senha) {
        Map<String, String> dados = new HashMap<>();
        dados.put("host", "127.0.0.1");
        dados.put("porta", porta);
        dados.put("banco", banco);
        dados.put("usuario", "postgres");
        dados.put("senha", senha);
        return dados;
    }

    @SuppressWarnings("unchecked")
    private String testar(Map<String, String> dados) {
        // Sends the body to the test endpoint and returns only the "mensagem" field of the JSON
        // answer.
        return (String) rest.postForObject("/api/setup/testar", dados, Map.class).get("mensagem");
    }

    @Test
    @SuppressWarnings("unchecked")
    void testaSalvaReconectaEPassaAExigirLogin() throws Exception {
        // Port 1 is used for the unreachable case, and only the start of that message is checked.
        assertThat(testar(conexao("5432", "galrinia", Ambiente.SENHA))).isEqualTo("Conexão OK com \"galrinia\" em 127.0.0.1:5432.");
        assertThat(testar(conexao("5432", "galrinia", "errada"))).isEqualTo("Usuario ou senha invalidos.");
        assertThat(testar(conexao("5432", "nao_existe", Ambiente.SENHA))).isEqualTo("O banco \"nao_existe\" nao existe neste servidor.");
        assertThat(testar(conexao("1", "galrinia", Ambiente.SENHA))).startsWith("Servidor nao respondeu.");
        // Senha vazia usa a gravada, que ainda e a padrao, no servidor gravado (o padrao, localhost).
        Map<String, String> padrao = conexao("5432", "galrinia", "");
        padrao.put("host", "localhost");
        assertThat(testar(padrao)).isEqualTo("Usuario ou senha invalidos.");

        // A refused save answers 400 with the test message prefixed, and the GET that follows
        // still reports not connected, so nothing was applied.
        ResponseEntity<Map> recusado = rest.postForEntity("/api/setup", conexao("5432", "galrinia", "errada"), Map.class);
        assertThat(recusado.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat((String) recusado.getBody().get("mensagem")).isEqualTo("Não salvei: Usuario ou senha invalidos.");
        assertThat(rest.getForObject("/api/setup", Map.class)).containsEntry("conectado", false);

        // The saved state names the connected database and leaves the password out of the answer,
        // while the file on disk, read as ISO-8859-1, holds it.
        Map<String, Object> salvo = rest.postForObject("/api/setup", conexao("5432", "galrinia", Ambiente.SENHA), Map.class);
        assertThat(salvo).containsEntry("conectado", true).containsEntry("bancoConectado", "galrinia").doesNotContainKey("senha");
        assertThat(Files.readString(home.toPath().resolve(".galrinia/mobile.properties"), StandardCharsets.ISO_8859_1)).contains("banco.senha=" + Ambiente.SENHA);

        // Conectado: sem login as duas rotas recusam.
        assertThat(rest.postForEntity("/api/setup/testar", conexao("5432", "galrinia", ""), Map.class).getStatusCode())
            .isEqualTo(HttpStatus.UNAUTHORIZED);
        // The save route refuses too, so setup cannot be changed without a login once a connection
        // exists.
        assertThat(rest.postForEntity("/api/setup", conexao("5432", "galrinia", ""), Map.class).getStatusCode())
            .isEqualTo(HttpStatus.UNAUTHORIZED);

        // Logado, a senha vazia mantem a gravada; salvar encerra todas as sessoes.
        HttpHeaders joao = Ambiente.entrar(rest, "1234");
        // Ambiente.entrar logs in with an access code and returns the auth headers; Ambiente.com
        // pairs them with a body.
        assertThat(rest.postForObject("/api/setup/testar", Ambiente.com(joao, conexao("5432", "galrinia", "")), Map.class))
            .containsEntry("ok", true);
        // Para outro servidor a senha gravada nao vai junto.
        assertThat(rest.postForObject("/api/setup/testar", Ambiente.com(joao, padrao), Map.class)).containsEntry("ok", false);
        assertThat(rest.postForObject("/api/setup", Ambiente.com(joao, conexao("5432", "galrinia", "")), Map.class))
            .containsEntry("conectado", true);
        // The same headers that just saved now fail the session lookup, which shows the save ended
        // the session.
        assertThat(rest.exchange("/api/auth/sessao", HttpMethod.GET, Ambiente.com(joao, null), Map.class).getStatusCode())
            .isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}

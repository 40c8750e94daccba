/*
 * Checks that a server started from a mobile.properties naming a database that does not exist
 * still comes up connected. /api/setup must report the galrinia database, and the file must be
 * rewritten to name it. The home folder is prepared in @BeforeAll with only the five banco.* keys,
 * no printer settings.
 */
package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Com a conexao gravada o servidor ja sobe conectado, resolvendo o nome do banco. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConexaoSalvaTest {

    @Autowired private TestRestTemplate rest;

    private static File home;

    @BeforeAll
    static void ambiente() throws Exception {
        // banco.nome=nao_existe is the value the server has to replace; host, port, user and
        // password are valid.
        home = Ambiente.home(ConexaoSalvaTest.class, "banco.host=127.0.0.1", "banco.porta=5432",
            "banco.nome=nao_existe", "banco.usuario=postgres", "banco.senha=" + Ambiente.SENHA);
    }

    @Test
    void bancoGravadoQueNaoExisteCaiNoGalriniaEFicaGravado() throws Exception {
        // bancoConectado reports the database actually in use, not the one written in the file.
        assertThat(rest.getForObject("/api/setup", Map.class))
            .containsEntry("conectado", true).containsEntry("bancoConectado", "galrinia");
        // Read back in ISO-8859-1, the charset Ambiente.home writes in, to confirm the replacement
        // was persisted.
        assertThat(Files.readString(home.toPath().resolve(".galrinia/mobile.properties"), StandardCharsets.ISO_8859_1)).contains("banco.nome=galrinia");
    }
}

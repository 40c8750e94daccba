/*
 * Covers the maintenance endpoints: reading and validating /api/config, how saved values reach the
 * login screen and the web manifest, resetting the order counters, the installation status, old
 * .xhtml addresses and the HTTPS certificate routes. All tests share one server and one home
 * folder, prepared once with the database and printer names from Ambiente.CONECTADO, so a test
 * that changes configuration puts the defaults back.
 */
package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galrinia.mobile.Ambiente;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.servlet.MockMvc;

/** Manutencao: configuracoes, contadores, instalacao, certificado, manifesto e enderecos antigos. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ConfigTest {

    @Autowired private TestRestTemplate rest;
    @Autowired private MockMvc mvc;
    /**
     * Actual random port, checked against what the server wrote in servidor.properties.
     */
    @LocalServerPort private int porta;

    /**
     * Kept so tests can read the properties files the server writes.
     */
    private static File home;

    @BeforeAll
    static void ambiente() throws Exception {
        home = Ambiente.conectado(ConfigTest.class);
    }

    private String mobileProperties() throws Exception {
        return Files.readString(home.toPath().resolve(".galrinia/mobile.properties"), StandardCharsets.ISO_8859_1);
    }

    /**
     * Sends empty headers, so the PUT goes out with no login token.
     */
    private ResponseEntity<Map> put(Map<String, Object> nova) {
        return rest.exchange("/api/config", HttpMethod.PUT, Ambiente.com(new HttpHeaders(), nova), Map.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void leEGravaAsConfiguracoes() throws Exception {
        Map<String, Object> config = rest.getForObject("/api/config", Map.class);
        // Printer names echo the geral.impressora_* keys from Ambiente.CONECTADO; the other values
        // are what the server returns when the file does not set them.
        assertThat(config).containsEntry("impressoras", Map.of("cupons", "CUPOM", "bar", "BAR", "cozinha", "COZINHA", "delivery", "DELIVERY", "caixa", "CAIXA"))
            .containsEntry("nomeApp", "COMANDA").containsEntry("tipoRotulo", "MESA").containsEntry("tipoAberturaMesa", "NUMERO")
            .containsEntry("modoContadorPedido", "IMPRESSORA").containsEntry("httpsAtivo", false).containsEntry("caixaReferencia", 1)
            .containsEntry("semCaixaAberto", false);
        // contains, not containsExactly, so other printer queues on the machine do not break the
        // check.
        assertThat((List<String>) config.get("impressorasInstaladas")).contains("CUPOM", "BAR", "COZINHA", "DELIVERY", "CAIXA");

        // Each of the three invalid PUTs must answer 400 and leave the file byte for byte as it
        // was, so validation runs before anything is written.
        String antes = mobileProperties();
        assertThat(put(Map.of("nomeApp", "BAR")).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(put(Map.of("tipoRotulo", "mesa", "fonteTriplaMesa", true)).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(put(Map.of("tipoAberturaMesa", "TODAS")).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(mobileProperties()).isEqualTo(antes);

        // Values are normalised on save: " pedidos " becomes PEDIDOS, and modoContadorPedido
        // "cupom" comes back as ITEM with numeracaoItemAItem true.
        Map<String, Object> nova = put(Map.of("nomeApp", " pedidos ", "tipoRotulo", "COMANDA", "tipoAberturaMesa", "AMBOS",
            "modoContadorPedido", "cupom", "empresa", Map.of("nomeFantasia", "Cantina"))).getBody();
        assertThat(nova).containsEntry("nomeApp", "PEDIDOS").containsEntry("tipoRotulo", "COMANDA").containsEntry("tipoAberturaMesa", "AMBOS")
            .containsEntry("modoContadorPedido", "ITEM").containsEntry("numeracaoItemAItem", true);
        assertThat(mobileProperties()).contains("geral.tipo_rotulo=COMANDA", "geral.nome_app=PEDIDOS", "empresa.nome_fantasia_empresa=Cantina");
        // Logging in with code 1234 returns screen labels built from tipoRotulo COMANDA: "Comanda"
        // and "Comandas".
        Map<String, Object> tela = (Map<String, Object>) rest.postForObject("/api/auth/login", Map.of("codigo", "1234"), Map.class).get("tela");
        assertThat(tela).containsEntry("rotulo", "Comanda").containsEntry("rotuloPlural", "Comandas").containsEntry("tipoAberturaMesa", "AMBOS");
        // The manifest shows the app name capitalised, PEDIDOS becoming "Pedidos".
        assertThat(rest.getForObject("/manifest.webmanifest", Map.class)).containsEntry("name", "Pedidos");

        // Restores the defaults, because the other tests run against the same server and file.
        put(Map.of("nomeApp", "COMANDA", "tipoRotulo", "MESA", "tipoAberturaMesa", "NUMERO", "modoContadorPedido", "IMPRESSORA"));
        Map<String, Object> manifesto = rest.getForObject("/manifest.webmanifest", Map.class);
        assertThat(manifesto).containsEntry("name", "Comanda");
        // Every icon URL listed in the manifest must load with 200.
        for (Map<String, String> icone : (List<Map<String, String>>) manifesto.get("icons")) {
            assertThat(rest.getForEntity(icone.get("src"), byte[].class).getStatusCode()).isEqualTo(HttpStatus.OK);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void zeraOsContadoresDaEstacaoEDoDelivery() throws Exception {
        HttpHeaders joao = Ambiente.entrar(rest, "1234");
        // One delivery order plus one table order on table 20, both with product 1, should leave
        // the bar counter at 1.
        Ambiente.post(rest, joao, "/api/delivery/pedidos", Map.of("cliente", "Ana", "observacao", "Rua",
            "pagamentoId", 1, "itens", List.of(Map.of("produtoId", 1, "quantidade", 1))));
        Integer venda = (Integer) Ambiente.post(rest, joao, "/api/mesas/abrir", Map.of("identificacao", "20")).getBody().get("vendaId");
        Ambiente.post(rest, joao, "/api/vendas/" + venda + "/pedido", Map.of("itens", List.of(Map.of("produtoId", 1, "quantidade", 1))));
        assertThat((List<Map<String, Object>>) rest.getForObject("/api/config", Map.class).get("contadores"))
            .contains(Map.of("nome", "Bar", "valor", 1));

        // After the reset the list of non-zero counters is empty and both delivery counters in
        // empresa row 1 read 0.
        Map<String, Object> zerada = rest.postForObject("/api/config/contadores/zerar", null, Map.class);
        assertThat((List<?>) zerada.get("contadores")).isEmpty();
        assertThat(Ambiente.linha("SELECT contador_delivery, contador_delivery_cozinha FROM empresa WHERE id = 1")).containsExactly(0, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void instalacaoEstadoDoServidorEEnderecosAntigos() throws Exception {
        // The request comes from the test on the same host, so mesmaMaquina is true; without HTTPS
        // there is no certificate and no HTTPS port.
        Map<String, Object> info = rest.getForObject("/api/instalacao", Map.class);
        assertThat(info).containsEntry("mesmaMaquina", true).containsEntry("httpsAtivo", false).containsEntry("certificado", false)
            .containsEntry("portaHttps", null).containsEntry("versao", "2.0.0");
        // The old /galrinia-mobile prefix must serve the same JSON.
        assertThat(rest.getForObject("/galrinia-mobile/api/instalacao", Map.class)).isEqualTo(info);

        ResponseEntity<String> xhtml = rest.getForEntity("/galrinia-mobile/paginas/mesa.xhtml?id=3", String.class);
        // Old .xhtml pages answer 302 to the app root, keeping the /galrinia-mobile prefix when it
        // was used.
        assertThat(xhtml.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(xhtml.getHeaders().getLocation().getPath()).isEqualTo("/galrinia-mobile/");
        assertThat(rest.getForEntity("/paginas/mesa.xhtml", String.class).getHeaders().getLocation().getPath()).isEqualTo("/");

        String servidor = Files.readString(home.toPath().resolve(".galrinia/servidor.properties"));
        // Properties files escape ':' as "\:", so the start time is compared in that escaped form.
        assertThat(servidor).contains("porta=" + porta, "versao=2.0.0", "iniciadoEm=" + ((String) info.get("iniciadoEm")).replace(":", "\\:"));

        // Sem HTTPS nao ha certificado para baixar.
        for (String rota : List.of("/certificado", "/certificado/windows", "/certificado/apple")) {
            assertThat(rest.getForEntity(rota, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        }
    }

    @Test
    void instalarCertificadoSoNoComputadorDoServidor() throws Exception {
        // A request from an address other than the local one must be refused with 403.
        mvc.perform(post("/api/https/instalar-neste-computador").with(r -> {
            r.setRemoteAddr("203.0.113.9");
            return r;
        })).andExpect(status().isForbidden());
        // From the server's own machine, with a login, the call reaches the handler, which answers
        // ok false.
        assertThat(Ambiente.post(rest, Ambiente.entrar(rest, "1234"), "/api/https/instalar-neste-computador", null).getBody())
            .containsEntry("ok", false);
    }
}

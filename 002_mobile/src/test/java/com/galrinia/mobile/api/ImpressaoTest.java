package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;
import com.galrinia.mobile.modelo.ParametroSistema;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Impressao nas impressoras do stand-in: teste de impressora, fila e cupom do QR code. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImpressaoTest {

    @Autowired private TestRestTemplate rest;

    @BeforeAll
    static void ambiente() throws Exception {
        Ambiente.home(ImpressaoTest.class, Ambiente.CONECTADO);
    }

    private ResponseEntity<Map> testar(String impressora, String setor) {
        return rest.postForEntity("/api/config/impressoras/testar", Map.of("impressora", impressora, "setor", setor), Map.class);
    }

    private static void impressoraDeCupons(String nome) {
        ParametroSistema p = new ParametroSistema();
        p.ler();
        p.setImpressoraCupons(nome);
        p.salvar();
    }

    @Test
    void testeDeImpressoraChegaNoBar() throws Exception {
        int antes = Ambiente.papel("BAR").length();
        assertThat(testar("BAR", "bar").getBody()).containsEntry("mensagem", "Teste enviado para: BAR (BAR)");
        String papel = Ambiente.esperarPapel("BAR", antes, "TESTE DE IMPRESSAO");
        assertThat(papel).startsWith("\u001b@").contains("Setor: BAR").endsWith("\u001dVB\u0000");

        assertThat(testar(" ", "BAR").getBody()).containsEntry("mensagem", "Informe a impressora.");
        assertThat(testar("BAR", "SALAO").getBody()).containsEntry("mensagem", "Setor inválido.");
        ResponseEntity<Map> semImpressora = testar("NAO_EXISTE", "BAR");
        assertThat(semImpressora.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(semImpressora.getBody()).containsEntry("mensagem", "Erro ao testar: Impressora não encontrada no sistema: NAO_EXISTE");
    }

    @Test
    @SuppressWarnings("unchecked")
    void qrCodeDoAppSaiNaImpressoraDeCupons() throws Exception {
        Map<String, Object> enderecos = rest.getForObject("/api/compartilhar", Map.class);
        assertThat(enderecos).containsEntry("certificado", false).containsEntry("portaHttps", null);
        String ip = ((List<String>) enderecos.get("ips")).get(0);

        int antes = Ambiente.papel("CUPOM").length();
        assertThat(rest.postForObject("/api/compartilhar/imprimir", Map.of("modo", "abrir", "ip", ip), Map.class))
            .containsEntry("mensagem", "QR Code enviado para a impressora CUPOM.");
        String link = "http://" + ip + ":" + enderecos.get("portaHttp") + "/";
        String papel = Ambiente.esperarPapel("CUPOM", antes, "ABRA O APP NO SEU CELULAR");
        // GS ( k com os dados do QR: tamanho do link + 3, modelo 1 P 0 e o link.
        assertThat(papel).contains("\u001d(k" + (char) (link.length() + 3) + "\u00001P0" + link);

        assertThat(rest.postForEntity("/api/compartilhar/imprimir", Map.of("modo", "abrir", "ip", "203.0.113.9"), Map.class)
            .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(rest.postForObject("/api/compartilhar/imprimir", Map.of("modo", "instalar", "ip", ip), Map.class))
            .containsEntry("mensagem", "O HTTPS está desligado: imprima o QR Code de Abrir o app.");
        impressoraDeCupons("");
        try {
            assertThat(rest.postForObject("/api/compartilhar/imprimir", Map.of("modo", "abrir", "ip", ip), Map.class))
                .containsEntry("mensagem", "Configure a impressora de Cupom em Configurações.");
        } finally {
            impressoraDeCupons("CUPOM");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void filaMostraOJobQueNaoSaiuEDeixaReimprimirEDescartar() throws Exception {
        String ip = ((List<String>) rest.getForObject("/api/compartilhar", Map.class).get("ips")).get(0);
        impressoraDeCupons("NAO_EXISTE");
        try {
            rest.postForObject("/api/compartilhar/imprimir", Map.of("modo", "abrir", "ip", ip), Map.class);
        } finally {
            impressoraDeCupons("CUPOM");
        }
        Map<String, Object> job = null;
        for (int i = 0; i < 40 && job == null; i++) {
            Thread.sleep(250);
            List<Map<String, Object>> pendentes = (List<Map<String, Object>>) rest.getForObject("/api/fila", Map.class).get("pendentes");
            job = pendentes.stream().filter(j -> (Integer) j.get("tentativas") > 0).findFirst().orElse(null);
        }
        assertThat(job).containsEntry("impressora", "NAO_EXISTE").containsEntry("status", "PENDENTE")
            .containsEntry("tentativas", 1).containsEntry("ultimoErro", "Impressora nao encontrada no sistema: NAO_EXISTE");
        assertThat(job.get("proximaTentativaEm")).isNotNull();

        String id = (String) job.get("id");
        rest.postForObject("/api/fila/" + id + "/reimprimir", null, Map.class);
        Map<String, Object> fila = rest.getForObject("/api/fila", Map.class);
        assertThat((List<Map<String, Object>>) fila.get("pendentes")).anySatisfy(j -> assertThat(j).containsEntry("id", id).containsEntry("tentativas", 0));

        rest.exchange("/api/fila/" + id, HttpMethod.DELETE, null, Map.class);
        assertThat((List<Map<String, Object>>) rest.getForObject("/api/fila", Map.class).get("pendentes"))
            .noneSatisfy(j -> assertThat(j).containsEntry("id", id));
    }
}

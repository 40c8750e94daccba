/*
 * Drives tables and tabs (comandas) through the REST API: opening, posting orders, the kitchen and
 * bar tickets, reprinting an item, the bill preview, moving a sale to another comanda, and joining
 * two sales. Ambiente.conectado prepares the environment once per class, and each test gets new
 * headers from Ambiente.entrar. A second login obtained the same way is used where an action must
 * be refused with 403. Printed output is checked by recording a printer's text length and then
 * waiting with Ambiente.esperarPapel for a marker. Some checks read or change the database
 * directly through Ambiente.sql and Ambiente.linha.
 */
package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;
import com.galrinia.mobile.modelo.ParametroSistema;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Mesas e comandas: abrir, lancar pedido e imprimir, reimprimir, previa, trocar e unir. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MesaTest {

    /**
     * Product 2 with three add-ons and a note; the detail test below prices it at 25.5 per unit.
     */
    private static final Map<String, Object> X_BURGUER = Map.of("produtoId", 2, "quantidade", 1,
        "observacao", "sem cebola", "adicionais", List.of(1, 2, 3));
    /**
     * Two units of product 1; priced at 12 in total, which with the burger gives 25.5 + 12 = 37.5.
     */
    private static final Map<String, Object> DUAS_COCAS = Map.of("produtoId", 1, "quantidade", 2);

    @Autowired private TestRestTemplate rest;

    private HttpHeaders joao;

    @BeforeAll
    static void ambiente() throws Exception {
        Ambiente.conectado(MesaTest.class);
    }

    @BeforeEach
    void entrar() {
        joao = Ambiente.entrar(rest, "1234");
    }

    private ResponseEntity<Map> post(HttpHeaders quem, String url, Object corpo) {
        return Ambiente.post(rest, quem, url, corpo);
    }

    /**
     * Returns only the vendaId of the response; a conflict body also carries vendaId, so this does
     * not check the status.
     */
    private Integer abrir(String identificacao) {
        return (Integer) post(joao, "/api/mesas/abrir", Map.of("identificacao", identificacao)).getBody().get("vendaId");
    }

    /**
     * Posts all items in one order and requires 200.
     */
    private void lancar(Integer venda, Object... itens) {
        assertThat(post(joao, "/api/vendas/" + venda + "/pedido", Map.of("itens", List.of(itens))).getStatusCode())
            .isEqualTo(HttpStatus.OK);
    }

    /**
     * Sends no headers and reduces each entry to its nome, for containment checks.
     */
    private List<Object> nomes(String url) {
        return Arrays.stream(rest.getForObject(url, Map[].class)).map(m -> m.get("nome")).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void abreAMesaLancaOPedidoImprimeNosDestinosEMostraAberta() throws Exception {
        // The filter "2" leaves only table 20 among the free tables.
        assertThat(nomes("/api/mesas/livres?filtro=2")).containsExactly("20");
        int bar = Ambiente.papel("BAR").length();
        int cozinha = Ambiente.papel("COZINHA").length();

        Integer venda = abrir("7");
        assertThat(nomes("/api/mesas/livres")).doesNotContain("7");
        lancar(venda, X_BURGUER, DUAS_COCAS);

        // Both printers receive the same order: the burger with its add-ons and note goes to the
        // kitchen, and the cocas go to the bar.
        assertThat(Ambiente.esperarPapel("COZINHA", cozinha, "PEDIDO: ")).contains("MESA: 7", "1X X-BURGUER", "+ QUEIJO", "+ BACON",
            "OBS: SEM CEBOLA", "GARCOM: JOAO");
        assertThat(Ambiente.esperarPapel("BAR", bar, "PEDIDO: ")).contains("MESA: 7", "2X COCA-COLA LATA");

        Map<String, Object> aberta = Arrays.stream(rest.getForObject("/api/mesas/abertas", Map[].class))
            .filter(m -> venda.equals(m.get("vendaId"))).findFirst().get();
        // The open table shows 37.5, the 25.5 burger plus 12 for the two cocas.
        assertThat(aberta).containsEntry("nome", "7").containsEntry("numero", 7).containsEntry("total", 37.5)
            .containsEntry("garcom", "JOAO");
        assertThat(aberta.get("abertaEm")).isNotNull();

        Map<String, Object> detalhe = rest.getForObject("/api/vendas/" + venda, Map.class);
        assertThat(detalhe).containsEntry("total", 37.5).containsEntry("estado", "ANDAMENTO")
            .containsEntry("taxaGarcom", Map.of("ativa", true, "percentual", "10%"));
        List<Map<String, Object>> itens = (List<Map<String, Object>>) detalhe.get("itens");
        // Items come back with the cocas first, and the burger's description lists its add-ons.
        assertThat(itens).extracting(i -> i.get("descricao")).containsExactly("COCA-COLA LATA", "X-BURGUER * BACON * QUEIJO * OVO *");
        // BACON cobrado sempre, sem gastar a cota; um adicional gratis (QUEIJO) e OVO alem da cota.
        assertThat(itens.get(1)).containsEntry("valorUnitario", 25.5).containsEntry("observacao", "SEM CEBOLA");
        // Each posted item carries a positive order number.
        assertThat((Integer) itens.get(1).get("numeroPedido")).isPositive();
    }

    @Test
    void recusasAoAbrirELancar() throws Exception {
        // A blank identification answers 400 and an unknown table 77 answers 404.
        assertThat(post(joao, "/api/mesas/abrir", Map.of("identificacao", " ")).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(post(joao, "/api/mesas/abrir", Map.of("identificacao", "77")).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        Integer venda = abrir("17");
        // Opening an already open table answers 409 and returns the existing vendaId, so callers
        // can continue on it.
        ResponseEntity<Map> deNovo = post(joao, "/api/mesas/abrir", Map.of("identificacao", "17"));
        assertThat(deNovo.getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        assertThat(deNovo.getBody()).containsEntry("vendaId", venda);

        // A free-text identification opens a tab named in upper case; reopening it with different
        // case returns the same sale.
        Integer balcao = abrir("balcao");
        assertThat(nomes("/api/mesas/abertas")).contains("BALCAO");
        assertThat(post(joao, "/api/mesas/abrir", Map.of("identificacao", "Balcao")).getBody()).containsEntry("vendaId", balcao);

        assertThat(post(joao, "/api/vendas/99999/pedido", Map.of("itens", List.of(DUAS_COCAS))).getStatusCode())
            .isEqualTo(HttpStatus.NOT_FOUND);
        // Marks the sale closed directly in the database, so posting to it must answer 409.
        Ambiente.sql("UPDATE venda SET estado_venda = 'FECHADA' WHERE id = " + balcao);
        assertThat(post(joao, "/api/vendas/" + balcao + "/pedido", Map.of("itens", List.of(DUAS_COCAS))).getStatusCode())
            .isEqualTo(HttpStatus.CONFLICT);
        // PIZZA GRANDE limita a dois sabores.
        assertThat(post(joao, "/api/vendas/" + venda + "/pedido", Map.of("itens", List.of(Map.of("produtoId", 3, "quantidade", 1,
            "adicionais", List.of(4, 5, 4))))).getBody()).containsEntry("mensagem", "Limite de adicionais atingido (2)");
    }

    @Test
    @SuppressWarnings("unchecked")
    void reimprimeOItemEImprimeAPrevia() throws Exception {
        Integer venda = abrir("8");
        lancar(venda, X_BURGUER, DUAS_COCAS);
        // Picks the burger by its upper-cased note to build the item reprint URL.
        Map<String, Object> burguer = ((List<Map<String, Object>>) rest.getForObject("/api/vendas/" + venda, Map.class).get("itens"))
            .stream().filter(i -> "SEM CEBOLA".equals(i.get("observacao"))).findFirst().get();
        String reimprimir = "/api/vendas/" + venda + "/itens/" + burguer.get("id") + "/reimprimir";

        // The second login may not reprint (403).
        assertThat(post(Ambiente.entrar(rest, "4321"), reimprimir, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // Waits from offset 0 until the first ticket for table 8 has printed before reading the
        // length used for the reprint.
        Ambiente.esperarPapel("COZINHA", 0, "MESA: 8");
        int cozinha = Ambiente.papel("COZINHA").length();
        assertThat(post(joao, reimprimir, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(Ambiente.esperarPapel("COZINHA", cozinha, "*** REIMPRESSAO ***")).contains("MESA: 8", "+ BACON");

        int caixa = Ambiente.papel("CAIXA").length();
        post(joao, "/api/vendas/" + venda + "/previa", Map.of("cobrarTaxaGarcom", true));
        // With the fee the preview shows 37.50 + 10% = 41.25; without it only 37,50.
        assertThat(Ambiente.esperarPapel("CAIXA", caixa, "*** PREVIA DE CONTA ***")).contains("Mesa: 8", "TAXA DE GARCOM (10%)", "41,25");
        caixa = Ambiente.papel("CAIXA").length();
        post(joao, "/api/vendas/" + venda + "/previa", Map.of("cobrarTaxaGarcom", false));
        assertThat(Ambiente.esperarPapel("CAIXA", caixa, "*** PREVIA DE CONTA ***")).doesNotContain("TAXA DE GARCOM").contains("37,50");

        // A sale with no items cannot get a preview and answers 400.
        Integer vazia = abrir("mesa vazia");
        assertThat(post(joao, "/api/vendas/" + vazia + "/previa", Map.of("cobrarTaxaGarcom", true)).getStatusCode())
            .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void trocaDeMesaEUniao() throws Exception {
        Integer venda = abrir("9");
        lancar(venda, DUAS_COCAS);
        HttpHeaders maria = Ambiente.entrar(rest, "4321");
        // The second login may not move a sale (403).
        assertThat(post(maria, "/api/vendas/" + venda + "/trocar", Map.of("comandaId", 4)).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        Integer outra = abrir("delivery da esquina");
        // Moving to comanda 3 answers 409; comanda 5 is accepted, and the message and detail show
        // it as table 18.
        assertThat(post(joao, "/api/vendas/" + venda + "/trocar", Map.of("comandaId", 3)).getStatusCode()).isEqualTo(HttpStatus.CONFLICT);

        assertThat(post(joao, "/api/vendas/" + venda + "/trocar", Map.of("comandaId", 5)).getBody())
            .containsEntry("mensagem", "Mesa 9 trocada para Mesa 18");
        assertThat(rest.getForObject("/api/vendas/" + venda, Map.class)).containsEntry("comandaId", 5).containsEntry("nome", "18");

        assertThat(post(maria, "/api/vendas/" + venda + "/unir", Map.of("vendaId", outra)).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // Joining a sale with itself answers 400.
        assertThat(post(joao, "/api/vendas/" + venda + "/unir", Map.of("vendaId", venda)).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(post(joao, "/api/vendas/" + venda + "/unir", Map.of("vendaId", outra)).getBody())
            .containsEntry("mensagem", "Mesa 18 unida com Mesa DELIVERY DA ESQUINA");
        // Reads the joined sale's row: operation UNIR, the other sale's id, and a net value of 12,
        // the two cocas posted to it.
        List<Object> unida = Ambiente.linha("SELECT operacao_comanda, idvenda_mesa_comanda_unir, valor_liquido FROM venda WHERE id = " + venda);
        assertThat(unida.get(0)).isEqualTo("UNIR");
        assertThat(((Number) unida.get(1)).longValue()).isEqualTo(outra.longValue());
        assertThat((BigDecimal) unida.get(2)).isEqualByComparingTo("12");
    }

    @Test
    void agrupadoPorCategoriaSaiUmCupomDaCategoria() throws Exception {
        // Turns on printing grouped by category; the finally block turns it off again so other
        // tests keep the default layout.
        ParametroSistema p = new ParametroSistema();
        p.ler();
        p.setImprimirAgrupadoPorCategoria(true);
        p.salvar();
        try {
            int cozinha = Ambiente.papel("COZINHA").length();
            Integer venda = abrir("grupo");
            // The fractional quantity 0.5 prints as 0,500X on the category ticket.
            lancar(venda, X_BURGUER, Map.of("produtoId", 6, "quantidade", 0.5));
            assertThat(Ambiente.esperarPapel("COZINHA", cozinha, ">>> LANCHES <<<")).contains("MESA/CMD: GRUPO", "1X X-BURGUER",
                "0,500X BATATA FRITA");
        } finally {
            p.setImprimirAgrupadoPorCategoria(false);
            p.salvar();
        }
    }
}

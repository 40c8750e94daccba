/*
 * Exercises the delivery order endpoints over HTTP against a server on a random port.
 * Ambiente.conectado runs once for the class before any test, and each test then gets fresh
 * headers from Ambiente.entrar, which post passes to every call that needs a login. Orders are
 * built by pedido with a fixed pair of items and created through criar. Printed output is checked
 * by reading a printer's text length first and then waiting with Ambiente.esperarPapel for a
 * marker. The tests cover numbering, printing, detail, reprint, cancelling, numbering restarting
 * under a new caixa, and rejection of incomplete orders.
 */
package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;

import java.util.Arrays;
import java.util.HashMap;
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

/** Pedidos de delivery: criar e imprimir, numerar, listar, detalhar, reimprimir e cancelar. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DeliveryTest {

    @Autowired private TestRestTemplate rest;

    /**
     * Headers from Ambiente.entrar, replaced before each test; criar and the calls that must
     * succeed send them.
     */
    private HttpHeaders joao;

    @BeforeAll
    static void ambiente() throws Exception {
        Ambiente.conectado(DeliveryTest.class);
    }

    @BeforeEach
    void entrar() {
        joao = Ambiente.entrar(rest, "1234");
    }

    /**
     * The items are fixed (product 2 with add-on 1, and product 1, each quantity 1), so only the
     * header fields vary; pagamento is an Object so a test can send null or an id that matches
     * nothing.
     */
    private static Map<String, Object> pedido(String cliente, String observacao, Object pagamento, boolean cozinha) {
        Map<String, Object> pedido = new HashMap<>();
        pedido.put("cliente", cliente);
        pedido.put("observacao", observacao);
        pedido.put("pagamentoId", pagamento);
        pedido.put("imprimirNaCozinha", cozinha);
        pedido.put("itens", List.of(Map.of("produtoId", 2, "quantidade", 1, "adicionais", List.of(1)), Map.of("produtoId", 1, "quantidade", 1)));
        return pedido;
    }

    private ResponseEntity<Map> post(HttpHeaders quem, String url, Object corpo) {
        return Ambiente.post(rest, quem, url, corpo);
    }

    /**
     * Always uses the field joao, observation "Rua das Flores, 10" and payment 2, and returns the
     * body whatever the status.
     */
    private Map<String, Object> criar(String cliente, boolean cozinha) {
        return post(joao, "/api/delivery/pedidos", pedido(cliente, "Rua das Flores, 10", 2, cozinha)).getBody();
    }

    /**
     * Sends no headers and keeps only each entry's cliente, so a cancelled order can be checked
     * for absence.
     */
    private List<Object> clientes() {
        return Arrays.stream(rest.getForObject("/api/delivery/pedidos", Map[].class)).map(m -> m.get("cliente")).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void criaNumeraImprimeReimprimeECancela() throws Exception {
        // The length is read before both orders; CLIENTE: BIA is the marker because Bia's order is
        // created last, and the returned text must still hold Ana's ticket.
        int delivery = Ambiente.papel("DELIVERY").length();
        Map<String, Object> ana = criar("Ana", false);
        Map<String, Object> bia = criar("Bia", false);
        // Consecutive creations get consecutive numbers: if Ana's is 5, Bia's must be 6.
        assertThat((Integer) bia.get("numero")).isEqualTo((Integer) ana.get("numero") + 1);
        assertThat(Ambiente.esperarPapel("DELIVERY", delivery, "CLIENTE: BIA")).contains("CLIENTE: ANA", "OBS: RUA DAS FLORES, 10",
            "1X X-BURGUER", "+ BACON", "TOTAL: R$", "29,00", "- PIX");
        // Only Caio's order sets imprimirNaCozinha, so the kitchen output is checked for that one
        // alone.
        int cozinha = Ambiente.papel("COZINHA").length();
        criar("Caio", true);
        assertThat(Ambiente.esperarPapel("COZINHA", cozinha, "CLIENTE: CAIO")).contains("DELIVERY: ");

        // The detail total of 29.0 is the same amount printed as 29,00 on the delivery ticket.
        Map<String, Object> detalhe = rest.getForObject("/api/delivery/pedidos/" + ana.get("id"), Map.class);
        assertThat(detalhe).containsEntry("cliente", "Ana").containsEntry("total", 29.0).containsEntry("pagamento", "PIX")
            .containsEntry("garcom", "JOAO").containsEntry("cozinha", false);
        assertThat((List<Map<String, Object>>) detalhe.get("itens")).extracting(i -> i.get("descricao"))
            .containsExactlyInAnyOrder("X-BURGUER * BACON *", "COCA-COLA LATA");
        // An unknown id answers 404 rather than an empty body.
        assertThat(rest.getForEntity("/api/delivery/pedidos/99999", Map.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // Re-read so the wait for the reprint starts from the current output, not from the value
        // taken before the first tickets.
        delivery = Ambiente.papel("DELIVERY").length();
        assertThat(post(joao, "/api/delivery/pedidos/" + ana.get("id") + "/reimprimir", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(Ambiente.esperarPapel("DELIVERY", delivery, "CLIENTE: ANA")).contains("*** REIMPRESSAO ***");

        // A second login is refused with 403; only then does the first login cancel the same
        // order.
        assertThat(post(Ambiente.entrar(rest, "4321"), "/api/delivery/pedidos/" + bia.get("id") + "/cancelar", null).getStatusCode())
            .isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(post(joao, "/api/delivery/pedidos/" + bia.get("id") + "/cancelar", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // After cancelling, the order leaves the list but its detail still answers, with a
        // cancellation note appended to the observation after " | ".
        assertThat(clientes()).contains("Ana").doesNotContain("Bia");
        assertThat((String) rest.getForObject("/api/delivery/pedidos/" + bia.get("id"), Map.class).get("observacao"))
            .startsWith("Rua das Flores, 10 | CANCELADO PELO USUARIO DO DELIVERY EM ");
    }

    @Test
    void novoCaixaRecomecaANumeracao() throws Exception {
        criar("Dani", false);
        // Closes every caixa and opens one with id 2 straight in the database; the finally block
        // deletes it and reopens the rest, so later tests keep the original caixa.
        Ambiente.sql("UPDATE caixa SET status = false; INSERT INTO caixa (id, status, dt_abertura) VALUES (2, true, now())");
        try {
            rest.getForObject("/api/config", Map.class);
            // Under the new caixa, numbering starts again at 1, even though Dani's order exists
            // under the old one.
            assertThat(criar("Edu", false)).containsEntry("numero", 1);
        } finally {
            Ambiente.sql("DELETE FROM caixa WHERE id = 2; UPDATE caixa SET status = true");
        }
    }

    @Test
    void recusaPedidoIncompleto() {
        // Blank cliente and empty observacao each return their own message; a null payment id
        // answers 400, while an unknown id (77) returns the payment message.
        assertThat(post(joao, "/api/delivery/pedidos", pedido(" ", "Rua", 2, false)).getBody()).containsEntry("mensagem", "Informe o nome do cliente.");
        assertThat(post(joao, "/api/delivery/pedidos", pedido("Ana", "", 2, false)).getBody())
            .containsEntry("mensagem", "Informe a observação / endereço para entrega");
        assertThat(post(joao, "/api/delivery/pedidos", pedido("Ana", "Rua", null, false)).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(post(joao, "/api/delivery/pedidos", pedido("Ana", "Rua", 77, false)).getBody()).containsEntry("mensagem", "Selecione o pagamento");
    }
}

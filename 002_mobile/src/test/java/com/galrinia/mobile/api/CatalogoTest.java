/*
 * Exercises the catalogue HTTP endpoints on a server started at a random port, with data loaded
 * from dados.sql: category list, product search and ordering, extras and pizza flavours, product
 * photo, ready-made notes and payment types. A one-time setup writes a small photo file, points
 * product 2 at it and inserts open sale 900, so the listing without a filter has sales to rank.
 * Each assertion checks both content and order of the returned JSON arrays.
 */
package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** Catalogo lido pelo app: categorias, produtos, adicionais, foto, observacoes e pagamentos. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CatalogoTest {

    @Autowired private TestRestTemplate rest;

    /**
     * Bytes written as product 2's photo; fotoDoProduto expects the endpoint to return exactly
     * this array.
     */
    private static final byte[] FOTO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

    @BeforeAll
    static void ambiente() throws Exception {
        // Has to run before the file write: conectado clears and recreates
        // target/home/CatalogoTest, into which the photo path resolves.
        Ambiente.conectado(CatalogoTest.class);
        Path foto = Path.of("target", "home", "CatalogoTest", "x-burguer.png").toAbsolutePath();
        Files.write(foto, FOTO);
        // Vendas de hoje no salao: coca duas vezes, batata uma; o delivery so le os ultimos itens.
        Ambiente.sql("UPDATE produto SET endereco_foto_diretorio = '" + foto + "' WHERE id = 2;"
            + "INSERT INTO venda (id, estado_venda, dt_venda, modo_deliver) VALUES (900, 'ANDAMENTO', now(), false);"
            + "INSERT INTO venda_produto (idvenda, idproduto, quantidade, preco_unidade, valor_total)"
            + " VALUES (900, 1, 1, 6, 6), (900, 6, 1, 15, 15), (900, 1, 1, 6, 6);");
    }

    /**
     * Reads a JSON array as maps and keeps one field from each element in response order, so
     * containsExactly also checks ordering.
     */
    private List<Object> campo(String url, String nome) {
        return Arrays.stream(rest.getForObject(url, Map[].class)).map(m -> m.get(nome)).collect(Collectors.toList());
    }

    @Test
    void categoriasSoComProdutoVisivelEAtivo() {
        // Only BEBIDAS and LANCHES, in that order, are expected, as only categories with a visible
        // active product should appear.
        assertThat(campo("/api/catalogo/categorias", "descricao")).containsExactly("BEBIDAS", "LANCHES");
    }

    @Test
    @SuppressWarnings("unchecked")
    void produtosPorCategoriaBuscaEMaisVendidos() {
        // Category 2 comes back sorted by description.
        assertThat(campo("/api/catalogo/produtos?categoria=2", "descricao")).containsExactly("BATATA FRITA", "PIZZA GRANDE", "X-BURGUER");
        // JSON numbers arrive as Integer or Double, hence id 2 and preco 20.0 in the checks below.
        Map<String, Object> xBurguer = rest.getForObject("/api/catalogo/produtos?termo=burg", Map[].class)[0];
        assertThat(xBurguer).containsEntry("id", 2).containsEntry("preco", 20.0).containsEntry("permitirAdicionais", true)
            .containsEntry("limitarAdicionais", false).containsEntry("adicionaisGratis", 1).containsEntry("pizza", false)
            .containsEntry("pesavel", false).containsEntry("temFoto", true).containsEntry("categoriaId", 2);
        // Por codigo, pedacos em qualquer ordem, sem os ocultos e inativos.
        assertThat(campo("/api/catalogo/produtos?termo=ref01", "descricao")).containsExactly("COCA-COLA LATA");
        // Search words match in any order: "frita batata" still finds BATATA FRITA.
        assertThat(campo("/api/catalogo/produtos?termo=frita batata", "descricao")).containsExactly("BATATA FRITA");
        assertThat(campo("/api/catalogo/produtos?termo=pudim", "descricao")).isEmpty();
        assertThat(campo("/api/catalogo/produtos?categoria=2&termo=pizza", "descricao")).containsExactly("PIZZA GRANDE");

        // With no category or term, the list is drawn from today's sales in sale 900: coke sold
        // twice comes before fries sold once. The DELIVERY context gives the reverse order.
        assertThat(campo("/api/catalogo/produtos", "descricao")).containsExactly("COCA-COLA LATA", "BATATA FRITA");
        assertThat(campo("/api/catalogo/produtos?contexto=DELIVERY", "descricao")).containsExactly("BATATA FRITA", "COCA-COLA LATA");
    }

    @Test
    @SuppressWarnings("unchecked")
    void adicionaisDoGrupoOuSaboresDePizza() {
        // Product 2's extras are listed by name.
        assertThat(campo("/api/catalogo/produtos/2/adicionais", "nome")).containsExactly("BACON", "OVO", "QUEIJO");
        // The term "bac" narrows to BACON, which must carry price 3.0 and cobrado true.
        assertThat((Map<String, Object>) rest.getForObject("/api/catalogo/produtos/2/adicionais?termo=bac", Map[].class)[0])
            .containsEntry("valor", 3.0).containsEntry("cobrado", true);
        // Product 3 is the pizza, so its list holds flavours rather than extras.
        assertThat(campo("/api/catalogo/produtos/3/adicionais", "nome")).containsExactly("CALABRESA", "MUSSARELA");
        // An unknown product id yields 404 instead of an empty list.
        assertThat(rest.getForEntity("/api/catalogo/produtos/99/adicionais", Map.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void fotoDoProduto() {
        ResponseEntity<byte[]> foto = rest.getForEntity("/api/catalogo/produtos/2/foto", byte[].class);
        assertThat(foto.getBody()).isEqualTo(FOTO);
        assertThat(foto.getHeaders().getContentType()).isEqualTo(MediaType.IMAGE_PNG);
        // 86400 seconds is one day of client caching.
        assertThat(foto.getHeaders().getCacheControl()).isEqualTo("max-age=86400");
        // Product 1 has no photo path, so 404.
        assertThat(rest.getForEntity("/api/catalogo/produtos/1/foto", byte[].class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void observacoesEPagamentos() {
        Map<?, ?> observacoes = rest.getForObject("/api/catalogo/observacoes", Map.class);
        assertThat(observacoes.get("prefixos")).isEqualTo(List.of("SEM", "COM", "POUCO", "MUITO", "BEM", "EXTRA"));
        // BEM PASSADO (id 2) precedes SEM GELO (id 1), so the notes are not ordered by id.
        assertThat(observacoes.get("informacoes")).isEqualTo(List.of(Map.of("id", 2, "descricao", "BEM PASSADO"), Map.of("id", 1, "descricao", "SEM GELO")));
        // PIX comes before DINHEIRO, so payments are not ordered by name either.
        assertThat(campo("/api/catalogo/pagamentos", "nome")).containsExactly("PIX", "DINHEIRO");
    }
}

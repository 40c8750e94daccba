/*
 * Checks how order items become print coupons and which counter key each coupon uses under each
 * numbering mode, then how numbers handed out per key go back onto the items. montarCupons groups
 * the items, chavesDeContador names one counter per coupon, and numerar gets the numbers from a
 * function and writes them on the items.
 */
package com.galrinia.mobile.util.pedido;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.modelo.ModoContadorPedido;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.modelo.VendaProduto;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Cupons e contadores de cada modo de numeracao. */
class NumeradorPedidoTest {

    /**
     * The bar flag sends the item to the bar or else to the kitchen, and the grouping flag sets
     * both grouping options of the category.
     */
    private static VendaProduto item(long categoria, boolean bar, boolean agrupada) {
        ProdutoCategoria c = new ProdutoCategoria();
        c.setId(categoria);
        c.setImprimirPedidoAgruado(agrupada);
        c.setImprimirPedidoAgruadoNaCozinha(agrupada);
        Produto p = new Produto();
        p.setProdutoCategoria(c);
        p.setImprimirNoBar(bar);
        p.setImprimirNaCozinha(!bar);
        VendaProduto vp = new VendaProduto();
        vp.setProduto(p);
        return vp;
    }

    private static List<String> chaves(List<VendaProduto> itens, boolean agrupado, ModoContadorPedido modo) {
        return NumeradorPedido.chavesDeContador(NumeradorPedido.montarCupons(itens, agrupado, modo));
    }

    @Test
    void chavesDosCuponsPorModo() {
        // One ungrouped bar item in category 1 and two grouped kitchen items in category 2.
        List<VendaProduto> itens = Arrays.asList(item(1, true, false), item(2, false, true), item(2, false, true));
        // Without grouping each item is its own coupon, keyed by the printer it goes to.
        assertThat(chaves(itens, false, ModoContadorPedido.IMPRESSORA)).containsExactly("BAR", "COZINHA", "COZINHA");
        // With grouping the two category 2 kitchen items share one coupon, so two coupons remain.
        assertThat(chaves(itens, true, ModoContadorPedido.IMPRESSORA)).containsExactly("BAR", "COZINHA");
        assertThat(chaves(itens, false, ModoContadorPedido.CATEGORIA)).containsExactly("CAT_1", "CAT_2", "CAT_2");
        // ITEM keeps one GERAL key per coupon, while LANCAMENTO gives a single GERAL key for the
        // whole order.
        assertThat(chaves(itens, false, ModoContadorPedido.ITEM)).containsExactly("GERAL", "GERAL", "GERAL");
        assertThat(chaves(itens, false, ModoContadorPedido.LANCAMENTO)).containsExactly("GERAL");

        // The stub hands out 4 and 9 for the two grouped coupons, and both kitchen items on the
        // second coupon get 9.
        List<Integer> numeros = NumeradorPedido.numerar(itens, true, ModoContadorPedido.IMPRESSORA, c -> Arrays.asList(4, 9));
        assertThat(numeros).containsExactly(4, 9);
        assertThat(itens).extracting(VendaProduto::getNumeroPedido).containsExactly(4, 9, 9);
    }
}

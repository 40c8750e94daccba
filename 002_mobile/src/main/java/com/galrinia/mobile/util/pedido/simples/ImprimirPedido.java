/*
 * Routes one sold item to a single printer according to its product flags. It does nothing when
 * the product's print flag is not TRUE.
 */
package com.galrinia.mobile.util.pedido.simples;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.VendaProduto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class ImprimirPedido {

    public void imprimir(VendaProduto item, Empresa empresa) {
        if (!Boolean.TRUE.equals(item.getProduto().getImprimirPedido())) return;

        // LinkedHashMap keeps insertion order, so the first matching rule wins: bar before kitchen
        // before delivery. For example, a product flagged for both bar and kitchen goes only to
        // the bar.
        Map<Predicate<Produto>, BiConsumer<VendaProduto, Empresa>> strategies = new LinkedHashMap<>();

        strategies.put(p -> Boolean.TRUE.equals(p.getImprimirNoBar()),
                (i, e) -> new ImprimirPedidoNoBar().imprimir(i, e));
        strategies.put(p -> Boolean.TRUE.equals(p.getImprimirNaCozinha()),
                (i, e) -> new ImprimirPedidoNaCozinha().imprimir(i, e));
        strategies.put(p -> Boolean.TRUE.equals(p.getImprimirNoDelivery()),
                (i, e) -> new ImprimirPedidoNoDelivery().imprimir(i, e));

        BiConsumer<VendaProduto, Empresa> action = strategies.entrySet().stream()
                .filter(strategy -> strategy.getKey().test(item.getProduto()))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse((i, e) -> new ImprimirPedidoNoPDV().imprimir(i, e));

        action.accept(item, empresa);
    }
}

/*
 * Splits a sale's ordered items into one print record per product category. Each record carries
 * the category, the sale's tab name, the category's items, and the launch time and user name taken
 * from the first item. An empty list is rejected with NegocioException. Records come back in the
 * grouping map's iteration order.
 */
package com.galrinia.mobile.util.pedido.agrupado;

import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.dto.ImpressaoPedidoPorCategoria;
import com.galrinia.mobile.servico.NegocioException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgruparPedido {

    private static final Logger log = LoggerFactory.getLogger(AgruparPedido.class);

    public static List<ImpressaoPedidoPorCategoria> agrupar(List<VendaProduto> pedidos, Venda venda) {

        List<ImpressaoPedidoPorCategoria> registros = new ArrayList<>();

        // Grouping runs before the empty check, and groupingBy throws NullPointerException for an
        // item whose category is null.
        Map<ProdutoCategoria, List<VendaProduto>> processados =
                pedidos.stream().collect(Collectors.groupingBy(VendaProduto::getCategoria));

        if (!pedidos.isEmpty()) {

            // Only the first item receives the sale, and its timestamp and user head every record.
            // For example, items from two categories give two records with the same time and user.
            VendaProduto registroInicio = pedidos.get(0);
            registroInicio.setVenda(venda);

            for (Map.Entry<ProdutoCategoria, List<VendaProduto>> entrada : processados.entrySet()) {

                ImpressaoPedidoPorCategoria item =
                        new ImpressaoPedidoPorCategoria(
                                entrada.getKey(),
                                venda.getNomeDaComanda(),
                                registroInicio.getDataHoraLancamento(),
                                registroInicio.getUsuario().getNome(),
                                entrada.getValue());

                registros.add(item);
                log.debug("Agrupando pedido por categoria: {}", item);
            }

        } else {
            throw new NegocioException("Lista vazia para agrupamento");
        }

        return registros;
    }
}

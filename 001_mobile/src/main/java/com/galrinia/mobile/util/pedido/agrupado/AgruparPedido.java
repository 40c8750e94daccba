/*
 * Turns a sale's item list into one print record per product category: items are grouped by
 * getCategoria, and each group becomes an ImpressaoPedidoPorCategoria carrying the table number, a
 * zero, and the launch time and user name of the first item. For example, three items in two
 * categories give two records. An empty list throws NegocioException.
 */
package com.galrinia.mobile.util.pedido.agrupado;

import com.galrinia.mobile.modelo.ImpressaoPedidoPorCategoria;
import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.servico.NegocioException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AgruparPedido {

	public static List<ImpressaoPedidoPorCategoria> agrupar(List<VendaProduto> pedidos, Venda venda) {

		List<ImpressaoPedidoPorCategoria> registros = new ArrayList<>();

		/**
		 * Agrupa em forma de map por categoria todos os itens para compor a
		 * impressora
		 */
		Map<ProdutoCategoria, List<VendaProduto>> processados = pedidos.stream()
				.collect(Collectors.groupingBy(VendaProduto::getCategoria));

			if (!pedidos.isEmpty()) {

				VendaProduto registroInicio = pedidos.get(0);

				/**
				 * iremos configurar as informacoes gerais e iremos armazenar em
				 * uma lista um registro por categoria
				 */
				registroInicio.setVenda(venda);

				// The grouping map gives no order guarantee, so the records follow no fixed
				// category order.
				processados.entrySet().forEach((entrada) -> {
					ImpressaoPedidoPorCategoria item = new ImpressaoPedidoPorCategoria(
							entrada.getKey(),
							String.valueOf(venda.getMesa().getNumero()),
							0,
							registroInicio.getDataHoraLancamento(),
							registroInicio.getUsuario().getNome(),
							entrada.getValue()
								);
					registros.add(item);
					System.out.println(item.toString());
				});

				return registros;

			}else{
				throw new NegocioException("Lista vazia para agrupamento");
			}

	
	}

}

package com.galrinia.mobile.util.pedido;

import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.modelo.VendaProduto;

/**
 * Decide a qual impressora um item de pedido pertence.
 *
 * <p>Com agrupamento por categoria ligado e a categoria marcada para imprimir
 * agrupado, valem os destinos da categoria; caso contrario, valem as flags do
 * produto.
 */
public final class DestinoImpressao {

	public static final String BAR = "BAR";
	public static final String COZINHA = "COZINHA";
	public static final String DELIVERY = "DELIVERY";
	/** Itens que nao tem impressora associada — saem no cupom do cliente. */
	public static final String CUPOM = "CUPOM";

	private DestinoImpressao() {
	}

	/**
	 * O destino de impressao do item.
	 */
	public static String doItem(VendaProduto item, boolean agrupadoPorCategoria) {
		if (item == null) {
			return CUPOM;
		}
		ProdutoCategoria categoria = item.getCategoria();

		// When the category rule applies, the product flags are ignored completely.
		if (agrupadoPorCategoria && categoria != null
			&& Boolean.TRUE.equals(categoria.getImprimirPedidoAgruado())) {
			// The order differs from the product branch. A category flagged for both cozinha and
			// bar gives COZINHA, while a product flagged for both gives BAR.
			if (Boolean.TRUE.equals(categoria.getImprimirPedidoAgruadoNaCozinha())) return COZINHA;
			if (Boolean.TRUE.equals(categoria.getImprimirPedidoAgruadoNoBar())) return BAR;
			if (Boolean.TRUE.equals(categoria.getImprimirPedidoAgruadoNoDelivery())) return DELIVERY;
			// A grouped category with no destination goes to CUPOM, not to the product flags.
			return CUPOM;
		}

		Produto produto = item.getProduto();
		if (produto != null) {
			if (Boolean.TRUE.equals(produto.getImprimirNoBar())) return BAR;
			if (Boolean.TRUE.equals(produto.getImprimirNaCozinha())) return COZINHA;
			if (Boolean.TRUE.equals(produto.getImprimirNoDelivery())) return DELIVERY;
		}
		// Reached for a null product or a product with no print flag.
		return CUPOM;
	}

	/**
	 * O item sai num cupom da sua categoria (pedido agrupado por categoria e
	 * categoria marcada para imprimir agrupado).
	 */
	public static boolean saiEmCupomDeCategoria(VendaProduto item, boolean agrupadoPorCategoria) {
		// This must stay the same condition as the first branch of doItem. NumeradorPedido uses it
		// to draw cupom boundaries.
		if (!agrupadoPorCategoria || item == null) {
			return false;
		}
		ProdutoCategoria categoria = item.getCategoria();
		return categoria != null && Boolean.TRUE.equals(categoria.getImprimirPedidoAgruado());
	}
}

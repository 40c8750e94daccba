package com.galrinia.mobile.util.pedido.agrupado;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ImpressaoPedidoPorCategoria;
import com.galrinia.mobile.modelo.LocalImpressaoAgrupado;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.util.pedido.agrupado.impressora.ImpressoraCategoria;
import com.galrinia.mobile.util.pedido.simples.ImprimirPedido;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * verificar processo caso seja novo pedido nao envie numero do pedido, mas se o
 * caso for reimpressao sera enviado o numero do pedido para reimpressao de
 * comandas
 */
public class ImprimirPedidoAgrupado {

	private ParametroSistema parametro;

	/**
	 * Reads parameters from a fixed path, C:\opt\SoftJava\parametros.properties on Windows.
	 */
	public ImprimirPedidoAgrupado() {
		this.parametro = new ParametroSistema("C:" + File.separator + "opt" + File.separator + "GalriNia"
				+ File.separator + "parametros.properties");
		this.parametro.ler();
	}

	/**
	 * metodo que solicita a impressao de pedidos agrupados. Verificar, a
	 * impressão do pedido é para uma mesa especifica
	 */
	public void imprimir(Empresa empresa, List<VendaProduto> pedidos, Venda venda) {

		/**
		 * O sistema irá executar um agrupagento por categorias dos
		 * produtos/itens
		 */
		List<ImpressaoPedidoPorCategoria> registros = AgruparPedido.agrupar(pedidos, venda);

		/**
		 * aqui trataremos de acordo com a categoria qual ambiente este
		 * tipo/produto.
		 */

		/**
		 * informar local de impressao : bar/cozinha/pdv/delivery/nao_declada
		 */
		registros.forEach(registro -> {
			/**
			 * Verificar se a impressao de pedido agrupado esta configurada caso
			 * nao esteja fara o procedimento padrao
			 */
			if (registro.getCategoria().getImprimirPedidoAgruado()) {
				// Each grouped category takes its own number: two grouped categories advance the
				// counter by 2 and get consecutive numbers.
				empresa.incrementaPedido();
				int numeroPedido = empresa.getContadorPedido();
				
				ImpressoraCategoria impressora = new ImpressoraCategoria("/relatorios/PedidoMesaCategoria.jasper",
						this.parametro.getNomeFantasiaEmpresa());
				List<ImpressaoPedidoPorCategoria> registroImpressao = new ArrayList<>();

				registroImpressao.add(registro);

				// The first true flag decides the destination, in order kitchen, bar, cashier,
				// delivery; with none set it goes to NAO_DECLARADO.
				if (registro.getCategoria().getImprimirPedidoAgruadoNaCozinha()) {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.COZINHA);
				} else if (registro.getCategoria().getImprimirPedidoAgruadoNoBar()) {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.BAR);
				} else if (registro.getCategoria().getImprimirPedidoAgruadoNoCaixa()) {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.PDV);
				} else if (registro.getCategoria().getImprimirPedidoAgruadoNoDelivery()) {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.DELIVERY);
				} else {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.NAO_DECLARADO);
				}

				/**
				 * Vamos atualizar o numero do pedido nos produtos impressos.
				 */
				registroImpressao.forEach(r -> {
					r.getProdutos().forEach(p -> {
						p.setNumeroPedido(numeroPedido);
					});
				});

				// Marks only this category's products as printed.
				registro.getProdutos().forEach(item -> item.setImpressoPedido(true));

				/** Impressão simples */
			} else {
				// Categories without grouped printing create one ImprimirPedido per item.
				registro.getProdutos().forEach(item -> {
					ImprimirPedido impressora = new ImprimirPedido();
					impressora.imprimir(item, empresa);
				});
			}
		});
	}

	/**
	 * 
	 * Metodo que solicita a reimpressao de pedidos agrupados.
	 * 
	 * @param empresa
	 * @param pedidos
	 * @param venda
	 * @param pedido
	 */
	public void reimprimir(Empresa empresa, List<VendaProduto> pedidos, Venda venda, int pedido) {
		/**
		 * O sistema irá executar um agrupagento por categorias dos
		 * produtos/itens
		 */
		List<ImpressaoPedidoPorCategoria> registros = AgruparPedido.agrupar(pedidos, venda);

		/**
		 * aqui sera tratado de acordo com a categoria qual ambiente este
		 * tipo/produto.
		 */

		/**
		 * informar local de impressao : bar/cozinha/pdv/delivery/nao_declada
		 */
		
		registros.forEach(registro -> {
			/**
			 * Verificar se a impressao de pedido agrupado esta configurada caso
			 * nao esteja fara o procedimento padrao
			 */
			if (registro.getCategoria().getImprimirPedidoAgruado()) {
				/**
				 * quando recebeu o numero do pedido para reimpressao vamos
				 * utilizar o mesmo verificar se o pedido esta zerado caso esteja
				 * iremos usar o padrao de registror sequencia de pedido
				 */
				int numeroPedido = 0;
				
				// With pedido 0 each grouped category consumes a new counter value, as in
				// imprimir.
				if (pedido == 0) {
					empresa.incrementaPedido();
					numeroPedido = empresa.getContadorPedido();
				} else {
					numeroPedido = pedido;
				}

				ImpressoraCategoria impressora = new ImpressoraCategoria("/relatorios/PedidoMesaCategoria.jasper",
						this.parametro.getNomeFantasiaEmpresa());
				List<ImpressaoPedidoPorCategoria> registroImpressao = new ArrayList<>();

				registroImpressao.add(registro);

				// Same destination order as imprimir: kitchen, bar, cashier, delivery.
				if (registro.getCategoria().getImprimirPedidoAgruadoNaCozinha()) {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.COZINHA);
				} else if (registro.getCategoria().getImprimirPedidoAgruadoNoBar()) {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.BAR);
				} else if (registro.getCategoria().getImprimirPedidoAgruadoNoCaixa()) {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.PDV);
				} else if (registro.getCategoria().getImprimirPedidoAgruadoNoDelivery()) {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.DELIVERY);
				} else {
					impressora.imprimir(numeroPedido, registro.getCategoria(), registroImpressao, this.parametro,
							LocalImpressaoAgrupado.NAO_DECLARADO);
				}

				/**
				 * Vamos atualizar o numero do pedido nos produtos impressos.
				 */

				registroImpressao.forEach(r -> {
					r.getProdutos().forEach(p -> {
						// numeroPedido is assigned twice, so it is not effectively final and
						// cannot be captured here; the value is re-derived from pedido and the
						// counter instead.
						p.setNumeroPedido((pedido == 0) ? empresa.getContadorPedido(): pedido);
					});
				});

				// As in imprimir, only this category's products are marked printed.
				registro.getProdutos().forEach(item -> item.setImpressoPedido(true));
			} else {
				registro.getProdutos().forEach(item -> {
					ImprimirPedido impressora = new ImprimirPedido();
					impressora.imprimir(item, empresa);
				});
			}
		});

	}
}

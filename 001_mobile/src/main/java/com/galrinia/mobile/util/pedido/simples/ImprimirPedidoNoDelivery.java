/*
 * Prints one item on the delivery printer using the same PedidoMesa report. It draws order numbers
 * from the same general counter as the bar and PDV classes, and reads its parameters once, in the
 * constructor.
 */
package com.galrinia.mobile.util.pedido.simples;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.util.report.pedido.impressora.ImpressoraDelivery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImprimirPedidoNoDelivery {

	private ParametroSistema parametro;

	public ImprimirPedidoNoDelivery() {
		parametro = new ParametroSistema("C:" + File.separator
				+ "opt" + File.separator + "GalriNia"
				+ File.separator + "parametros.properties");
		parametro.ler();
	}

	public void imprimir(VendaProduto item, Empresa empresa) {

		// Quando o numero do pedido for "0"
		if (item.getNumeroPedido().intValue() == 0) {
			empresa.incrementaPedido();
			// Usar o numero de pedido do contador
			item.setNumeroPedido(empresa.getContadorPedido());
		}

		// Chamando o metodo que ira imprimir para o delivery
		ImpressoraDelivery executor = new ImpressoraDelivery(
				"/relatorios/PedidoMesa.jasper",
				parametro.getNomeFantasiaEmpresa(),
				item);

		List<VendaProduto> registros = new ArrayList<VendaProduto>();
		registros.add(item);

		// Only a successful print marks the item as printed, so a failed item can be sent again
		// with its number kept.
		if (executor.imprimir(registros, parametro, item.getNumeroPedido())) {
			item.setImpressoPedido(true);
		}

	}
}

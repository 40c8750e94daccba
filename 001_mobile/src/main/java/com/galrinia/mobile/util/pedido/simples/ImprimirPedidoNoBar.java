/*
 * Prints one item on the bar printer with PedidoMesa.jasper. Unlike the kitchen class, it numbers
 * an unnumbered item from the company's general order counter.
 */
package com.galrinia.mobile.util.pedido.simples;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.util.report.pedido.impressora.ImpressoraBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImprimirPedidoNoBar {

	private ParametroSistema parametro;

	public ImprimirPedidoNoBar() {
		parametro = new ParametroSistema("C:" + File.separator
				+ "opt" + File.separator + "GalriNia"
				+ File.separator + "parametros.properties");
		parametro.ler();
	}

	public void imprimir(VendaProduto item, Empresa empresa) {

		// Se for 0
		if(item.getNumeroPedido().intValue() == 0) {
			// The counter is incremented before it is read, so a counter at 41 gives the item 42.
			empresa.incrementaPedido();
			// Usar o numero de pedido
			item.setNumeroPedido(empresa.getContadorPedido());
		}

		// Chamando o metodo que ira imprimir
		ImpressoraBar executor = new ImpressoraBar(
				"/relatorios/PedidoMesa.jasper",
				parametro.getNomeFantasiaEmpresa(),
				item);

		List<VendaProduto> registros = new ArrayList<VendaProduto>();
		registros.add(item);

		// On failure impressoPedido is left unchanged, but the number assigned above stays on the
		// item either way.
		if (executor.imprimir(registros, parametro, item.getNumeroPedido())) {
			item.setImpressoPedido(true);
		}
	}
}

/*
 * Prints a single item as a kitchen order using PedidoMesa.jasper, and gives it a kitchen order
 * number first if it has none. The parameters are read from the properties file once, when the
 * object is built.
 */
package com.galrinia.mobile.util.pedido.simples;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.util.report.pedido.impressora.ImpressoraCozinha;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImprimirPedidoNaCozinha {

	private ParametroSistema parametro;

	public ImprimirPedidoNaCozinha() {
		parametro = new ParametroSistema("C:" + File.separator
				+ "opt" + File.separator + "GalriNia"
				+ File.separator + "parametros.properties");
		parametro.ler();
	}

	public void imprimir(VendaProduto item, Empresa empresa) {

		// A number of 0 means the item is not yet numbered. The kitchen counter is incremented
		// before it is read, so the item gets the new value, and an item that already has a number
		// keeps it on reprint.
		if(item.getNumeroPedido().intValue() == 0) {
			empresa.incrementaPedidoCozinha();
			item.setNumeroPedido(empresa.getContadorPedidoCozinha());
		}

		ImpressoraCozinha executor = new ImpressoraCozinha(
				"/relatorios/PedidoMesa.jasper",
				parametro.getNomeFantasiaEmpresa(),
				item);

		List<VendaProduto> registros = new ArrayList<VendaProduto>();
		registros.add(item);

		// The printed flag is set only when the executor reports success.
		if (executor.imprimir(registros, parametro, item.getNumeroPedido())) {
			item.setImpressoPedido(true);
		}

	}
}

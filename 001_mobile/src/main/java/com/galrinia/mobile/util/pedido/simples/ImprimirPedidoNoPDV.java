/*
 * Prints one item at the PDV, which ImprimirPedido also uses when no location flag is set.
 * Numbering and success handling match the bar and delivery classes.
 */
package com.galrinia.mobile.util.pedido.simples;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.util.report.pedido.impressora.ImpressoraPDV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImprimirPedidoNoPDV {

	private ParametroSistema parametro;

	public ImprimirPedidoNoPDV() {
		parametro = new ParametroSistema("C:" + File.separator
				+ "opt" + File.separator + "GalriNia"
				+ File.separator + "parametros.properties");
		parametro.ler();
	}

	public void imprimir(VendaProduto item, Empresa empresa) {

		// Incrementing before reading gives the item the next general order number. A nonzero
		// number is kept, so a reprint shows the same number.
		if(item.getNumeroPedido().intValue() == 0) {
			 empresa.incrementaPedido();
			 item.setNumeroPedido(empresa.getContadorPedido());
		}

		ImpressoraPDV executor = new ImpressoraPDV(
				"/relatorios/PedidoMesa.jasper",
				parametro.getNomeFantasiaEmpresa(),
				item);

		List<VendaProduto> registros = new ArrayList<VendaProduto>();
		registros.add(item);

		if (executor.imprimir(registros, parametro, item.getNumeroPedido())) {
			item.setImpressoPedido(true);
		}
	}
}

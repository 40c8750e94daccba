/*
 * Prints a delivery receipt for a sale. It reloads system parameters from a properties file on
 * every call and repairs a non-positive total by summing the item totals. It then sends one
 * CupomDelivery record either through the kitchen route of ImpressoraDeliveryCupom or through its
 * normal route, depending on a flag on the sale. A failure shows a JSF error message, and a
 * success only writes a console line.
 */
package com.galrinia.mobile.util.pedido.simples;

import com.galrinia.mobile.modelo.CupomDelivery;
import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.util.jsf.FacesUtils;
import com.galrinia.mobile.util.report.pedido.impressora.ImpressoraDeliveryCupom;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ImprimirDelivery {
	
	private ParametroSistema parametro;
	
	public void imprimir(Venda venda, Empresa empresa) {
		// The parameters must be loaded before montarImpressao, because they supply the trade name
		// and the printer settings it uses.
		parametro = new ParametroSistema("C:" + File.separator + "opt" + File.separator + "GalriNia" 
				+ File.separator + "parametros.properties");
		parametro.ler();
		montarImpressao(venda, empresa);
	}

	/**
	 * Metodo utilizado para enviar os dados necessarios para a impressao do cupom de delivery
	 */
	private void montarImpressao(Venda venda, Empresa empresa) {
		// Se o valor total nao for positivo
		if (venda.getTotal().compareTo(BigDecimal.ZERO) < 1) {
			// Totalizar atraves do totalItem
			BigDecimal totalVenda = venda.getItens().stream()
			    .map(VendaProduto::getTotalItem)
			    .reduce(BigDecimal.ZERO, BigDecimal::add);
			// Setar o Total obtido
			venda.setTotal(totalVenda);
		}
		
		ImpressoraDeliveryCupom executor = new ImpressoraDeliveryCupom("/relatorios/CupomDelivery.jasper"
				, parametro.getNomeFantasiaEmpresa());
		List<CupomDelivery> registros = new ArrayList<>();
		registros.add(new CupomDelivery(venda, empresa));
		System.out.println("# IMPRIMINDO DELIVERY #");
		// Both branches send the same single-record list and parameters; only the executor method
		// differs.
		if (venda.getImprimirNoDeliveryNaCozinha()) {
			if(!executor.imprimirCozinha(registros, parametro)) {
				FacesUtils.addErrorMessage("Erro ao imprimir delivery");
			} else {
				System.out.println("# DELIVERY IMPRESSO #");
			}
		} else {
			if(!executor.imprimir(registros, parametro)) {
				FacesUtils.addErrorMessage("Erro ao imprimir delivery");
			} else {
				System.out.println("# DELIVERY IMPRESSO #");
			}
		}
	}
}

/*
 * Sends one sale item to the printer class that matches its product's print location, but only
 * when the product is flagged for order printing.
 */
package com.galrinia.mobile.util.pedido.simples;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.VendaProduto;

public class ImprimirPedido {

	// Imprimir o pedido de acordo com seu local de impressao
	public void imprimir(VendaProduto item, Empresa empresa) {
		if(item.getProduto().getImprimirPedido()) {
			// The flags are checked in the order bar, kitchen, delivery. A product flagged for
			// several locations prints only at the first match, and one with no location flag goes
			// to the PDV.
			if (item.getProduto().getImprimirNoBar()) {
				ImprimirPedidoNoBar impressora = new ImprimirPedidoNoBar();
				impressora.imprimir(item, empresa);
				
			} else if (item.getProduto().getImprimirNaCozinha()) {
				ImprimirPedidoNaCozinha impressora = new ImprimirPedidoNaCozinha();
				impressora.imprimir(item, empresa);
				
			} else if (item.getProduto().getImprimirNoDelivery()) {
				ImprimirPedidoNoDelivery impressora = new ImprimirPedidoNoDelivery();
				impressora.imprimir(item, empresa);
				
			} else {
				ImprimirPedidoNoPDV impressora = new ImprimirPedidoNoPDV();
				impressora.imprimir(item, empresa);
			}
		}
	}
}

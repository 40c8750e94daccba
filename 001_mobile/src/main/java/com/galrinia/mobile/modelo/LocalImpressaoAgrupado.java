/*
 * Five fixed grouping values: BAR, COZINHA, PDV, DELIVERY and NAO_DECLARADO.
 */
package com.galrinia.mobile.modelo;

public enum LocalImpressaoAgrupado {

	BAR, COZINHA, PDV, DELIVERY, NAO_DECLARADO;
	
}

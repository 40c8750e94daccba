/*
 * Lists the modes for numbering orders and turns a configuration string into one of them. Blank or
 * unrecognized values fall back to IMPRESSORA.
 */
package com.galrinia.mobile.modelo;

public enum ModoContadorPedido {
	IMPRESSORA,
	CATEGORIA,
	ITEM,
	LANCAMENTO;

	public static final ModoContadorPedido PADRAO = IMPRESSORA;

	private static final String NOME_LEGADO_ITEM = "CUPOM";

	public boolean numeraItemAItem() {
		return this == ITEM;
	}

	public static ModoContadorPedido daConfiguracao(String valor) {
		if (valor == null || valor.trim().isEmpty()) {
			return PADRAO;
		}

		// Trimming and upper-casing make matching case-insensitive, so " cupom " becomes CUPOM and
		// maps to ITEM.
		String nome = valor.trim().toUpperCase();

		if (NOME_LEGADO_ITEM.equals(nome)) {
			return ITEM;
		}

		try {
			return ModoContadorPedido.valueOf(nome);

		} catch (IllegalArgumentException e) {
			return PADRAO;
		}
	}
}

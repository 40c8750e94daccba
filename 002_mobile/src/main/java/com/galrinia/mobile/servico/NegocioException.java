/*
 * Unchecked business error holding only a message; VendaServico.remover raises it when removal
 * fails.
 */
package com.galrinia.mobile.servico;

public class NegocioException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public NegocioException(String msg) {
		super(msg);
	}

}

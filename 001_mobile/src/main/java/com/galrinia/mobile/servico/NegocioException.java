/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.galrinia.mobile.servico;

public class NegocioException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NegocioException(String msg){
		super(msg);
	}
}

/*
 * Runtime exception that carries an HTTP status and a short error code alongside its message. The
 * factories pair each status with a fixed code, and comVenda or comBloqueio can be chained on
 * before throwing. TratadorErros copies the message, code, sale id and block seconds into the JSON
 * error body.
 */
package com.galrinia.mobile.api.erro;

import org.springframework.http.HttpStatus;

/* Erro com jeito certo de responder. Os controllers jogam estes, e o
 * TratadorErros transforma em JSON com o status HTTP certo. */
public class ApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final HttpStatus   status;
	private final String       codigo;
	private       Long         vendaId;     /* pro app saber qual venda */
	/**
	 * Stays null unless comBloqueio sets it, like vendaId, so the error body carries null when
	 * unset.
	 */
	private       Long         segundosBloqueado;

	public ApiException(HttpStatus status, String codigo, String mensagem) {
		super(mensagem);
		this.status = status;
		this.codigo = codigo;
	}

	public static ApiException invalido(String m) {
		return new ApiException(HttpStatus.BAD_REQUEST, "INVALIDO", m);
	}

	public static ApiException naoEncontrado(String m) {
		return new ApiException(HttpStatus.NOT_FOUND, "NAO_ENCONTRADO", m);
	}

	public static ApiException conflito(String m) {
		return new ApiException(HttpStatus.CONFLICT, "CONFLITO", m);
	}

	public static ApiException semPermissao(String m) {
		return new ApiException(HttpStatus.FORBIDDEN, "SEM_PERMISSAO", m);
	}

	public static ApiException naoAutenticado(String m) {
		return new ApiException(HttpStatus.UNAUTHORIZED, "NAO_AUTENTICADO", m);
	}

	/**
	 * Both return this so they chain after a factory, e.g. ApiException.conflito(m).comVenda(7L).
	 */
	public ApiException comVenda(Long id)      { this.vendaId = id;             return this; }
	public ApiException comBloqueio(long seg)  { this.segundosBloqueado = seg;  return this; }

	public HttpStatus getStatus()           { return status; }
	public String     getCodigo()           { return codigo; }
	public Long       getVendaId()          { return vendaId; }
	public Long       getSegundosBloqueado(){ return segundosBloqueado; }
}

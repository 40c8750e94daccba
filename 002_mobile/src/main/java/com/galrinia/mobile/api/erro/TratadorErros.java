package com.galrinia.mobile.api.erro;

import com.galrinia.mobile.api.config.ConexaoDinamica;
import com.galrinia.mobile.api.dto.Comum;
import com.galrinia.mobile.servico.NegocioException;

import java.net.ConnectException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/* Ponto unico de erro da API. NegocioException, erro de requisicao,
 * queda de conexao, banco nao configurado e acesso negado viram um
 * JSON com mensagem e codigo, com o status certo.
 *
 * Codigos usados: INVALIDO, NAO_ENCONTRADO, CONFLITO, SEM_PERMISSAO,
 * NAO_AUTENTICADO, BANCO_NAO_CONFIGURADO, BANCO_INDISPONIVEL, ERRO_INTERNO. */
@RestControllerAdvice
public class TratadorErros {

	private static final Logger log = LoggerFactory.getLogger(TratadorErros.class);

	/* Erro com status certo (a maioria). */
	@ExceptionHandler(ApiException.class)
	public ResponseEntity<Comum.Erro> api(ApiException e) {
		// vendaId and segundosBloqueado are copied even when null. Only the status comes from the
		// exception.
		Comum.Erro d = new Comum.Erro(e.getMessage(), e.getCodigo());
		d.setVendaId(e.getVendaId());
		d.setSegundosBloqueado(e.getSegundosBloqueado());
		return ResponseEntity.status(e.getStatus()).body(d);
	}

	/* Erro de negocio dos servicos vira 400. */
	@ExceptionHandler(NegocioException.class)
	public ResponseEntity<Comum.Erro> negocio(NegocioException e) {
		return ResponseEntity.badRequest()
				.body(new Comum.Erro(e.getMessage(), "INVALIDO"));
	}

	/* Acesso negado pelo Spring Security -> 403. */
	@ExceptionHandler(AccessDeniedException.class)
	public ResponseEntity<Comum.Erro> acesso(AccessDeniedException e) {
		return ResponseEntity.status(HttpStatus.FORBIDDEN)
				.body(new Comum.Erro("Seu usuário não tem acesso a esta função.",
						"SEM_PERMISSAO"));
	}

	/* JSON ilegivel, campo invalido (@Valid) ou tipo errado viram 400. */
	@ExceptionHandler({
			// These three come from Spring before the controller runs. Their detail text is
			// dropped, and the app always gets the same fixed message.
			HttpMessageNotReadableException.class,
			MethodArgumentNotValidException.class,
			MethodArgumentTypeMismatchException.class
	})
	public ResponseEntity<Comum.Erro> requisicao(Exception e) {
		return ResponseEntity.badRequest()
				.body(new Comum.Erro("Requisição inválida.", "INVALIDO"));
	}

	/* Rede geral: banco nao configurado, banco fora do ar ou qualquer
	 * outro erro inesperado. */
	@ExceptionHandler(Exception.class)
	public ResponseEntity<Comum.Erro> geral(Exception e) {
		/* A excecao pode vir embrulhada, entao procura em toda a cadeia. */
		if (causa(e, ConexaoDinamica.BancoNaoConfiguradoException.class)) {
			// Spring picks the closest matching handler, so this method only gets what the
			// handlers above don't match. A missing configuration is checked first in the whole
			// cause chain.
			return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
					.body(new Comum.Erro("Banco de dados não configurado.",
							"BANCO_NAO_CONFIGURADO"));
		}
		// This comes after the configuration check, so a chain holding both a
		// BancoNaoConfiguradoException and a connection error answers BANCO_NAO_CONFIGURADO.
		if (causa(e, ConnectException.class) || conexaoSql(e)) {
			// Only these last two cases are logged. The 4xx handlers and the configuration case
			// log nothing.
			log.error("Banco fora do ar", e);
			return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
					.body(new Comum.Erro("Sem comunicação com o banco de dados. Tente de novo.",
							"BANCO_INDISPONIVEL"));
		}
		// e.getMessage() goes to the app as is. If it is null, the text reads "Erro inesperado:
		// null".
		log.error("Erro inesperado na API", e);
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body(new Comum.Erro("Erro inesperado: " + e.getMessage(),
						"ERRO_INTERNO"));
	}

	/* Olha a cadeia de causas procurando um tipo especifico. */
	private static boolean causa(Throwable e, Class<? extends Throwable> tipo) {
		// isInstance also matches subclasses of tipo.
		Throwable t = e;
		// Ends when getCause() returns null, at the root of the chain.
		while (t != null) {
			if (tipo.isInstance(t)) return true;
			t = t.getCause();
		}
		return false;
	}

	/* Procura na cadeia uma SQLException de falha de conexao. */
	private static boolean conexaoSql(Throwable e) {
		Throwable t = e;
		while (t != null) {
			// Every SQLException in the chain is checked, not only the first. One with another
			// state keeps the loop going.
			if (t instanceof SQLException) {
				String estado = ((SQLException) t).getSQLState();
				/* SQLState 08xxx = falha de conexao. */
				if (estado != null && estado.startsWith("08")) return true;
			}
			t = t.getCause();
		}
		return false;
	}
}

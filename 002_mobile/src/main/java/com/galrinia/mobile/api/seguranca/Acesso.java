package com.galrinia.mobile.api.seguranca;

import com.galrinia.mobile.api.erro.ApiException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/* Acesso facil ao usuario logado na requisicao corrente. Se nao
 * houver sessao valida, e 401. */
public final class Acesso {

	private Acesso() {}

	/* Retorna a sessao ou null. */
	public static SessaoAtiva atualOuNulo() {
		Authentication a = SecurityContextHolder.getContext().getAuthentication();
		if (a == null) return null;
		Object p = a.getPrincipal();
		// An Authentication whose principal is not a SessaoAtiva counts as no session.
		return (p instanceof SessaoAtiva) ? (SessaoAtiva) p : null;
	}

	public static SessaoAtiva atual() {
		SessaoAtiva s = atualOuNulo();
		if (s == null) {
			// 401 tells the app to ask for the code again.
			throw ApiException.naoAutenticado("Sessão expirada. Digite seu código de novo.");
		}
		return s;
	}
}

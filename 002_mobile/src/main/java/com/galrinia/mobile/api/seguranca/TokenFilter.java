package com.galrinia.mobile.api.seguranca;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/* Lê o token do header "Authorization: Bearer <token>" e, se válido,
 * põe o usuário no SecurityContext para o resto da cadeia. Token
 * ausente/inválido simplesmente segue SEM autenticação. Não responde
 * nada aqui. */
public class TokenFilter extends OncePerRequestFilter {

	private final SessaoService sessoes;

	public TokenFilter(SessaoService sessoes) { this.sessoes = sessoes; }

	/* Extrai o token do header "Authorization: Bearer <token>".
	 * Devolve null se o header falta ou não é Bearer. */
	public static String token(HttpServletRequest req) {
		String h = req.getHeader("Authorization");
		// The match is case-sensitive with exactly one space. "Bearer " alone gives an empty
		// string, which validar treats as no token.
		return (h != null && h.startsWith("Bearer ")) ? h.substring(7).trim() : null;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse resp,
	                                FilterChain chain) throws ServletException, IOException {

		// validar also renews the last access, so any request with a valid token extends the
		// session.
		SessaoAtiva sessao = sessoes.validar(token(req));

		if (sessao != null) {
			/* Cria o Authentication com principal = sessão (pra
			 * Acesso.atual() ler) e coloca no SecurityContext do
			 * thread desta requisição. */
			UsernamePasswordAuthenticationToken autenticacao =
					new UsernamePasswordAuthenticationToken(sessao, null, sessao.getAuthorities());
			SecurityContextHolder.getContext().setAuthentication(autenticacao);
		}

		// The chain always goes on. An unauthenticated request only fails later, for example with
		// 401 where a route calls Acesso.atual().
		chain.doFilter(req, resp);
	}
}

/*
 * Exposes three session endpoints under /api/auth, each delegating to LoginAplicacao or
 * SessaoService. Login takes a code from the JSON body plus the caller's remote address, the
 * session query passes Acesso.atual(), and logout ends the session named by the token read from
 * the request.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.aplicacao.LoginAplicacao;
import com.galrinia.mobile.api.dto.AuthDto;
import com.galrinia.mobile.api.seguranca.Acesso;
import com.galrinia.mobile.api.seguranca.SessaoService;
import com.galrinia.mobile.api.seguranca.TokenFilter;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sessão do app mobile: entrar, sair e consultar a sessão atual.
 */
@RestController
@RequestMapping("/api/auth")
public class AuthController {

  @Inject private LoginAplicacao login;
  @Inject private SessaoService sessoes;

  @PostMapping("/login")
  public AuthDto.Sessao entrar(@RequestBody AuthDto.LoginRequisicao req, HttpServletRequest http) {
    // getRemoteAddr gives the address of the direct peer, so behind a proxy the proxy's address is
    // what login receives.
    return login.entrar(req.getCodigo(), http.getRemoteAddr());
  }

  @GetMapping("/sessao")
  public AuthDto.Sessao sessao() {
    return login.sessaoAtual(Acesso.atual());
  }

  @PostMapping("/logout")
  public ResponseEntity<Void> sair(HttpServletRequest http) {
    // The session ended is the one named by the token on this request, not one sent in a body; the
    // reply is 204 with no body.
    sessoes.encerrar(TokenFilter.token(http));
    return ResponseEntity.noContent().build();
  }
}

package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.config.InstaladorCertificadoSistema;
import com.galrinia.mobile.api.config.RedeLocal;
import com.galrinia.mobile.api.dto.SetupDto;
import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.api.seguranca.Acesso;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Instala o certificado da CA no sistema do computador em que o servidor roda.
 */
@RestController
public class HttpsController {

  private static final Logger log = LoggerFactory.getLogger(HttpsController.class);

  @Inject
  private InstaladorCertificadoSistema instalador;

  /**
   * Só atende pedidos vindos da própria máquina do servidor; os outros aparelhos
   * recebem erro de permissão.
   */
  @PostMapping("/api/https/instalar-neste-computador")
  public SetupDto.ResultadoTeste instalar(HttpServletRequest requisicao) {
    // The check uses the connecting remote address and runs before anything is logged or
    // installed.
    if (!RedeLocal.ehEstaMaquina(requisicao.getRemoteAddr())) {
      throw ApiException.semPermissao("Este bot\u00e3o s\u00f3 funciona no computador do servidor. "
          + "Neste aparelho use Baixar certificado.");
    }
    // Logs who requested the install before attempting it, so failed attempts are also recorded.
    log.info("Instalando a CA no sistema a pedido de {}", Acesso.atual().getNome());
    InstaladorCertificadoSistema.Resultado r = instalador.instalar();
    // Install failures are reported in the response body as ok=false with a message, not as an
    // exception.
    return new SetupDto.ResultadoTeste(r.isOk(), r.getMensagem());
  }
}

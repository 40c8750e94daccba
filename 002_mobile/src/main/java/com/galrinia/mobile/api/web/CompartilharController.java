package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.aplicacao.CupomCompartilhar;
import com.galrinia.mobile.api.config.CertificadoDinamico;
import com.galrinia.mobile.api.config.RedeLocal;
import com.galrinia.mobile.api.dto.Comum;
import com.galrinia.mobile.api.erro.ApiException;

import java.util.List;

import javax.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Compartilhar o app: o servidor devolve os endereços da rede local e manda
 * para a impressora o cupom de "Abrir o app" ou de instalação do certificado.
 */
@RestController
public class CompartilharController {

  @Inject
  private CertificadoDinamico certificado;

  @Inject
  private CupomCompartilhar cupom;

  /**
   * If server.port is not set, the port is 8080.
   */
  @Value("${server.port:8080}")
  private int portaHttp;

  @Data
  @AllArgsConstructor
  public static class Enderecos {
    private List<String> ips;
    private int portaHttp;
    private Integer portaHttps;
    private boolean certificado;  // há o arquivo da CA para baixar
  }

  /** Pedido de impressão do cupom de compartilhamento. */
  @Data
  public static class Impressao {
    // "instalar" imprime o endereço de instalação; qualquer outro valor, o do app.
    private String modo;
    // Um dos IPs desta máquina.
    private String ip;
  }

  @PostMapping("/api/compartilhar/imprimir")
  public Comum.Mensagem imprimir(@RequestBody Impressao pedido) {
    // Só aceita IPs desta máquina, para o cupom não apontar para outro endereço.
    if (pedido.getIp() == null || !RedeLocal.ipv4().contains(pedido.getIp())) {
      throw ApiException.invalido(
          "Endere\u00e7o inv\u00e1lido. Recarregue a tela e tente de novo.");
    }
    String http = "http://" + pedido.getIp() + (portaHttp == 80 ? "" : ":" + portaHttp);
    // A null or unknown modo counts as the "open the app" coupon.
    boolean instalar = "instalar".equals(pedido.getModo());
    // O cupom de instalação exige o HTTPS ligado e a CA gerada.
    if (instalar && (!certificado.httpsAtivo() || !certificado.certificadoCa().isFile())) {
      throw ApiException.invalido(
          "O HTTPS est\u00e1 desligado: imprima o QR Code de Abrir o app.");
    }
    // Both coupons point at the plain HTTP address, so they can be opened before the CA is
    // installed.
    String endereco = instalar ? http + "/instalar" : http + "/";
    return new Comum.Mensagem(cupom.imprimir(endereco, instalar));
  }

  @GetMapping("/api/compartilhar")
  public Enderecos enderecos() {
    return new Enderecos(
        RedeLocal.ipv4Preferidos(),
        portaHttp,
        certificado.portaHttps(),
        certificado.certificadoCa().isFile());
  }

}

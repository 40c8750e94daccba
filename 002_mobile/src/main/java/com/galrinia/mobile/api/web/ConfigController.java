/*
 * Maps the maintenance endpoints for settings, printer tests and the print queue onto
 * ConfigAplicacao, one call per route. Reading, saving and zeroing the counters all return the
 * full Configuracao, so a client can refresh its view from any of them. Actions that only report
 * an outcome wrap ConfigAplicacao's result in Comum.Mensagem.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.aplicacao.ConfigAplicacao;
import com.galrinia.mobile.api.dto.Comum;
import com.galrinia.mobile.api.dto.ConfigDto;
import com.galrinia.mobile.api.dto.FilaDto;

import javax.inject.Inject;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Área de manutenção: configurações gerais, impressoras (com teste de conexão)
 * e fila de impressão.
 */
@RestController
public class ConfigController {

  @Inject
  private ConfigAplicacao config;

  @GetMapping("/api/config")
  public ConfigDto.Configuracao ler() {
    return config.ler();
  }

  /**
   * The request type ConfiguracaoEditavel differs from the Configuracao sent back. The response is
   * therefore the state the application layer reports after saving, not an echo of the body.
   */
  @PutMapping("/api/config")
  public ConfigDto.Configuracao salvar(@RequestBody ConfigDto.ConfiguracaoEditavel nova) {
    return config.salvar(nova);
  }

  /** Zera os contadores. */
  @PostMapping("/api/config/contadores/zerar")
  public ConfigDto.Configuracao zerar() {
    return config.zerarContadores();
  }

  /** Testa uma impressora enviada na requisição. */
  @PostMapping("/api/config/impressoras/testar")
  public Comum.Mensagem testar(@RequestBody ConfigDto.TestarImpressora req) {
    // The printer and sector to test come from the request body, passed as two separate arguments.
    return new Comum.Mensagem(config.testarImpressora(req.getImpressora(), req.getSetor()));
  }

  /** Fila de impressão. */
  @GetMapping("/api/fila")
  public FilaDto.Fila fila() {
    return config.fila();
  }

  /** Reimprime um job da fila. */
  @PostMapping("/api/fila/{id}/reimprimir")
  public Comum.Mensagem reimprimir(@PathVariable String id) {
    // Queue job ids are strings here, unlike the numeric Long ids used for delivery orders.
    return new Comum.Mensagem(config.reimprimirJob(id));
  }

  /** Descarta um job da fila. */
  @DeleteMapping("/api/fila/{id}")
  public Comum.Mensagem descartar(@PathVariable String id) {
    return new Comum.Mensagem(config.descartarJob(id));
  }

}

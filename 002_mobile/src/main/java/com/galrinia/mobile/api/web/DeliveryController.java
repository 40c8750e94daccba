/*
 * Handles delivery order endpoints under /api/delivery/pedidos, each a one-line delegation to
 * DeliveryAplicacao. Creation and cancellation also pass Acesso.atual() along with the order or
 * id. Listing, detail and reprint pass only what the request carries. Reprint and cancel wrap the
 * application's result in Comum.Mensagem.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.aplicacao.DeliveryAplicacao;
import com.galrinia.mobile.api.dto.Comum;
import com.galrinia.mobile.api.dto.DeliveryDto;
import com.galrinia.mobile.api.seguranca.Acesso;

import java.util.List;

import javax.inject.Inject;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Pedidos de delivery: lista dos em andamento, detalhe, criação, reimpressão
 * e cancelamento.
 */
@RestController
@RequestMapping("/api/delivery/pedidos")
public class DeliveryController {

  @Inject
  private DeliveryAplicacao delivery;

  @GetMapping
  public List<DeliveryDto.PedidoDelivery> emAndamento() {
    return delivery.emAndamento();
  }

  @GetMapping("/{id}")
  public DeliveryDto.PedidoDeliveryDetalhe detalhe(@PathVariable Long id) {
    return delivery.detalhe(id);
  }

  @PostMapping
  public DeliveryDto.NovoPedidoResposta criar(@RequestBody DeliveryDto.NovoPedido pedido) {
    // Acesso.atual() is read while this request is being served, so the access passed to criar
    // belongs to the caller of this request.
    return delivery.criar(pedido, Acesso.atual());
  }

  @PostMapping("/{id}/reimprimir")
  public Comum.Mensagem reimprimir(@PathVariable Long id) {
    return new Comum.Mensagem(delivery.reimprimir(id));
  }

  @PostMapping("/{id}/cancelar")
  public Comum.Mensagem cancelar(@PathVariable Long id) {
    // Cancelling is a POST to a /cancelar sub-path rather than a DELETE, and it hands the caller's
    // access to cancelar together with the id.
    return new Comum.Mensagem(delivery.cancelar(id, Acesso.atual()));
  }
}

/*
 * Actions on one sale, all under /api/vendas/{id}: detail, placing an order, reprinting an item,
 * preview, switching and merging. Each handler passes the path id on to ComandaAplicacao. Every
 * action except detail also passes the identity from Acesso.atual(). Text results are wrapped in a
 * Comum.Mensagem.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.aplicacao.ComandaAplicacao;
import com.galrinia.mobile.api.dto.Comum;
import com.galrinia.mobile.api.dto.VendaDto;
import com.galrinia.mobile.api.seguranca.Acesso;

import javax.inject.Inject;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Venda de uma mesa: detalhe, lancamento de pedido, reimpressao de item,
 * previa, troca e uniao.
 */
@RestController
@RequestMapping("/api/vendas/{id}")
public class VendaController {

    @Inject
    private ComandaAplicacao comandas;

    @GetMapping
    public VendaDto.VendaDetalhe detalhe(@PathVariable Long id) {
        return comandas.detalhe(id);
    }

    @PostMapping("/pedido")
    public VendaDto.LancarResposta lancar(@PathVariable Long id, @RequestBody VendaDto.LancarRequisicao requisicao) {
        // Only the item list is read from the body; the author of the order comes from the current
        // access.
        return comandas.lancar(id, requisicao.getItens(), Acesso.atual());
    }

    @PostMapping("/itens/{itemId}/reimprimir")
    public Comum.Mensagem reimprimir(@PathVariable Long id, @PathVariable Long itemId) {
        // The item is addressed by both the sale id and itemId, so both are passed on.
        return new Comum.Mensagem(comandas.reimprimirItem(id, itemId, Acesso.atual()));
    }

    @PostMapping("/previa")
    public Comum.Mensagem previa(@PathVariable Long id, @RequestBody VendaDto.PreviaRequisicao requisicao) {
        // The body only carries whether to charge the waiter's fee in the preview.
        return new Comum.Mensagem(comandas.previa(id, requisicao.isCobrarTaxaGarcom(), Acesso.atual()));
    }

    @PostMapping("/trocar")
    public Comum.Mensagem trocar(@PathVariable Long id, @RequestBody VendaDto.TrocarRequisicao requisicao) {
        // The target comanda comes from the body; the sale being moved is the one in the path.
        return new Comum.Mensagem(comandas.trocar(id, requisicao.getComandaId(), Acesso.atual()));
    }

    @PostMapping("/unir")
    public Comum.Mensagem unir(@PathVariable Long id, @RequestBody VendaDto.UnirRequisicao requisicao) {
        // The sale in the body is the one to merge with the sale in the path.
        return new Comum.Mensagem(comandas.unir(id, requisicao.getVendaId(), Acesso.atual()));
    }
}

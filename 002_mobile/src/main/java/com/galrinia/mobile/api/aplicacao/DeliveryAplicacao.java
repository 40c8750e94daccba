/*
 * Exposes the delivery-order use cases to the API layer: listing open orders, showing one,
 * creating, reprinting and cancelling. Every lookup by id goes through delivery(), which rejects a
 * null id, an unknown id and any sale not flagged as delivery, so detail, reprint and cancel share
 * one not-found error. Creating validates the request, has MontadorItens build the items, takes
 * the next order number from one of two Empresa counters chosen by the kitchen flag, saves the
 * sale and then the company in the same transaction, and finally prints the receipt.
 */
package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.dto.DeliveryDto;
import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.api.seguranca.SessaoAtiva;
import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.TipoPagamento;
import com.galrinia.mobile.repositorio.EmpresaRepository;
import com.galrinia.mobile.repositorio.PagamentoRepository;
import com.galrinia.mobile.repositorio.UsuarioRepository;
import com.galrinia.mobile.repositorio.VendaRepository;
import com.galrinia.mobile.servico.ContadorPedidoService;
import com.galrinia.mobile.servico.GerenciadorImpressao;
import com.galrinia.mobile.servico.VendaServico;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Caso de uso do Pedido Delivery: lista, detalha, cria, reimprime e cancela
 * pedidos. Ao criar, grava a {@link Venda} em modo Delivery, atribui o número
 * do pedido a partir do contador da empresa e imprime o cupom.
 */
@Component
public class DeliveryAplicacao {

    private static final Logger log = LoggerFactory.getLogger(DeliveryAplicacao.class);

    @Inject private VendaRepository vendaRepository;
    @Inject private VendaServico vendaServico;
    @Inject private EmpresaRepository empresaRepository;
    @Inject private PagamentoRepository pagamentoRepository;
    @Inject private UsuarioRepository usuarioRepository;
    @Inject private ContadorPedidoService contadorPedidoService;
    @Inject private GerenciadorImpressao impressora;
    @Inject private MontadorItens montadorItens;

    @Transactional(readOnly = true)
    public List<DeliveryDto.PedidoDelivery> emAndamento() {
        // Each sale returned by vendasDelivery() becomes one summary DTO, in the order the
        // repository gives them.
        return vendaRepository.vendasDelivery().stream()
                .map(Conversor::pedidoDelivery).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public DeliveryDto.PedidoDeliveryDetalhe detalhe(Long id) {
        return Conversor.pedidoDeliveryDetalhe(delivery(id));
    }

    /** Confirma o pedido: grava Venda delivery, atribui número e imprime. */
    @Transactional
    public DeliveryDto.NovoPedidoResposta criar(DeliveryDto.NovoPedido entrada, SessaoAtiva sessao) {
        // Checks run in this order (client name, note or address, payment) and the first failure
        // aborts before anything is built or saved.
        if (StringUtils.isBlank(entrada.getCliente()))
            throw ApiException.invalido("Informe o nome do cliente.");
        if (StringUtils.isBlank(entrada.getObservacao()))
            throw ApiException.invalido("Informe a observação / endereço para entrega");
        // A missing payment id short-circuits to null without a query, so an absent id and an
        // unknown id both give the same message.
        TipoPagamento pagamento = entrada.getPagamentoId() == null ? null
                : pagamentoRepository.peloId(entrada.getPagamentoId());
        if (pagamento == null) throw ApiException.invalido("Selecione o pagamento");

        Usuario operador = usuarioRepository.peloId(sessao.getUsuarioId());

        Venda venda = new Venda();
        venda.setUsuario(operador);
        venda.setDescricao(entrada.getCliente().trim());
        venda.setObservacao(entrada.getObservacao().trim());
        venda.setImprimirNoDeliveryNaCozinha(entrada.isImprimirNaCozinha());

        // MontadorItens reads venda.sequencia() for the receipt sequence, so the items are built
        // from the sale as set up so far, before the delivery mode and table number are applied.
        List<VendaProduto> itens = montadorItens.montar(venda, entrada.getItens(), operador);
        venda.vendaModeloDelivery();
        venda.setNumeroMesa("0");
        for (VendaProduto vp : itens) { vp.setUsuario(operador); venda.adicionarItem(vp); }
        venda.adicionarPagamento(pagamento);

        // 1) sincroniza o contador do caixa
        contadorPedidoService.sincronizarCaixa();

        // 2) número do pedido, conforme exibição pra cozinha ou caixa
        Empresa empresa = empresaRepository.pegarEmpresa();
        // The kitchen flag picks which counter advances, and the counter is incremented on the
        // Empresa before it is read, so the sale takes the value after the increment; the kitchen
        // and cashier counters are numbered independently.
        if (venda.getImprimirNoDeliveryNaCozinha()) {
            empresa.incrementaDeliveryCozinha();
            venda.setNumeroDelivery(empresa.getContadorDeliveryCozinha());
        } else {
            empresa.incrementaDelivery();
            venda.setNumeroDelivery(empresa.getContadorDelivery());
        }
        // The total is calculated only after all items and the payment have been added, so it
        // covers both.
        venda.calcularTotal();
        Venda gravada = vendaServico.salvar(venda);
        // Saving the company persists the advanced counter; without this the next order would be
        // given the same number again.
        empresaRepository.salvar(empresa);

        // 3) imprime cupom
        impressora.imprimirCupomDelivery(venda, false);
        log.info("Pedido Delivery confirmado: #{} (venda {}) por {}", venda.getNumeroDelivery(), gravada.getId(), sessao.getNome());
        return new DeliveryDto.NovoPedidoResposta(gravada.getId(), venda.getNumeroDelivery(),
                "Pedido confirmado, nº " + venda.getNumeroDelivery());
    }

    /** Reimprime o cupom do pedido de delivery. */
    @Transactional(readOnly = true)
    public String reimprimir(Long id) {
        Venda venda = delivery(id);
        // Reading the add-on lists and the payments loads them while the read-only transaction is
        // still open, so the printer receives them filled in.
        venda.getItens().forEach(i -> i.getVendaProdutoAdicionalList().size());
        venda.getPagamentos().size();
        impressora.imprimirCupomDelivery(venda, true);
        return "Enviado para reimpressão.";
    }

    /** Cancela o pedido de delivery. */
    @Transactional
    public String cancelar(Long id, SessaoAtiva sessao) {
        // The permission check comes before the lookup, so a user without permission gets the
        // permission error even for an id that does not exist.
        if (!sessao.isPodeCancelarDelivery())
            throw ApiException.semPermissao("Você não tem permissão para excluir pedido.");
        Venda venda = delivery(id);
        // Cancelling keeps the sale and only changes its state and appends to its note.
        venda.setEstado("CANCELADO");
        String obs = venda.getObservacao();
        String quando = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
        // With a note "Rua A, 10" the result is that note, " | ", then the cancellation text and
        // the current time as dd/MM/yyyy HH:mm; with a null note only the cancellation text and
        // time are stored.
        venda.setObservacao((obs != null ? obs + " | " : "") + "CANCELADO PELO USUARIO DO DELIVERY EM " + quando);
        vendaRepository.salvar(venda);
        log.info("Delivery {} cancelado por {}", id, sessao.getNome());
        return "Pedido cancelado com sucesso.";
    }

    private Venda delivery(Long id) {
        // A null or missing modoDeliver flag counts as not delivery, the same as FALSE.
        Venda venda = id == null ? null : vendaRepository.peloId(id);
        if (venda == null || !Boolean.TRUE.equals(venda.getModoDeliver()))
            throw ApiException.naoEncontrado("Pedido de delivery não encontrado.");
        return venda;
    }
}

/*
 * Turns the app's cart lines into VendaProduto items for a sale not yet saved, rejecting the whole
 * cart with an ApiException at the first invalid line. For each line it loads the product and each
 * requested add-on by id, then checks quantity, fractions, whether add-ons are allowed and the
 * product's add-on limit from LimiteAdicionais. It then builds the item with the responsible user,
 * the upper-cased note, the sale's current receipt sequence and a launch time. The returned list
 * keeps cart order.
 */
package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.dto.VendaDto;
import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.repositorio.ProdutoRepository;
import com.galrinia.mobile.repositorio.comanda.ProdutoAdicionaisRepository;
import com.galrinia.mobile.util.LimiteAdicionais;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Converte o carrinho do app em itens de {@link VendaProduto} validados
 * (produto existente, quantidade positiva e inteira quando não pesável,
 * adicionais permitidos e dentro do limite, observação em MAIÚSCULAS).
 */
@Component
public class MontadorItens {

    @Inject private ProdutoRepository produtoRepository;
    @Inject private ProdutoAdicionaisRepository adicionaisRepository;

    /**
     * Monta os itens da venda.
     *
     * @param venda    venda (ou modelo) ainda não gravada — define a sequência inicial do cupom
     * @param carrinho itens digitados no app
     * @param usuario  usuário responsável pelos itens
     */
    public List<VendaProduto> montar(Venda venda, List<VendaDto.ItemNovo> carrinho, Usuario usuario) {
        if (carrinho == null || carrinho.isEmpty()) throw ApiException.invalido("Não há itens para lançar.");
        // The sequence is read once, so every item of this cart gets the same receipt sequence.
        Integer sequencia = venda.sequencia();
        long lancamento = System.currentTimeMillis();
        List<VendaProduto> itens = new ArrayList<>();
        for (VendaDto.ItemNovo novo : carrinho) {
            Produto produto = novo.getProdutoId() == null ? null : produtoRepository.peloId(novo.getProdutoId());
            if (produto == null)
                throw ApiException.invalido("Produto " + novo.getProdutoId() + " não encontrado.");
            BigDecimal quantidade = novo.getQuantidade();
            if (quantidade == null || quantidade.signum() <= 0)
                throw ApiException.invalido("Quantidade inválida para " + produto.getDescricao() + ".");
            // Trailing zeros are stripped before the scale check, so 2.000 (scale 0) passes for a
            // non-weighable product while 1.5 (scale 1) fails; a null weighable flag counts as
            // non-weighable.
            if (!Boolean.TRUE.equals(produto.getProdutoPesavel())
                    && quantidade.stripTrailingZeros().scale() > 0)
                throw ApiException.invalido(produto.getDescricao() + " não aceita quantidade fracionada.");

            // Adicionais: precisam existir e respeitar o limite do produto
            List<VendaProdutoAdicional> adicionais = new ArrayList<>();
            if (novo.getAdicionais() != null) {
                for (Long id : novo.getAdicionais()) {
                    // A null id in the list is not queried and fails with the same not-found
                    // message, showing "null" as the id.
                    VendaProdutoAdicional adicional = id == null ? null : adicionaisRepository.peloId(id);
                    if (adicional == null) throw ApiException.invalido("Adicional " + id + " não encontrado.");
                    adicionais.add(adicional);
                }
            }
            // Permission is checked only when add-ons were requested, and a null
            // permitirAdicionais flag counts as not allowed.
            if (!adicionais.isEmpty() && !Boolean.TRUE.equals(produto.getPermitirAdicionais()))
                throw ApiException.invalido(produto.getDescricao() + " não aceita adicionais.");
            int maximo = LimiteAdicionais.maximo(produto);
            // A maximum of 0 or less means no limit; with a maximum of 3, four add-ons are
            // rejected and three pass.
            if (maximo > 0 && adicionais.size() > maximo)
                throw ApiException.invalido("Limite de adicionais atingido (" + maximo + ")");

            VendaProduto vp = new VendaProduto(venda, produto, quantidade, adicionais);
            vp.setUsuario(usuario);
            String observacao = novo.getObservacao();
            // A blank or whitespace-only note is ignored and leaves the item without a note.
            if (observacao != null && !observacao.trim().isEmpty())
                vp.setObservacao(observacao.trim().toUpperCase());
            vp.setSequenciaCupom(sequencia);
            // Each item gets the shared start time plus its index in milliseconds, e.g. start T
            // gives T, T+1, T+2, so sorting by launch time keeps cart order.
            vp.setDataHoraLancamento(new Date(lancamento + itens.size()));
            itens.add(vp);
        }
        return itens;
    }
}

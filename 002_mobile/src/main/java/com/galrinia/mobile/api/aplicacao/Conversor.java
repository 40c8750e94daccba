/*
 * Static helpers that turn Venda, Comanda, VendaProduto, Produto, adicional and JobImpressao
 * entities into the API's DTOs. The helpers tolerate nulls: missing money becomes ZERO, missing
 * flags become false and missing names become null or empty text. The package-private entry points
 * cover open and free tables (with numeric ordering), launched items (newest first), catalog
 * products, delivery orders and print queue jobs. numeroDaVenda is the single number rule that
 * mesaAberta and ordenarAbertas share.
 */
package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.dto.CatalogoDto;
import com.galrinia.mobile.api.dto.DeliveryDto;
import com.galrinia.mobile.api.dto.FilaDto;
import com.galrinia.mobile.api.dto.MesaDto;
import com.galrinia.mobile.api.dto.VendaDto;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.modelo.comanda.VendaPagamento;
import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.modelo.comanda.VendaProdutoVendaProdutoAdicional;
import com.galrinia.mobile.util.ArquivoUtil;
import com.galrinia.mobile.util.print.JobImpressao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converte entidades em DTOs de resposta da API.
 */
final class Conversor {

    /**
     * Private constructor, because the class holds only static helpers.
     */
    private Conversor() {
    }

    /** Converte a comanda aberta para a mesa da API. */
    static MesaDto.MesaAberta mesaAberta(Venda v) {
        // A null sum makes the overload below use totalGravado.
        return mesaAberta(v, null);
    }

    /**
     * Mesma coisa, usando o total somado pelos itens quando informado;
     * sem ele, vale o total gravado.
     */
    static MesaDto.MesaAberta mesaAberta(Venda v, BigDecimal somaItens) {
        // comandaId and garcom are null when the sale has no comanda or user, and numero may also
        // be null.
        return MesaDto.MesaAberta.builder()
                .vendaId(v.getId())
                .comandaId(v.getComanda() != null ? v.getComanda().getId() : null)
                .nome(v.getNomeDaComanda())
                .numero(numeroDaVenda(v))
                .total(somaItens != null ? somaItens : totalGravado(v))
                .garcom(v.getUsuario() != null ? v.getUsuario().getNome() : null)
                .abertaEm(v.getDataVenda())
                .build();
    }

    /**
     * Total gravado na venda: usa totalProcessado e cai para total;
     * ZERO quando os dois estão vazios.
     */
    static BigDecimal totalGravado(Venda v) {
        // Example: totalProcessado 12.50 and total 15.00 gives 12.50. A null totalProcessado gives
        // 15.00, and both null gives ZERO.
        BigDecimal total = v.getTotalProcessado() != null ? v.getTotalProcessado() : v.getTotal();
        return total != null ? total : BigDecimal.ZERO;
    }

    /**
     * Soma os itens não cancelados. Retorna null quando a lista é nula ou vazia.
     */
    static BigDecimal somaItens(List<VendaProduto> itens) {
        // Null means there are no items to sum, so mesaAberta falls back to the stored total. If
        // every item is cancelled, the result is ZERO instead, and that ZERO replaces the stored
        // total.
        if (itens == null || itens.isEmpty()) return null;
        BigDecimal soma = BigDecimal.ZERO;
        for (VendaProduto item : itens) {
            // A null cancelado flag counts as not cancelled, and items with a null total are
            // skipped.
            if (!Boolean.TRUE.equals(item.getCancelado()) && item.getTotal() != null) {
                soma = soma.add(item.getTotal());
            }
        }
        return soma;
    }

    /** Converte a mesa livre (cadastrada, mas não aberta). */
    static MesaDto.MesaLivre mesaLivre(Comanda c) {
        return new MesaDto.MesaLivre(c.getId(), c.getNumero(), c.numeroDaMesa());
    }

    /**
     * Ordena numericamente — "2" vem antes de "10". Comandas sem número vão
     * para o fim, por nome.
     */
    static List<Venda> ordenarAbertas(List<Venda> mesas) {
        // Sorting a copy leaves the caller's list in its original order.
        List<Venda> copia = new ArrayList<>(mesas);
        copia.sort((v1, v2) -> {
            Integer n1 = numeroDaVenda(v1);
            Integer n2 = numeroDaVenda(v2);

            // Only positive numbers count as numbered. 2 and 10 compare as integers, so 2 comes
            // first, unlike the text order "10" < "2".
            if (n1 != null && n1 > 0 && n2 != null && n2 > 0) {
                return n1.compareTo(n2);
            }

            // A numbered entry always sorts before one without a number, or with zero or a
            // negative number.
            if (n1 != null && n1 > 0) return -1;
            if (n2 != null && n2 > 0) return 1;

            // With neither side numbered, entries are ordered by comanda name, ignoring case.
            return v1.getNomeDaComanda().compareToIgnoreCase(v2.getNomeDaComanda());
        });
        return copia;
    }

    /** Mesma ordenação para as mesas livres. */
    static List<Comanda> ordenarLivres(List<Comanda> mesas) {
        List<Comanda> copia = new ArrayList<>(mesas);
        copia.sort((c1, c2) -> {
            Integer n1 = c1.getNumero();
            Integer n2 = c2.getNumero();

            // Same rule as ordenarAbertas, using the Comanda's own number.
            if (n1 != null && n1 > 0 && n2 != null && n2 > 0) {
                return n1.compareTo(n2);
            }

            if (n1 != null && n1 > 0) return -1;
            if (n2 != null && n2 > 0) return 1;

            // Unnumbered free tables fall back to numeroDaMesa, ignoring case.
            return c1.numeroDaMesa().compareToIgnoreCase(c2.numeroDaMesa());
        });
        return copia;
    }

    private static Integer numeroDaVenda(Venda v) {
        // When a comanda is linked, its number is used even if it is null, so numeroMesa "5" is
        // then ignored.
        if (v.getComanda() != null) return v.getComanda().getNumero();
        if (v.getNumeroMesa() == null) return null;

        try {
            // The text is trimmed before parsing: " 7 " gives 7, while "7A" gives null and sorts
            // as unnumbered.
            return Integer.parseInt(v.getNumeroMesa().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Converte o item lançado para a API (com os adicionais pelo nome). */
    static VendaDto.ItemLancado item(VendaProduto vp) {
        List<String> adicionais = new ArrayList<>();
        if (vp.getVendaProdutoAdicionalList() != null) {
            // Add-on names keep the list's order, and links with no adicional are skipped.
            for (VendaProdutoVendaProdutoAdicional a : vp.getVendaProdutoAdicionalList()) {
                if (a.getVendaProdutoAdicional() != null) {
                    adicionais.add(a.getVendaProdutoAdicional().getNome());
                }
            }
        }

        // A null observation is sent as an empty string, while garcom stays null when there is no
        // user.
        return VendaDto.ItemLancado.builder()
                .id(vp.getId())
                .descricao(vp.getDescricao())
                .quantidade(vp.getQuantidade())
                .valorUnitario(vp.getValor())
                .total(vp.getTotal())
                .observacao(vp.getObservacao() != null ? vp.getObservacao() : "")
                .numeroPedido(vp.getNumeroPedido())
                .lancadoEm(vp.getDataHoraLancamento())
                .garcom(vp.getUsuario() != null ? vp.getUsuario().getNome() : null)
                .adicionais(adicionais)
                .build();
    }

    /**
     * Itens do mais recente para o mais antigo, ordenados pelo id
     * decrescente (item sem id conta como 0).
     */
    static List<VendaDto.ItemLancado> itensRecentesPrimeiro(List<VendaProduto> itens) {
        if (itens == null) return Collections.emptyList();
        // Ids are compared as longs in descending order, with a null id as 0. Ids 3, null and 7
        // come out as 7, 3, then the null one.
        return itens.stream()
                .sorted(Comparator.comparing((VendaProduto i) -> i.getId() != null ? i.getId().longValue() : 0L).reversed())
                .map(Conversor::item)
                .collect(Collectors.toList());
    }

    /** Converte o produto do catálogo para a API. */
    static CatalogoDto.Produto produto(Produto p) {
        // Missing price becomes ZERO, null flags become false and a null add-on quantity becomes
        // 0.
        return CatalogoDto.Produto.builder()
                .id(p.getId())
                .codigo(p.getCodigo())
                .descricao(p.getDescricao())
                .preco(p.getPrecoVenda() != null ? p.getPrecoVenda() : BigDecimal.ZERO)
                .permitirAdicionais(Boolean.TRUE.equals(p.getPermitirAdicionais()))
                .limitarAdicionais(Boolean.TRUE.equals(p.getLimitarAdicionais()))
                .adicionaisGratis(p.getQuantidadeAdicionais() != null ? p.getQuantidadeAdicionais().intValue() : 0)
                .pesavel(Boolean.TRUE.equals(p.getProdutoPesavel()))
                .pizza(Boolean.TRUE.equals(p.getExibirAdicionalSaborPizza()))
                .temFoto(temFoto(p))
                .categoriaId(p.getProdutoCategoria() != null ? p.getProdutoCategoria().getId() : null)
                .build();
    }

    /**
     * Se o produto tem foto para mostrar: o caminho precisa estar preenchido
     * e o arquivo precisa existir no disco.
     */
    static boolean temFoto(Produto p) {
        String caminho = p.getEnderecoFoto();
        if (caminho == null || caminho.trim().isEmpty()) return false;
        // Both checks run on every conversion, so a product whose photo file was removed reports
        // false.
        return ArquivoUtil.arquivoExiste(caminho);
    }

    /** Converte a opção de adicional. */
    static CatalogoDto.Adicional adicional(VendaProdutoAdicional a) {
        return new CatalogoDto.Adicional(
                a.getId(),
                a.getNome(),
                a.getValor() != null ? a.getValor() : BigDecimal.ZERO,
                Boolean.TRUE.equals(a.getCobrado()));
    }

    /** Converte o pedido de delivery para a API. */
    static DeliveryDto.PedidoDelivery pedidoDelivery(Venda v) {
        // The list form has no items. pedidoDeliveryDetalhe fills the same fields and adds items,
        // newest first.
        DeliveryDto.PedidoDelivery p = new DeliveryDto.PedidoDelivery();
        preencher(p, v);
        return p;
    }

    static DeliveryDto.PedidoDeliveryDetalhe pedidoDeliveryDetalhe(Venda v) {
        DeliveryDto.PedidoDeliveryDetalhe p = new DeliveryDto.PedidoDeliveryDetalhe();
        preencher(p, v);
        p.setItens(itensRecentesPrimeiro(v.getItens()));
        return p;
    }

    private static void preencher(DeliveryDto.PedidoDelivery p, Venda v) {
        p.setId(v.getId());
        p.setNumero(v.getNumeroDelivery());
        p.setCliente(v.getDescricao());
        p.setObservacao(v.getObservacao());
        // Unlike totalGravado, there is no ZERO fallback here, so the total is null when both
        // values are null.
        p.setTotal(v.getTotalProcessado() != null ? v.getTotalProcessado() : v.getTotal());
        p.setGarcom(v.getUsuario() != null ? v.getUsuario().getNome() : null);
        p.setCriadoEm(v.getDataVenda());
        p.setCozinha(Boolean.TRUE.equals(v.getImprimirNoDeliveryNaCozinha()));

        List<VendaPagamento> pagamentos = v.getPagamentos();
        // Only the first payment's type is named. Later payments are not reflected.
        if (pagamentos != null && !pagamentos.isEmpty() && pagamentos.get(0).getTipoPagamento() != null) {
            p.setPagamento(pagamentos.get(0).getTipoPagamento().getNome());
        }
    }

    /**
     * proximaTentativaEm is sent only for PENDENTE jobs with a positive timestamp, turned into a
     * Date from epoch milliseconds. Every other job gets null.
     */
    static FilaDto.Job job(JobImpressao j) {
        return FilaDto.Job.builder()
                .id(j.getId())
                .descricao(j.getDescricao())
                .impressora(j.getImpressora())
                .status(j.getStatus())
                .tentativas(j.getTentativas())
                .criadoEm(j.getCriadoEm())
                .ultimoErro(j.getUltimoErro())
                .proximaTentativaEm(
                        JobImpressao.PENDENTE.equals(j.getStatus()) && j.getProximaTentativaEm() > 0L
                                ? new Date(j.getProximaTentativaEm())
                                : null)
                .build();
    }
}

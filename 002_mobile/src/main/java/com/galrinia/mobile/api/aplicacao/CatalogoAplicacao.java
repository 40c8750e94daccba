package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.dto.CatalogoDto;
import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.repositorio.InformacaoPedidoRepository;
import com.galrinia.mobile.repositorio.PagamentoRepository;
import com.galrinia.mobile.repositorio.ProdutoCategoriaRepository;
import com.galrinia.mobile.repositorio.ProdutoRepository;
import com.galrinia.mobile.repositorio.comanda.ProdutoAdicionaisRepository;
import com.galrinia.mobile.util.BuscaProdutoUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Leituras do catálogo para o app: categorias (só as que têm produto
 * visível), produtos (com filtro de busca) e adicionais de um produto.
 */
@Component
public class CatalogoAplicacao {

    /**
     * Modos de adição que complementam as observações, por exemplo
     * "SEM CEBOLA".
     */
    static final List<String> PREFIXOS = Arrays.asList("SEM", "COM", "POUCO", "MUITO", "BEM", "EXTRA");

    @Inject private ProdutoCategoriaRepository categoriaRepository;

    @Inject private ProdutoRepository produtoRepository;

    @Inject private ProdutoAdicionaisRepository adicionais;

    @Inject private InformacaoPedidoRepository informacaoPedidoRepository;

    @Inject private PagamentoRepository pagamentoRepository;

    @Inject private EntityManager manager;

    /**
     * Só categorias com ao menos um produto no app (e ativo) aparecem. A
     * checagem é feita numa única consulta, evitando N+1.
     */
    @Transactional(readOnly = true)
    public List<CatalogoDto.Categoria> categorias() {
        // Products without a category are excluded in the query, so they never keep a category
        // visible. The set makes each contains check constant-time.
        Set<Long> comProdutos = new HashSet<>(manager.createQuery(
                "select distinct p.produtoCategoria.id from Produto p "
                + "where p.exibirNoMobile = true and p.ativo = true and p.produtoCategoria is not null",
            Long.class).getResultList());
        // Order follows listarTodas. Categories missing from the set are dropped, not returned
        // empty.
        return categoriaRepository.listarTodas().stream()
            .filter(c -> comProdutos.contains(c.getId()))
            .map(c -> new CatalogoDto.Categoria(c.getId(), c.getDescricao()))
            .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<CatalogoDto.Produto> produtos(final Long categoriaId, final String termo, final String contexto) {
        // Any other context, including null, uses the salão ranking.
        boolean delivery = "DELIVERY".equalsIgnoreCase(contexto);
        // Sem categoria e sem busca: os mais vendidos (do delivery ou do salão).
        // Com busca: todos os ativos, filtrados pelo termo.
        final boolean temBusca = StringUtils.isNotBlank(termo);
        List<Produto> base;
        // A category takes precedence over the search, and the term then only narrows that
        // category's products, never the whole catalog.
        if (categoriaId != null) {
            base = produtoRepository.produtosPorCategoria(categoriaId);
        } else if (!temBusca) {
            // Capped at the five best sellers.
            base = delivery ? produtoRepository.topNVendas(5)
                    : produtoRepository.topNVendasSalao(5);
        } else {
            base = produtoRepository.todosAtivos();
        }
        return BuscaProdutoUtil.filtrar(base, termo).stream()
            .map(Conversor::produto).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<CatalogoDto.Adicional> adicionais(final Long produtoId, final String termo) {
        final Produto produto = produto(produtoId);
        // A null term becomes "", and surrounding spaces are trimmed before the lookup.
        final String nome = termo == null ? "" : termo.trim();
        // A null flag counts as not pizza.
        final boolean ehPizza = Boolean.TRUE.equals(produto.getExibirAdicionalSaborPizza());
        // Com grupo de adicionais, busca no grupo; sem grupo, busca sabores de
        // pizza ou adicionais pelo nome.
        List<VendaProdutoAdicional> lista = Optional.ofNullable(produto.getProdutoAdicionalGrupo())
            .map(grupo -> adicionais.porNomeAndSaborPizzaAndGrupo(nome, ehPizza, grupo))
            .orElseGet(() -> ehPizza ? adicionais.porNomeAndSaborPizza(nome, true)
                                     : adicionais.porNome(nome));
        return lista.stream().map(Conversor::adicional).collect(Collectors.toList());
    }

    /**
     * A foto no disco (ou {@code null} se não tem).
     */
    @Transactional(readOnly = true)
    public File foto(final Long produtoId) {
        final Produto produto = produtoRepository.peloId(produtoId);
        // Null when the product doesn't exist or has no photo. The path is taken as stored in
        // getEnderecoFoto.
        return produto != null && Conversor.temFoto(produto)
                ? new File(produto.getEnderecoFoto())
                : null;
    }

    /**
     * Catálogos do pedido: modos de adição e observações salvas.
     */
    @Transactional(readOnly = true)
    public CatalogoDto.Observacoes observacoes() {
        final List<CatalogoDto.Informacao> informacoes = informacaoPedidoRepository.listarTodas().stream()
            .map(i -> new CatalogoDto.Informacao(i.getId(), i.getDescricao()))
            .collect(Collectors.toList());
        // PREFIXOS comes from Arrays.asList, a fixed-size list shared by every response, so add or
        // remove on it throws.
        return new CatalogoDto.Observacoes(PREFIXOS, informacoes);
    }

    /**
     * Lista completa de formas de pagamento cadastradas (id + nome).
     */
    @Transactional(readOnly = true)
    public List<CatalogoDto.Pagamento> pagamentos() {
        return pagamentoRepository.findAll().stream()
            .map(p -> new CatalogoDto.Pagamento(p.getId(), p.getNome()))
            .collect(Collectors.toList());
    }

    private Produto produto(final Long id) {
        // A null id fails as not found without querying the repository.
        final Produto produto = id == null ? null : produtoRepository.peloId(id);
        if (produto == null) {
            throw ApiException.naoEncontrado("Produto não encontrado.");
        }
        return produto;
    }

}

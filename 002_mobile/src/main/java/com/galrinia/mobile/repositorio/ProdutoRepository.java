package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Produto;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camada de persistência da entidade Produto.
 *
 * O EntityManager é resolvido via CDI: {@code @Inject EntityManager manager}.
 */
public class ProdutoRepository implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(ProdutoRepository.class);

    private static final long serialVersionUID = 1L;

    @Inject private EntityManager manager;

    public Produto peloId(Long id) {
        return manager.find(Produto.class, id);
    }

    public Produto produtoPorDescricao(String descricao) {
        try {
            return manager.createQuery(
                    "from Produto where lower(descricao) like :descricao and exibirNoMobile=true",
                    Produto.class
            ).setParameter("descricao", "%" + descricao.toLowerCase() + "%")
             .setMaxResults(1)
             .getSingleResult();
        } catch (NoResultException e) {
            log.debug("Produto não encontrado por descrição: {}", descricao);
            return null;
        }
    }

    /**
     * Busca produtos exibidos no mobile cuja descrição contém o termo
     * (case-insensitive), limitado a 10.
     */
    public List<Produto> produtosPorDescricao(String descricao) {
        return manager.createQuery(
                "from Produto where upper(descricao) like :descricao and exibirNoMobile=true order by descricao",
                Produto.class
        ).setParameter("descricao", "%" + descricao.toUpperCase() + "%")
         .setMaxResults(10)
         .getResultList();
    }

    /**
     * Busca produtos ativos e exibidos no mobile por descrição (contém, sem
     * diferenciar maiúsculas), por código exato ou, se o valor for numérico,
     * pelo id. Limitado a 25 linhas.
     */
    public List<Produto> produtosPorDescricaoOuCodigo(String valor) {
        // Valor numérico também é buscado pelo id; 0 desliga essa busca.
        Long id = 0L;
        boolean isNumeric = valor != null && valor.matches("\\d+");
        if (isNumeric) {
            try { id = Long.parseLong(valor); } catch (NumberFormatException ignore) {}
        }
        String jpql = "select p from Produto p where p.exibirNoMobile=true AND p.ativo=true "
            + "AND (upper(p.descricao) like :descricao OR upper(p.codigo) like :codigo "
            + (id > 0 ? " OR p.id = :id " : "")
            + ") order by p.descricao";
        TypedQuery<Produto> query = manager.createQuery(jpql, Produto.class)
            .setParameter("descricao", "%" + valor.toUpperCase() + "%")
            .setParameter("codigo", valor.toUpperCase());
        if (id > 0) query.setParameter("id", id);
        return query.setMaxResults(25).getResultList();
    }

    /**
     * Top N produtos por quantidade de lançamentos do dia em vendas que não
     * são delivery.
     */
    public List<Produto> topNVendasSalao(int limite) {
        return manager.createNativeQuery(
                "SELECT p.* FROM produto p JOIN ("
              + "  SELECT vp.idproduto, COUNT(*) AS cnt "
              + "  FROM venda_produto vp "
              + "  JOIN venda v ON v.id = vp.idvenda "
              + "  WHERE (v.modo_deliver IS NULL OR v.modo_deliver = false) "
              + "  AND CAST(v.dt_venda AS DATE) = CURRENT_DATE "
              + "  GROUP BY vp.idproduto "
              + "  ORDER BY cnt DESC "
              + "  LIMIT " + limite
              + ") ranked ON ranked.idproduto = p.id"
              + " ORDER BY ranked.cnt DESC",
                Produto.class
        ).getResultList();
    }

    public List<Produto> topNVendas(int limite) {
        return manager.createNativeQuery(
                "SELECT * FROM produto WHERE id IN (SELECT DISTINCT idproduto FROM venda_produto WHERE id >= ((SELECT MAX(id) FROM venda_produto)-50)) ORDER BY descricao",
                Produto.class
        ).setMaxResults(limite)
         .getResultList();
    }

    /** Atalho para {@link #topNVendas(int)} com limite 10. */
    public List<Produto> top10Vendas() {
        return topNVendas(10);
    }

    public List<Produto> top10VendasByMesa(String numeroMesa) {
        return manager.createNativeQuery(
                "SELECT * FROM produto WHERE id IN (SELECT DISTINCT idproduto FROM venda_produto INNER JOIN venda ON venda.id=venda_produto.idvenda WHERE venda_produto.id >= ((SELECT MAX(id) FROM venda_produto)-50) AND venda.mesa = :mesa) ORDER BY descricao LIMIT 10",
                Produto.class
        ).setParameter("mesa", numeroMesa)
         .getResultList();
    }

    /**
     * Produtos de uma categoria específica, já filtrados por exibirNoMobile + ativo.
     *
     * @param idCategoria id da ProdutoCategoria
     * @return produtos ordenados por descrição
     */
    public List<Produto> produtosPorCategoria(Long idCategoria) {
        return manager.createQuery(
                "from Produto where produtoCategoria.id = :idCategoria and exibirNoMobile=true and ativo=true order by descricao",
                Produto.class
        ).setParameter("idCategoria", idCategoria)
         .getResultList();
    }

    /**
     * TODOS os produtos ativos (exibirNoMobile=true AND ativo=true),
     * ordenados por descrição.
     */
    public List<Produto> todosAtivos() {
        return manager.createQuery(
                "from Produto where exibirNoMobile=true and ativo=true order by descricao",
                Produto.class
        ).getResultList();
    }
}

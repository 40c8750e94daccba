package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.ProdutoCategoria;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;

/**
 * Camada de persistência da entidade ProdutoCategoria.
 *
 * O EntityManager é resolvido via CDI: {@code @Inject EntityManager manager}.
 */
public class ProdutoCategoriaRepository implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject private EntityManager manager;

    /**
     * Retorna todas as categorias cadastradas, ordenadas por descrição.
     */
    public List<ProdutoCategoria> listarTodas() {
        return manager.createQuery(
                "from ProdutoCategoria order by descricao",
                ProdutoCategoria.class
        ).getResultList();
    }

    /** Busca categoria por ID — retorna null se não encontrada. */
    public ProdutoCategoria porId(Long id) {
        return manager.find(ProdutoCategoria.class, id);
    }
}

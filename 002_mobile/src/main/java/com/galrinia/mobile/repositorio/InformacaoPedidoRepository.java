/*
 * Reads InformacaoPedido rows through a CDI-injected EntityManager, returning every row sorted by
 * descricao.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.InformacaoPedido;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camada de persistência da entidade InformacaoPedido.
 */
public class InformacaoPedidoRepository implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(InformacaoPedidoRepository.class);

    private static final long serialVersionUID = 1L;

    @Inject private EntityManager manager;

    /**
     * Retorna todas as informações personalizadas, ordenadas por descrição.
     */
    public List<InformacaoPedido> listarTodas() {
        // An empty table yields an empty list, not an exception, because getResultList does not
        // throw NoResultException.
        return manager.createQuery(
                "from InformacaoPedido order by descricao",
                InformacaoPedido.class
        ).getResultList();
    }
}

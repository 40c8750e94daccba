/*
 * Looks up TipoPagamento records through a CDI-injected EntityManager by id, by a case-insensitive
 * fragment of the name, or all at once. Both list queries are ordered by ordemExibir.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.comanda.TipoPagamento;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camada de persistência da entidade TipoPagamento.
 */
public class PagamentoRepository implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(PagamentoRepository.class);

    private static final long serialVersionUID = 1L;

    @Inject private EntityManager manager;

    public TipoPagamento peloId(Long id) {
        log.debug("Buscando TipoPagamento ID: {}", id);
        // find returns null when no row has this id.
        return manager.find(TipoPagamento.class, id);
    }

    public List<TipoPagamento> porNome(String nome) {
        try {
            // The lowered name is wrapped in %, so it matches anywhere in the stored name:
            // "cartao" becomes "%cartao%" and matches "Cartao Debito" lowered. A null nome fails
            // at toLowerCase before any query runs.
            return manager.createQuery(
                    "from TipoPagamento where lower(nome) like :nomeFiltro order by ordemExibir asc",
                    TipoPagamento.class
            ).setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
             .getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /** Retorna todos os tipos de pagamento ordenados por ordemExibir. */
    public List<TipoPagamento> findAll() {
        try {
            // Ordering by ordemExibir ascending returns the types in their configured display
            // sequence, lowest value first.
            return manager.createQuery(
                    "from TipoPagamento order by ordemExibir asc",
                    TipoPagamento.class
            ).getResultList();
        } catch (NoResultException e) {
            log.warn("Nenhum tipo de pagamento encontrado");
            return Collections.emptyList();
        }
    }
}

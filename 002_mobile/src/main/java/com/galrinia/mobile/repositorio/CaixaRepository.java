package com.galrinia.mobile.repositorio;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camada de persistencia da entidade Caixa.
 *
 * Query nativa para descobrir o caixa aberto (status = true).
 */
public class CaixaRepository implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(CaixaRepository.class);

    private static final long serialVersionUID = 1L;

    /** Valor sentinela devolvido quando nao ha caixa aberto. */
    public static final Long SEM_CAIXA_ABERTO = 0L;

    @Inject private EntityManager manager;

    /**
     * Retorna o id do caixa aberto mais recente (status = true).
     *
     * Usa ORDER BY dt_abertura DESC, id DESC pra que o resultado seja
     * deterministico caso haja mais de um caixa com status=true. Se nao
     * houver nenhum caixa aberto, devolve {@link #SEM_CAIXA_ABERTO}.
     * Em caso de falha na consulta, devolve null.
     */
    public Long idCaixaAbertoMaisRecente() {
        try {
            List<?> resultado = manager.createNativeQuery(
                    "SELECT id FROM caixa WHERE status = TRUE "
                  + "ORDER BY dt_abertura DESC, id DESC LIMIT 1")
                    .getResultList();
            if (resultado.isEmpty() || resultado.get(0) == null) {
                return SEM_CAIXA_ABERTO;
            }
            return ((Number) resultado.get(0)).longValue();
        } catch (Exception e) {
            // Falha de banco nao deve quebrar o chamador: log e devolve
            // null ("estado do caixa desconhecido").
            log.warn("Nao foi possivel consultar o caixa aberto — numeracao segue sem zerar", e);
            return null;
        }
    }
}

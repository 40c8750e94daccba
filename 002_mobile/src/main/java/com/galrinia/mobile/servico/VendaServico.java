package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço de persistência de vendas via JPA.
 */
public class VendaServico implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(VendaServico.class);
    private static final long serialVersionUID = 1L;

    @Inject
    private EntityManager manager; 
        
    /**
     * Salva ou atualiza uma venda no banco de dados.
     *
     * @param venda Venda a ser persistida.
     * @return Venda gerenciada (Managed Entity).
     * @throws NegocioException
     */
    @Transactional
    public Venda salvar(Venda venda) throws NegocioException {
        // Keep using the returned managed instance; the argument passed in is not attached.
        Venda v = manager.merge(venda);
        log.debug("Venda salva/atualizada: {}", v.getId());
        return v;
    }

    /**
     * Remove uma venda, se ela existir.
     *
     * @throws NegocioException Se a remoção falhar, por exemplo por vínculos com outros objetos.
     */
    @Transactional
    public void remover(Venda venda) throws NegocioException {
        try {
            // Looks the sale up by id so a detached instance can be removed. An unknown id does
            // nothing.
            Venda vendaTemp = manager.find(Venda.class, venda.getId());
            if (vendaTemp != null) {
                manager.remove(vendaTemp);
                // Flushing inside the try makes constraint violations surface here as
                // PersistenceException, not at commit.
                manager.flush();
                log.info("Venda removida com sucesso: {}", venda.getId());
            }
        } catch (PersistenceException e) {
            log.error("Erro ao remover venda ID: " + venda.getId(), e);
            // The original cause goes only to the log; it is not chained into this exception.
            throw new NegocioException("O objeto não pode ser removido, verifique se ele não está vinculado a outros objetos!");
        }
    }
}

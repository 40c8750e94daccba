/*
 * Finds Usuario entities through a CDI-injected EntityManager by id, by name compared without
 * case, or by senha. The two query lookups return null when no row matches.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Usuario;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camada de persistência da entidade Usuario.
 */
public class UsuarioRepository implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(UsuarioRepository.class);

    private static final long serialVersionUID = 1L;

    @Inject private EntityManager manager;

    public Usuario peloId(Long id) {
        log.debug("Procurando usuário por ID: {}", id);
        // find returns null when no row has this id.
        return manager.find(Usuario.class, id);
    }

    public Usuario porNomeUsuario(String nome) {
        try {
            // Both sides are lowered, so "caixa1" matches a stored "CAIXA1". If two users share a
            // name ignoring case, getSingleResult throws NonUniqueResultException, which is not
            // caught here.
            return manager.createQuery(
                    "from Usuario where lower(nome) = :nomeFiltro",
                    Usuario.class
            ).setParameter("nomeFiltro", nome.toLowerCase())
             .getSingleResult();
        } catch (NoResultException e) {
            log.warn("Usuário não encontrado: {}", nome);
            return null;
        }
    }

    public Usuario porSenha(String senha) {
        try {
            // setMaxResults(1) keeps getSingleResult from failing when several users share the
            // same senha. The query has no ordering, so which of them comes back is not fixed.
            return manager.createQuery(
                    "from Usuario where senha = :senha",
                    Usuario.class
            ).setParameter("senha", senha)
             .setMaxResults(1)
             .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
}

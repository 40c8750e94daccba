/*
 * Reads and saves Empresa records. pegarEmpresa fetches the row with id 1; when that row is absent
 * it prints to standard error and returns null.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Empresas implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(Empresas.class);
	@Inject
	private EntityManager manager;

	public Empresa peloId(Long id) {
		log.info("Buscando Empresa com id[" + id + "]");
		return this.manager.find(Empresa.class, id);
	}

	public Empresa pegarEmpresa() {
		Empresa contador = null;
		try {
			contador = this.manager
					.createQuery(
							"from Empresa where  id=1",
							Empresa.class)
					.setMaxResults(1)
					.getSingleResult();
		} catch (NoResultException e) {
			System.err.println("Não existem contadores");
		}
		return contador;
	}
	
	@Transactional
	public void salvar(Empresa vp) {
		// The managed copy from merge is dropped here; use salvarRetornando when the caller needs
		// the saved instance with the state set during merge.
		this.manager.merge(vp);
	}

	@Transactional
	public Empresa salvarRetornando(Empresa vp) {
		return this.manager.merge(vp);
	}
	
	
}

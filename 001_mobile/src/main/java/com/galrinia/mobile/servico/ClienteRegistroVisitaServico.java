/*
 * Saves a visit record through the injected EntityManager; salvar carries the Transactional
 * binding and uses merge, which inserts or updates by the entity's id.
 */
package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.ClienteRegistroVisita;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;

public class ClienteRegistroVisitaServico implements Serializable{

	private static final long serialVersionUID = -1164397400777384156L;

	@Inject
	private EntityManager manager;
	
	@Transactional
	public void salvar(ClienteRegistroVisita cliente) throws NegocioException {
		this.manager.merge(cliente);
	}

}

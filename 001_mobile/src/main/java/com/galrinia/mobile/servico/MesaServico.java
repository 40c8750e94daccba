/*
 * Persists Mesa objects with merge inside a Transactional call, inserting new tables or updating
 * existing ones by their id.
 */
package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;

public class MesaServico implements Serializable {
	private static final long serialVersionUID = 1L;	
	
	@Inject
	private EntityManager manager;
	
	@Transactional
	public void salvar(Mesa objeto) throws NegocioException {

		this.manager.merge(objeto);		
	}
	
}

package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;

public class MesaServico implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	@Inject
	private EntityManager manager; 
		
	/**
	 * Metodo que salva um objeto da classe Comanda
	 * 
	 * @param objeto comanda a ser salva
	 * @return comanda gerenciada
	 * @throws NegocioException
	 */
    @Transactional
	public Comanda salvar(Comanda objeto) throws NegocioException {
		// merge returns a managed copy; the argument stays detached, so callers must use the
		// returned object.
		return manager.merge(objeto);
	}
    
}

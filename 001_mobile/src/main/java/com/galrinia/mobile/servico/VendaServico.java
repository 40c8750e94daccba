/*
 * Saves and deletes Venda entities via an injected EntityManager under the Transactional binding,
 * converting removal failures into NegocioException.
 */
package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class VendaServico implements Serializable{
	
	@Inject
	private EntityManager manager;

	@Transactional
	public void salvar(Venda venda) throws NegocioException
	{
		this.manager.merge(venda);
	}
	
	@Transactional
	public void remover(Venda venda) throws NegocioException
	{
		try
		{
			// find rejects a null id with IllegalArgumentException, which the catch below also
			// turns into a NegocioException.
			Venda vendaTemp = this.manager.find(Venda.class, venda.getId());
			this.manager.remove(vendaTemp);
			// Forces the delete to run now so constraint errors are caught here.
			this.manager.flush();

		}
		catch(PersistenceException | IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new NegocioException(e.getMessage() + "\nO objeto não pode ser removido, verifique se ele não está vinculado a outros objetos!");
		}
	}	

}

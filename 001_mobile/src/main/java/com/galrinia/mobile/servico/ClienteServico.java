/*
 * Saves and deletes Cliente entities through an injected EntityManager under the Transactional
 * binding; persistence errors during deletion reach callers as NegocioException.
 */
package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.Cliente;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public class ClienteServico implements Serializable{
	
	@Inject
	private EntityManager manager;

	@Transactional
	public void salvar(Cliente cliente) throws NegocioException
	{
		this.manager.merge(cliente);
	}
	
	@Transactional
	public void remover(Cliente cliente) throws NegocioException
	{
		try
		{
			Cliente clienteTemp = this.manager.find(Cliente.class, cliente.getId());
			this.manager.remove(clienteTemp);
			// Flushing here runs the DELETE inside the try, so a foreign-key failure is caught and
			// rewrapped here instead of surfacing later at commit.
			this.manager.flush();

		}
		catch(PersistenceException e)
		{
			e.printStackTrace();
			throw new NegocioException(e.getMessage() + "\nO objeto não pode ser removido, verifique se ele não está vinculado a outros objetos!");
		}
	}	
}

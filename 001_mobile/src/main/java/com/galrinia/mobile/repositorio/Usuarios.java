/*
 * Looks up Usuario records by id or by name. porNomeUsuario compares the lowercased stored name
 * with the lowercased input for an exact match.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Usuarios implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log=LogFactory.getLog(Usuarios.class);
	@Inject	private  EntityManager manager;
	
	
	public Usuario peloId(Long id){
		log.info("Buscando usuario com id["+id+"]");
		return this.manager.find(Usuario.class, id);
	}
	
	
	public Usuario porNomeUsuario(String nome){
		Usuario usuario = null;
		try{
			
			// No match shows an error dialog and returns null; more than one match throws
			// NonUniqueResultException, which is not caught. nome must be non-null.
			usuario = this.manager
				.createQuery("from Usuario where lower(nome) = :nomeFiltro", Usuario.class)
				.setParameter("nomeFiltro", nome.toLowerCase()).getSingleResult();
		}catch(NoResultException e){
			FacesUtils.addErrorDialog("Não foi encontrado nenhum usuário com os dados informado");
		}
		return usuario;
		
	}
}

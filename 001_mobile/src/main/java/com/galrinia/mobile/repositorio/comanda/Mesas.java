/*
 * Looks up tables (Mesa) through an injected EntityManager by id, by exact number, or by a
 * case-insensitive contains match on descricao. The lookups can narrow the results to tables with
 * ativa=false or ativa=true. Only mesaPorNumero reports a miss through a FacesUtils dialog; the
 * list methods return empty lists.
 */
package com.galrinia.mobile.repositorio.comanda;

import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Mesas implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(Mesas.class);
	
	@Inject
	private EntityManager manager;
	
	public Mesa peloId(Long id) {
		log.info("Buscando Mesa com id["+id+"]");
		// find returns null when no table has this id.
		return manager.find(Mesa.class, id);
	}
	
	/**
	 * Exact match, so "1" does not find "10" or "21"; no match shows a dialog and returns null.
	 */
	public  Mesa mesaPorNumero(String numero) {
		Mesa mesa = null;
		try {
			mesa = manager.createQuery("from Mesa where "+
													" lower(numero) = :numeroFiltro", Mesa.class)
													.setParameter("numeroFiltro", numero.toLowerCase())
													.getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhum usuário com os dados informado");
		} 
		return mesa;
	}
	
	public List<Mesa> mesasPorNumero(String descricao) {
		// Matches on descricao, not on numero, ignoring case. For example, "a" matches "Mesa 1".
		// Results are ordered by numero.
		return manager.createQuery("from Mesa where upper(descricao) like :descricao order by numero", Mesa.class)
				      .setParameter("descricao", "%" + descricao.toUpperCase() + "%")
				      .getResultList();
	}
	
	public List<Mesa> mesasPorNumeroLivre(String descricao) {
		// Returns the same match as mesasPorNumero, limited to tables with ativa=false.
		return manager.createQuery("from Mesa where upper(descricao) like :descricao AND ativa=false order by numero", Mesa.class)
				      .setParameter("descricao", "%" + descricao.toUpperCase() + "%")
				      .getResultList();
	}
	
	public List<Mesa> mesasPorNumeroOcupada(String descricao) {
		// Returns the same match as mesasPorNumero, limited to tables with ativa=true.
		return manager.createQuery("from Mesa where upper(descricao) like :descricao AND ativa=true order by numero", Mesa.class)
				      .setParameter("descricao", "%" + descricao.toUpperCase() + "%")
				      .getResultList();
	}
	
	public List<Mesa> mesasLivres() {
		return manager.createQuery("from Mesa where ativa=false order by numero", Mesa.class).getResultList();
	}
	
	public List<Mesa> mesasOcupadas() {
		return manager.createQuery("from Mesa where ativa=true order by numero", Mesa.class).getResultList();
	}
}

/*
 * Looks up Comanda entities through an injected JPA EntityManager, with one instance per request.
 * Lookups go by id, by exact numero, or by a substring of descricao, and lists can be narrowed to
 * free (ativa=false) or occupied (ativa=true) entries. Every list is ordered by numero. Only the
 * exact-numero lookup reports a miss to the user, through a dialog.
 */
package com.galrinia.mobile.repositorio.comanda;

import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@RequestScoped
public class ComandaRepository implements Serializable{
	
	private static final Logger log = LoggerFactory.getLogger(ComandaRepository.class);
	private static final long serialVersionUID = 1L;

	@Inject
    private EntityManager manager;
	
	public Comanda peloId(Long id){  
		log.debug("Buscando Mesa com id[{}]",id);
        // find returns null rather than throwing when no row has this id.
        return manager.find(Comanda.class, id);
    }
	
	
	/**
	 * Exact, case-insensitive match: "12" does not find "112". When nothing matches it opens an
	 * error dialog and returns null. numero must not be null.
	 */
	public Comanda mesaPorNumero(String numero){
		try {
			// getSingleResult throws NonUniqueResultException if two comandas share a numero
			// ignoring case, and only the no-result case is caught here.
			return manager.createQuery("from Comanda where lower(numero) = :numeroFiltro", Comanda.class)
			.setParameter("numeroFiltro", numero.toLowerCase())
			.getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma comanda com os dados informado");
			return null;
		}
    }
	
	/**
	 * Despite the name, this matches descricao, not numero. The term is upper-cased and wrapped in
	 * %, so "mesa" finds "MESA 12". A null descricao throws before any query runs.
	 */
	public List<Comanda> mesasPorNumero(String descricao){ 
		return manager.createQuery("from Comanda where upper(descricao) like :descricao order by numero", Comanda.class)
		.setParameter("descricao", "%"+descricao.toUpperCase()+"%")
		.getResultList();
	}
	
	/**
	 * Uses the same substring match as mesasPorNumero, limited to comandas whose ativa flag is
	 * false.
	 */
	public List<Comanda> mesasPorNumeroLivre(String descricao){ 
		return manager.createQuery("from Comanda where upper(descricao) like :descricao AND ativa=false order by numero", Comanda.class)
		.setParameter("descricao", "%"+descricao.toUpperCase()+"%")
		.getResultList();
	}
	
	/**
	 * Uses the same substring match as mesasPorNumero, limited to comandas whose ativa flag is
	 * true.
	 */
	public List<Comanda> mesasPorNumeroOcupada(String descricao){ 
		return manager.createQuery("from Comanda where upper(descricao) like :descricao AND ativa=true order by numero", Comanda.class)
		.setParameter("descricao", "%"+descricao.toUpperCase()+"%")
		.getResultList();
	}
	
	 public List<Comanda> mesasLivres(){
	     return manager.createQuery("from Comanda where ativa=false order by numero", Comanda.class).getResultList();
	 }
	    
	    public List<Comanda> mesasOcupadas(){
	        return manager.createQuery("from Comanda where ativa=true order by numero", Comanda.class).getResultList();
	    }
}

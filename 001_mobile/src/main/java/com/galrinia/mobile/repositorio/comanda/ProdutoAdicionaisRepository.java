/*
 * Queries VendaProdutoAdicional entities through an injected EntityManager by id, by name
 * fragment, and by the saborPizza flag and group. Name searches lower-case the term and wrap it in
 * %, so "cal" matches "Calabresa" anywhere in nome regardless of case. Every list query orders
 * results by nome descending. porNome falls back to buscarTodos when the term is blank, and
 * buscarTodos turns any query exception into an empty list.
 */
package com.galrinia.mobile.repositorio.comanda;

import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicionalGrupo;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProdutoAdicionaisRepository implements Serializable {
	
	private static final Logger log = LoggerFactory.getLogger(ProdutoAdicionaisRepository.class);
	private static final long serialVersionUID = 1L;

	@Inject
	private EntityManager manager;
	
public VendaProdutoAdicional peloId(Long id){  
		
		log.debug("Buscando VendaProdutoAdicional com id[{}]",id);
		
        // Returns null when no row has this id.
        return manager.find(VendaProdutoAdicional.class, id);
        
    }
	
	public List<VendaProdutoAdicional> porNome(String nome){ 
		
		 // A null, empty or whitespace-only name counts as no filter, so the full list from
		 // buscarTodos is returned instead.
		 if(nome != null && !nome.trim().isEmpty()){	
			 
			 	try {
			 		return manager.createQuery("from VendaProdutoAdicional where lower(nome) like :nomeFiltro order by nome desc", 
							VendaProdutoAdicional.class)
							.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
							.getResultList();
				} catch (NoResultException e) {
					FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
					return Collections.emptyList();
				}
				
			}else{
				
				return this.buscarTodos();
				
			}
	}
	
	
	public List<VendaProdutoAdicional> buscarTodos(){
		// Any failure, not only an empty result, yields an empty list, so a caller cannot tell a
		// query error from an empty table.
		try {
			return manager.createQuery("from VendaProdutoAdicional order by nome desc", VendaProdutoAdicional.class)
			.getResultList();
		} catch (Exception e) {
			return Collections.emptyList();
		}		
		
	}
	
	
	public List<VendaProdutoAdicional> porNomeAndSaborPizza(String nome, Boolean saborPizza){
		try {
			// With saborPizza false, rows whose saborPizza is NULL also match, so unflagged
			// products count as non-flavours. With true, only rows set to true match. nome must
			// not be null.
			return manager.createQuery("from VendaProdutoAdicional where lower(nome) like :nomeFiltro "
					+ "AND (saborPizza=:filtroSadorPizza OR (:filtroSadorPizza = false AND saborPizza IS NULL)) order by nome desc", VendaProdutoAdicional.class)
					.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
					.setParameter("filtroSadorPizza", saborPizza)
					.getResultList();
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}

	
	public List<VendaProdutoAdicional> porNomeAndSaborPizzaAndGrupo(String nome, Boolean saborPizza, VendaProdutoAdicionalGrupo grupo){
		try {
			// Applies the same name and flag rules as porNomeAndSaborPizza, further narrowed to
			// rows whose produtoAdicionalGrupo equals grupo.
			return manager.createQuery("from VendaProdutoAdicional where lower(nome) like :nomeFiltro "
					+ "AND (saborPizza=:filtroSadorPizza OR (:filtroSadorPizza = false AND saborPizza IS NULL)) "
					+ "AND produtoAdicionalGrupo=:grupoFiltro "
					+ "order by nome desc", VendaProdutoAdicional.class)
			.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
			.setParameter("filtroSadorPizza", saborPizza)
			.setParameter("grupoFiltro", grupo)
			.getResultList();
			
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}
	
	
}

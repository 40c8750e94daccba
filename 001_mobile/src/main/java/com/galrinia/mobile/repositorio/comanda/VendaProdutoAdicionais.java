/*
 * Searches sale-item add-ons (VendaProdutoAdicional) through an injected EntityManager. Each
 * search is a case-insensitive contains match on nome, ordered by nome descending. It can also be
 * narrowed by the saborPizza flag and by an add-on group. Each search starts from an empty list,
 * so a search with no matches returns an empty list rather than null.
 */
package com.galrinia.mobile.repositorio.comanda;

import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicionalGrupo;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VendaProdutoAdicionais implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(VendaProdutoAdicionais.class);
	
	@Inject
	private EntityManager manager; 
	
	public VendaProdutoAdicional peloId(Long id) {
		log.info("Buscando VendaProdutoAdicional com id["+id+"]");
		return manager.find(VendaProdutoAdicional.class, id);
	}
	
	/**
	 * Builds the pattern as "%" + lower-case name + "%", so "cal" matches "Calabresa". An empty
	 * name matches every add-on.
	 */
	public List<VendaProdutoAdicional> porNome(String nome) {
		List<VendaProdutoAdicional> cidades = new ArrayList<>();
		try {
			cidades = manager.createQuery("from VendaProdutoAdicional where "+
										" lower(nome) like :nomeFiltro order by nome desc", VendaProdutoAdicional.class)
										.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
												.getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
		} 
		return cidades;
	}
	
	/**
	 * A null saborPizza is bound as a comparison with null, which is true for no row in SQL, so no
	 * rows are returned.
	 */
	public List<VendaProdutoAdicional> porNomeAndSaborPizza(String nome, Boolean saborPizza) {
		List<VendaProdutoAdicional> cidades = new ArrayList<>();
		try {
			cidades = manager.createQuery("from VendaProdutoAdicional where "+
										" lower(nome) like :nomeFiltro AND saborPizza=:filtroSadorPizza order by nome desc", VendaProdutoAdicional.class)
										.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
										.setParameter("filtroSadorPizza", saborPizza)
												.getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
		} 
		return cidades;
	}
	
	/**
	 * Adds an equality filter on produtoAdicionalGrupo, so only add-ons of that group are
	 * returned. A null grupo, like a null saborPizza, is true for no row, so no rows are returned.
	 */
	public List<VendaProdutoAdicional> porNomeAndSaborPizzaAndGrupo(String nome, Boolean saborPizza
			                                                               ,VendaProdutoAdicionalGrupo grupo) {
		
		
		List<VendaProdutoAdicional> cidades = new ArrayList<>();
		try {
			cidades = manager.createQuery("from VendaProdutoAdicional where "+
										" lower(nome) like :nomeFiltro AND saborPizza=:filtroSadorPizza AND produtoAdicionalGrupo=:grupoFiltro order by nome desc", VendaProdutoAdicional.class)
										.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
										.setParameter("filtroSadorPizza", saborPizza)
										.setParameter("grupoFiltro", grupo)
												.getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
		} 
		return cidades;
	}
}

/*
 * Reads VendaProdutoAdicional records through an injected EntityManager, filtering by name, by the
 * saborPizza flag and by group, with results always sorted by nome. Name filters are lowercase
 * substring matches. porNome falls back to buscarTodos for a null or blank name, while the other
 * filters require a non-null name.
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

	public VendaProdutoAdicional peloId(Long id) {
		log.debug("Buscando VendaProdutoAdicional com id[{}]", id);
		return manager.find(VendaProdutoAdicional.class, id);
	}

	public List<VendaProdutoAdicional> porNome(String nome) {
		// A name made only of whitespace, such as "  ", also counts as blank and returns every
		// record.
		if (nome == null || nome.trim().isEmpty()) {
			return buscarTodos();
		}
		try {
			return manager
					.createQuery("from VendaProdutoAdicional where lower(nome) like :nomeFiltro order by nome asc", VendaProdutoAdicional.class)
					.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
					.getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
			return Collections.emptyList();
		}
	}

	/**
	 * A failing query reaches the caller instead of looking the same as having no data.
	 */
	public List<VendaProdutoAdicional> buscarTodos() {
		try {
			return manager.createQuery("from VendaProdutoAdicional order by nome asc", VendaProdutoAdicional.class)
					.getResultList();
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * When saborPizza is true, only rows flagged true are kept; when it is false, rows flagged
	 * false and rows with a null flag are kept. A null argument makes both comparisons unknown in
	 * SQL, so no row matches. nome must be non-null.
	 */
	public List<VendaProdutoAdicional> porNomeAndSaborPizza(String nome, Boolean saborPizza) {
		try {
			return manager.createQuery(
					"from VendaProdutoAdicional where lower(nome) like :nomeFiltro "
					+ "AND (saborPizza=:filtroSadorPizza OR (:filtroSadorPizza = false AND saborPizza IS NULL)) "
					+ "order by nome asc", VendaProdutoAdicional.class)
					.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
					.setParameter("filtroSadorPizza", saborPizza)
					.getResultList();
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * Uses the same flag rule as porNomeAndSaborPizza plus an exact match on
	 * produtoAdicionalGrupo. For example, ("cal", false, grupo) returns additions in that group
	 * whose name contains "cal" and whose flag is false or null.
	 */
	public List<VendaProdutoAdicional> porNomeAndSaborPizzaAndGrupo(String nome, Boolean saborPizza,
			VendaProdutoAdicionalGrupo grupo) {
		try {
			return manager.createQuery(
					"from VendaProdutoAdicional where lower(nome) like :nomeFiltro "
					+ "AND (saborPizza=:filtroSadorPizza OR (:filtroSadorPizza = false AND saborPizza IS NULL)) "
					+ "AND produtoAdicionalGrupo=:grupoFiltro order by nome asc", VendaProdutoAdicional.class)
					.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%")
					.setParameter("filtroSadorPizza", saborPizza)
					.setParameter("grupoFiltro", grupo)
					.getResultList();
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}
	
}

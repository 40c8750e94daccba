/*
 * Reads and writes VendaProduto entities through an injected EntityManager. The three JPQL finders
 * share one pattern: when nothing matches, they queue a fixed message through
 * FacesUtils.addErrorDialog and return null, so callers must check for null. Both save methods go
 * through merge and differ only in whether the managed copy is handed back.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendaProdutoRepository implements Serializable{

	private static final Logger log = LoggerFactory.getLogger(VendaProdutoRepository.class);
	
	private static final long serialVersionUID = 1L;
	
	@Inject
	private EntityManager manager;
	
	public VendaProduto peloId(Long id) {
		log.debug("Buscando Venda com id[{}]", id);
		return manager.find(VendaProduto.class, id);
	}
	
	public VendaProduto porVenda(Venda venda) {
		VendaProduto vp = null;
		try {
			vp = manager.createQuery("from VendaProduto where "
					+ " venda=:venda", VendaProduto.class)
					.setParameter("venda", venda)
					.getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma VendaProduto com os dados informado");
		}
		return vp;
	}

	/**
	 * Performs the same lookup as peloId, but through JPQL, so a missing id also raises the error
	 * dialog instead of only returning null as find does.
	 */
	public VendaProduto porIdNumero(Long id) {
		VendaProduto vp = null;
		try {
			vp = manager.createQuery("from VendaProduto where "
					+ " id=:idFiltro", VendaProduto.class)
					.setParameter("idFiltro", id)
					.getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma VendaProduto com os dados informado");
		}
		return vp;
	}
	
	public VendaProduto porProduto(Produto produto) {
		VendaProduto vp = null;
		try {
			// Several rows can reference the same product, so setMaxResults(1) keeps
			// getSingleResult from seeing more than one; with no order by, the database decides
			// which row comes back.
			vp = manager.createQuery("from VendaProduto where "
					+ " produto=:produto", VendaProduto.class)
					.setParameter("produto", produto)
					.setMaxResults(1)
					.getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma VendaProduto com os dados informado");
		}
		return vp;
	}

	@Transactional
	public void salvar(VendaProduto vp) {
		manager.merge(vp);
	}
	
	/**
	 * merge returns the managed instance, which carries generated ids and versions, while the
	 * argument stays detached; callers that need those values should use this method rather than
	 * salvar.
	 */
	@Transactional
	public VendaProduto salvarRetornando(VendaProduto vp) {
		return manager.merge(vp);
	}
	
}

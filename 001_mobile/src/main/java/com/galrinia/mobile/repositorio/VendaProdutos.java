/*
 * Reads and saves VendaProduto items through an injected EntityManager. The query finders by sale,
 * id or product expect exactly one row. When there is none, they show an error dialog and return
 * null; several rows throw NonUniqueResultException, which is not caught.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VendaProdutos implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(VendaProdutos.class);
	@Inject
	private EntityManager manager;

	public VendaProduto peloId(Long id) {
		log.info("Buscando Venda com id[" + id + "]");
		return this.manager.find(VendaProduto.class, id);
	}

	public VendaProduto porVenda(Venda venda) {
		VendaProduto vp = null;
		try {
			// A sale with more than one item makes this query throw rather than pick one.
			vp = this.manager
					.createQuery(
							"from VendaProduto where  venda=:venda",
							VendaProduto.class)
					.setParameter("venda", venda).getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma VendaProduto com os dados informado");

		}
		return vp;
	}

	public VendaProduto porIdNumero(Long id) {
		VendaProduto vp = null;
		try {
			// Finds the same row as peloId but through a query, so a missing id shows the dialog
			// where find would just return null.
			vp = this.manager
					.createQuery(
							"from VendaProduto where  id=:idFiltro",
							VendaProduto.class)
					.setParameter("idFiltro", id).getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma VendaProduto com os dados informado");

		}
		return vp;
	}

	public VendaProduto porProduto(Produto produto) {
		VendaProduto vp = null;
		try {
			vp = this.manager
					.createQuery("from VendaProduto where  produto=:produto", VendaProduto.class)
					.setParameter("produto", produto).getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma VendaProduto com os dados informado");

		}
		return vp;
	}

	@Transactional
	public void salvar(VendaProduto vp) {
		// VendaProduto cascades all operations to its extras links, so merging the item also
		// merges its extras list.
		this.manager.merge(vp);
	}

	@Transactional
	public VendaProduto salvarRetornando(VendaProduto vp) {
		// Returns the managed copy, which carries the state set during merge, such as the
		// sequence-generated id.
		return this.manager.merge(vp);
	}
	
	
}

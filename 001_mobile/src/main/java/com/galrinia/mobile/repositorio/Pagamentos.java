/*
 * Reads payment types through an injected EntityManager: by id, by a case-insensitive substring of
 * the name, or all of them. Both list queries sort by ordemExibir ascending, so callers receive
 * the types in display order.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.comanda.TipoPagamento;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Pagamentos implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(Pagamentos.class);
	@Inject
	private EntityManager manager;

	public TipoPagamento peloId(Long id) {
		log.info("Buscando tipo de pagamento com id[" + id + "]");
		return this.manager.find(TipoPagamento.class, id);
	}

	public List<TipoPagamento> porNome(String nome) {
		List<TipoPagamento> registros = new ArrayList<>();
		try {
			// nome must be non-null. It is lowercased and wrapped in wildcards, so "cart" matches
			// any name containing it in any case.
			registros = this.manager
					.createQuery("from TipoPagamento where  lower(nome) like :nomeFiltro order by ordemExibir asc",
							TipoPagamento.class)
					.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%").getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
		}
		return registros;

	}

	public List<TipoPagamento> findAll() {

		List<TipoPagamento> registros = new ArrayList<>();
		try {

			// Applies no filter, so every payment type is returned in display order.
			registros = this.manager
					.createQuery("from TipoPagamento  order by ordemExibir asc",TipoPagamento.class)
					.getResultList();
		} catch (NoResultException e) {

			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");

		}
		return registros;
	}
}

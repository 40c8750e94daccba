/*
 * Loads VendaPagamento entities by primary key through an injected JPA EntityManager, logging each
 * lookup before querying.
 */
package com.galrinia.mobile.repositorio.comanda;

import com.galrinia.mobile.modelo.comanda.VendaPagamento;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VendaPagamentoRepository implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(VendaPagamentoRepository.class);
	
	@Inject
	private EntityManager manager;
	
	public VendaPagamento peloId(Long id) {
		log.info("Buscando objeto com id[" + id + "]");
		// Returns null when no row has this id; per JPA, a null id makes find throw
		// IllegalArgumentException.
		return manager.find(VendaPagamento.class, id);
	}
}

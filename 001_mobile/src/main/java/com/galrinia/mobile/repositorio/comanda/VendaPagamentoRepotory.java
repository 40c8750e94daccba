/*
 * Looks up one VendaPagamento by primary key through an injected JPA EntityManager, logging the
 * requested id first.
 */
package com.galrinia.mobile.repositorio.comanda;

import com.galrinia.mobile.modelo.comanda.VendaPagamento;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VendaPagamentoRepotory implements Serializable{
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(VendaPagamentoRepotory.class);
	
	@Inject private EntityManager manager;
	
	public VendaPagamento peloId(Long id){
		log.info("Buscando objeto com id["+id+"]"); 
		// find returns null when no row matches this id, and a null id makes it throw
		// IllegalArgumentException.
		return this.manager.find(VendaPagamento.class, id);
	}	
}

/*
 * Registered for VendaPagamento, this converter writes an entity's id as text and, on submit,
 * rebuilds the entity with VendaPagamentos.peloId. The repository is looked up from
 * CDIServiceLocator when JSF creates the converter.
 */
package com.galrinia.mobile.conversor;

import com.galrinia.mobile.modelo.comanda.VendaPagamento;
import com.galrinia.mobile.repositorio.comanda.VendaPagamentos;
import com.galrinia.mobile.util.cdi.CDIServiceLocator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@FacesConverter(forClass=VendaPagamento.class)
public class VendaPagamentoConversor implements Converter {
	
	private static Log log = LogFactory.getLog(VendaPagamento.class);
	
	private VendaPagamentos repository;
	
	public VendaPagamentoConversor() {
		log.info("Inicializando conversao de objeto venda_pagamento.");
		this.repository = CDIServiceLocator.getBean(VendaPagamentos.class);
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		VendaPagamento retorno = null;
		if (StringUtils.isNotBlank(value)) {
			retorno = this.repository.peloId(new Long(value));
		}
		return retorno;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value != null) {
			// The id is an Integer here, while getAsObject parses into a Long, so an id such as 42
			// goes out as "42" and comes back as 42L for the lookup.
			Integer codigo = ((VendaPagamento) value).getId();
			return codigo == null ? null : codigo.toString();
		}

		return "";
	}

}

/*
 * Converts between Cidade entities and the id strings that JSF components submit, and is
 * registered by class so any input bound to a Cidade uses it. The constructor fetches the Cidades
 * repository from CDIServiceLocator. getAsObject looks the entity up by id, and getAsString writes
 * the id back, so the text sent to the page is the text that returns.
 */
package com.galrinia.mobile.conversor;

import com.galrinia.mobile.modelo.Cidade;
import com.galrinia.mobile.repositorio.Cidades;
import com.galrinia.mobile.util.cdi.CDIServiceLocator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@FacesConverter(forClass=Cidade.class)
public class CidadeConversor implements Converter {
	
	private static Log log = LogFactory.getLog(Cidade.class);
	
	private Cidades repository;
	
	public CidadeConversor() {
		log.info("Inicializando conversao de objeto Cidade.");
		this.repository = CDIServiceLocator.getBean(Cidades.class);
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		Cidade retorno = null;
		if (StringUtils.isNotBlank(value)) {
			// Non-numeric text makes the Long constructor throw NumberFormatException; an unknown
			// id yields whatever peloId returns.
			retorno = this.repository.peloId(new Long(value));
		}
		return retorno;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value != null) {
			Long codigo = ((Cidade) value).getId();
			return codigo == null ? null : codigo.toString();
		}

		return "";
	}

}

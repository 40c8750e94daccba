/*
 * Lets JSF inputs bound to Mesa carry only an id string. getAsString emits the entity's id, and
 * getAsObject turns it back into a Mesa through the Mesas repository, which the constructor
 * obtains once from CDIServiceLocator.
 */
package com.galrinia.mobile.conversor;

import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.repositorio.comanda.Mesas;
import com.galrinia.mobile.util.cdi.CDIServiceLocator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@FacesConverter(forClass=Mesa.class)
public class MesaConversor implements Converter {
	
	private static Log log = LogFactory.getLog(Mesa.class);
	
	private Mesas repository;
	
	public MesaConversor() {
		log.info("Inicializando conversao de objeto Mesa.");
		this.repository = CDIServiceLocator.getBean(Mesas.class);
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		Mesa retorno = null;
		// Blank or null text yields null, clearing the selection; other text must parse as a Long
		// or a NumberFormatException is thrown.
		if (StringUtils.isNotBlank(value)) {
			retorno = this.repository.peloId(new Long(value));
		}
		return retorno;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value != null) {
			Long codigo = ((Mesa) value).getId();
			return codigo == null ? null : codigo.toString();
		}

		return "";
	}

}

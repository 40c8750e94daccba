/*
 * Converts VendaProdutoAdicional entities to their id strings and back for JSF, so a select list
 * can post an id and receive the entity. The VendaProdutoAdicionais repository comes from
 * CDIServiceLocator in the constructor and serves each lookup.
 */
package com.galrinia.mobile.conversor;

import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.repositorio.comanda.VendaProdutoAdicionais;
import com.galrinia.mobile.util.cdi.CDIServiceLocator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@FacesConverter(forClass=VendaProdutoAdicional.class)
public class VendaProdutoAdicionalConversor implements Converter {
	
	private static Log log = LogFactory.getLog(VendaProdutoAdicional.class);
	
	private VendaProdutoAdicionais repository;
	
	public VendaProdutoAdicionalConversor() {
		log.info("Inicializando conversao de objeto VendaProdutoAdicional.");
		this.repository = CDIServiceLocator.getBean(VendaProdutoAdicionais.class);
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		VendaProdutoAdicional retorno = null;
		// Skipping blank text keeps an empty selection from reaching new Long, which would throw
		// NumberFormatException; such input converts to null.
		if (StringUtils.isNotBlank(value)) {
			retorno = this.repository.peloId(new Long(value));
		}
		return retorno;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		// A null value renders as an empty string, while a value that is not a
		// VendaProdutoAdicional fails the cast.
		if (value != null) {
			Long codigo = ((VendaProdutoAdicional) value).getId();
			return codigo == null ? null : codigo.toString();
		}

		return "";
	}

}

package com.galrinia.mobile.conversor;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

import org.apache.commons.lang.StringUtils;
import org.primefaces.component.calendar.Calendar;

/**
 * Converts text typed into a PrimeFaces Calendar to a LocalDate and back. The calendar's own
 * pattern is used in both directions, so display and parsing agree. The pattern is fetched on each
 * call through extractPattern, so the component must be a Calendar.
 */
@FacesConverter("localDateCalendarConversor")
public class LocalDateCalendarConversor implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(extractPattern(component, context));
		try {
			// Blank input clears the field; text that does not match the pattern is a conversion
			// error.
			return LocalDate.parse(value, formatter);
		} catch(Exception e) {
			// Null or blank text also lands here, because parse throws on it, and it is turned
			// into null instead of an error.
			if (StringUtils.isBlank(value)) {
				return null;
			}
			throw new ConverterException("Data inválida: " + value, e);
		}
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		// An empty string held as the value is rendered as empty text instead of being cast to
		// LocalDate.
		if (value != null && !(value instanceof String && StringUtils.isBlank((String) value))) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(extractPattern(component, context));
			return formatter.format((LocalDate) value);
		}

		return "";
	}

	private String extractPattern(UIComponent component, FacesContext context) {
		if (component instanceof Calendar) {
			Calendar calendarComponent = (Calendar) component;
			return calendarComponent.getPattern();
		}
		return null;
	}
}

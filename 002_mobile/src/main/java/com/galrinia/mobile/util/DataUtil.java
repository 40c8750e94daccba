package com.galrinia.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatacao de datas para exibicao.
 */
public final class DataUtil {

	private DataUtil() {
	}

	/** Data e hora no formato dd/MM/yyyy HH:mm; nula vira texto vazio. */
	public static String asString(Date data) {
		return data == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data);
	}
}

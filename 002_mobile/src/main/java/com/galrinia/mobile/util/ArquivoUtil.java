package com.galrinia.mobile.util;

import java.io.File;

/**
 * Consultas a arquivos do disco.
 */
public final class ArquivoUtil {

	private ArquivoUtil() {
	}

	/** Se o caminho aponta para um arquivo existente; caminho nulo ou vazio da false. */
	public static boolean arquivoExiste(String caminho) {
		return caminho != null && !caminho.trim().isEmpty() && new File(caminho).isFile();
	}
}

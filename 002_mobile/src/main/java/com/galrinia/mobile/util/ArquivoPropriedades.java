package com.galrinia.mobile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leitura e escrita de arquivos {@code .properties}.
 *
 * <p>A escrita e atomica: grava num arquivo temporario, forca o {@code fsync}
 * em disco, e so depois renomeia por cima do original. Assim, uma interrupcao
 * no meio da gravacao nao deixa o arquivo pela metade.
 */
public final class ArquivoPropriedades {

	private static final Logger log = LoggerFactory.getLogger(ArquivoPropriedades.class);

	private ArquivoPropriedades() {
	}

	/**
	 * Le o arquivo devolvendo um {@link Properties} carregado.
	 * Nunca devolve null: arquivo inexistente ou ilegivel vira {@link Properties} vazio.
	 */
	public static Properties ler(File arquivo) {
		Properties props = new Properties();
		// A null or missing file gives an empty Properties, the same as an empty file.
		if (arquivo == null || !arquivo.exists()) {
			return props;
		}
		try (FileInputStream fis = new FileInputStream(arquivo)) {
			props.load(fis);
		} catch (IOException e) {
			// The error is only logged. The caller gets whatever load read before failing,
			// possibly nothing.
			log.error("Erro lendo {}", arquivo.getAbsolutePath(), e);
		}
		return props;
	}

	/**
	 * Grava as propriedades de forma atomica.
	 *
	 * @throws IOException se nao der pra gravar — quem chama precisa saber disso
	 */
	public static void gravar(File arquivo, Properties props, String comentario) throws IOException {
		File pasta = arquivo.getParentFile();
		if (pasta != null && !pasta.exists()) {
			// The mkdirs result is ignored. If the folder still cannot be created, the
			// FileOutputStream below throws.
			pasta.mkdirs();
		}
		// The temporary file sits beside the target, so the move stays in one directory, as
		// ATOMIC_MOVE requires. Example: "x.properties" is written as "x.properties.tmp". The name
		// is fixed, so concurrent writers of the same file must be serialized by the caller.
		File temporario = new File(arquivo.getAbsolutePath() + ".tmp");
		try (FileOutputStream fos = new FileOutputStream(temporario)) {
			props.store(fos, comentario);
			// Flushes the bytes to disk before the rename, so the renamed file never points at
			// contents still held in memory.
			fos.getFD().sync();
		}
		try {
			Files.move(temporario.toPath(), arquivo.toPath(),
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | UnsupportedOperationException e) {
			// filesystem sem rename atomico: substitui sem garantia de atomicidade
			log.warn("Rename atomico indisponivel em {}, gravando direto",
					arquivo.getAbsolutePath(), e);
			Files.move(temporario.toPath(), arquivo.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}
}

package com.galrinia.mobile.util;

import com.galrinia.mobile.modelo.Produto;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Busca textual de produtos do balcao.
 *
 * <p>Casa por substring, sem acento e em qualquer caixa.
 *
 * <p>Cada pedaco digitado precisa existir em algum ponto do texto (descricao
 * ou codigo), em qualquer ordem — {@code "frango 1/2"} acha
 * {@code "1/2 frango"}.
 */
public final class BuscaProdutoUtil {

	private BuscaProdutoUtil() {
	}

	/**
	 * Filtra preservando a ordem original da lista. Termo vazio ou nulo devolve
	 * a lista inteira; lista vazia ou nula devolve lista vazia.
	 */
	public static List<Produto> filtrar(List<Produto> produtos, String termo) {
		if (produtos == null || produtos.isEmpty()) {
			return Collections.emptyList();
		}
		if (StringUtils.isBlank(termo)) {
			// Returns the caller's own list, not a copy.
			return produtos;
		}
		// The term is trimmed before the split, so there is no empty leading piece. "  Frango  1/2
		// " becomes ["frango", "1/2"].
		String[] pedacos = normalizar(termo).split("\\s+");
		return produtos.stream()
			.filter(p -> correspondeAosPedacos(p, pedacos))
			.collect(Collectors.toList());
	}

	private static boolean correspondeAosPedacos(Produto produto, String[] pedacos) {
		// A null description or code becomes "", which no non-empty piece matches.
		String descricao = normalizar(produto.getDescricao());
		String codigo = normalizar(produto.getCodigo());
		// AND entre pedacos: cada um precisa aparecer em algum campo,
		// mas podem cair em campos diferentes (ex.: "frango 1/2").
		for (String pedaco : pedacos) {
			if (!descricao.contains(pedaco) && !codigo.contains(pedaco)) {
				return false;
			}
		}
		return true;
	}

	private static String normalizar(String s) {
		if (s == null) {
			return "";
		}
		return StringUtils.stripAccents(s).toLowerCase().trim();
	}
}

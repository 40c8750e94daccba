package com.galrinia.mobile.util;

import com.galrinia.mobile.modelo.Produto;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Filtra uma lista de produtos pela descrição, comparando por <b>substring</b>.
 * A pesquisa é <b>multi-palavra</b>: cada pedaço do buscado deve estar contido
 * na descrição do produto, em qualquer ordem. Ignora maiúsculas/minúsculas e
 * acentuação, assim "mouse" casa produto com descrição "Mouse USB".
 */
public final class BuscaProdutoUtil {

    private BuscaProdutoUtil() {}

    public static List<Produto> filtrar(List<Produto> produtos, String termo) {
        if (produtos == null || produtos.isEmpty()) {
            return Collections.emptyList();
        }
        if (StringUtils.isBlank(termo)) {
            // A blank term returns the caller's own list, not a copy.
            return produtos;
        }

        // Trimming inside normalizar keeps split from yielding an empty first piece, so "  Mouse
        // USB " gives ["mouse", "usb"].
        String[] pedacos = normalizar(termo).split("\\s+");
        return produtos.stream()
                .filter(p -> correspondeAosPedacos(p, pedacos))
                .collect(Collectors.toList());
    }

    private static boolean correspondeAosPedacos(Produto produto, String[] pedacos) {
        // A null description becomes "", which contains none of the non-empty pieces, so that
        // product is dropped.
        String alvo = normalizar(produto.getDescricao());
        for (String pedaco : pedacos) {
            if (!alvo.contains(pedaco)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normaliza o texto para comparação: sem acentos, em minúsculas e sem
     * espaços nas pontas, usando o StringUtils do Apache Commons Lang.
     */
    private static String normalizar(String s) {
        if (s == null) {
            return "";
        }
        return StringUtils.stripAccents(s).toLowerCase().trim();
    }
}

package com.galrinia.mobile.util.pedido;

import java.util.Map;

/**
 * Converte a chave de um contador em um rótulo legível.
 *
 * Depende apenas de um mapa de descrições de categoria que o chamador fornece.
 */
public final class RotuloContador {

    /** Prefixo das chaves que apontam para uma categoria específica. */
    public static final String PREFIXO_CATEGORIA = "CAT_";

    private RotuloContador() {
    }

    /**
     * Retorna o rótulo de exibição de uma chave de contador.
     *
     * @param chave nome do contador (null/vazia devolve string vazia)
     * @param descricoesCategorias mapa idCategoria -> descrição para chaves CAT_{id};
     *        é consultado apenas quando {@link #dependeDeCategoria} é verdadeiro
     */
    public static String doContador(String chave, Map<Long, String> descricoesCategorias) {
        // Blank keys (whitespace only) also return an empty string. This check runs first, so null
        // never reaches startsWith.
        if (chave == null || chave.trim().isEmpty()) {
            return "";
        }
        // The prefix test is case-sensitive and runs before the switch, so a "CAT_" key never gets
        // a fixed label. For example, "CAT_12" passes "12" on.
        if (chave.startsWith(PREFIXO_CATEGORIA)) {
            return deCategoria(chave.substring(PREFIXO_CATEGORIA.length()), descricoesCategorias);
        }
        switch (chave) {
            case "BAR":
                return "Bar";
            case "COZINHA":
                return "Cozinha";
            case "DELIVERY":
                return "Delivery";
            case "CUPOM":
                return "Caixa / Cupom";
            case "GERAL":
                return "Todos os pedidos";
            default:
                return chave; // chave desconhecida é exibida como veio
        }
    }

    /** Indica se o rótulo depende da tabela de categorias ser resolvido antes. */
    public static boolean dependeDeCategoria(String chave) {
        return chave != null && chave.startsWith(PREFIXO_CATEGORIA);
    }

    /**
     * Fallback order: a suffix that does not parse gives "Sem categoria". A missing or blank
     * description gives "Categoria {id}". For example, "CAT_7" with no map entry gives "Categoria
     * 7".
     */
    private static String deCategoria(String sufixo, Map<Long, String> descricoesCategorias) {
        Long id = id(sufixo);
        if (id == null) {
            return "Sem categoria";
        }
        String descricao = descricoesCategorias != null ? descricoesCategorias.get(id) : null;
        if (descricao != null && !descricao.trim().isEmpty()) {
            return descricao.trim();
        }
        return "Categoria " + id;
    }

    /**
     * Returns null instead of throwing when the suffix is empty, not numeric or outside the long
     * range. Trimming lets "CAT_ 7" resolve to 7.
     */
    private static Long id(String sufixo) {
        try {
            return Long.valueOf(sufixo.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

/*
 * Defines the JSON request and response shapes for the sale endpoints as static nested classes
 * inside a holder that cannot be instantiated. Lombok generates accessors, equals/hashCode,
 * toString and constructors for each nested class, and builders for VendaDetalhe and ItemLancado.
 * VendaDetalhe is the read model: it nests a list of ItemLancado and a TaxaGarcom. The other
 * classes are the bodies for launching items, swapping or merging comandas, and previewing.
 */
package com.galrinia.mobile.api.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Esquemas JSON dos endpoints de comandas, itens e operações sobre vendas,
 * agrupados como tipos internos.
 */
public final class VendaDto {

    /**
     * The private constructor keeps this class a namespace; only the nested types are ever
     * created.
     */
    private VendaDto() {}

    // ------------------------------------------------------------------
    // Detalhe Venda
    // ------------------------------------------------------------------

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class VendaDetalhe {
        private Long id;
        private String nome;
        private Long comandaId;
        private String estado;

        /** Total atual da venda. */
        private BigDecimal total;
        /**
         * There is no initializer here, so this stays null unless the builder or a setter supplies
         * it.
         */
        private List<ItemLancado> itens;

        /** Detalhamento da taxa do garçom. */
        private TaxaGarcom taxaGarcom;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TaxaGarcom {
        /**
         * As a primitive, this reads as false when it is absent from the JSON.
         */
        private boolean ativa;
        /** Percentual aplicado. */
        private String percentual;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ItemLancado {
        private Long id;
        private String descricao;
        private BigDecimal quantidade;
        private BigDecimal valorUnitario;
        private BigDecimal total;
        private String observacao;
        /**
         * Uses the boxed type, so it can be null when no order number exists.
         */
        private Integer numeroPedido;
        private Date lancadoEm;
        private String garcom;
        private List<String> adicionais;
    }

    // ------------------------------------------------------------------
    // Lançar novos itens
    // ------------------------------------------------------------------

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LancarRequisicao {
        /**
         * With the no-args constructor this starts as an empty list, so a body without "itens"
         * yields no items rather than null; an explicit JSON null still replaces it.
         */
        private List<ItemNovo> itens = new ArrayList<>();
    }

    /**
     * The adicionais field starts empty in the same way, so an item with no add-ons carries an
     * empty list.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ItemNovo {
        private Long produtoId;
        private BigDecimal quantidade;
        private String observacao;
        /** IDs dos adicionais escolhidos. */
        private List<Long> adicionais = new ArrayList<>();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LancarResposta {
        private String mensagem;
        /** Quantidade de itens lançados. */
        private int quantidadeItens;
    }

    // ------------------------------------------------------------------
    // Trocar comanda de venda
    // ------------------------------------------------------------------

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TrocarRequisicao {
        private Long comandaId;
    }

    // ------------------------------------------------------------------
    // Unir comanda
    // ------------------------------------------------------------------

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UnirRequisicao {
        private Long vendaId;
    }

    // ------------------------------------------------------------------
    // Prévia
    // ------------------------------------------------------------------

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PreviaRequisicao {
        /** Se true, a prévia considera a cobrança da taxa do garçom. */
        private boolean cobrarTaxaGarcom;
    }
}

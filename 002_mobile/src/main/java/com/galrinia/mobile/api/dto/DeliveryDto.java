/*
 * Groups data-only classes for delivery orders: a summary row, a detail that adds the items, a
 * request to create an order, and its reply. Lombok generates their accessors, equals, hashCode
 * and constructors.
 */
package com.galrinia.mobile.api.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

public final class DeliveryDto {

    /**
     * The private constructor keeps the outer class a namespace for the nested types, so it is
     * never instantiated.
     */
    private DeliveryDto() { }

    @Data
    public static class PedidoDelivery {
        private Long id;
        private Integer numero;
        private String cliente;
        private String observacao;
        private BigDecimal total;
        private String garcom;
        private Date criadoEm;
        private String pagamento;
        private boolean cozinha;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class PedidoDeliveryDetalhe extends PedidoDelivery {
        private List<VendaDto.ItemLancado> itens = new ArrayList<>();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NovoPedido {
        private String cliente;
        private String observacao;
        private boolean imprimirNaCozinha;
        private Long pagamentoId;
        /**
         * Starts empty, so a request built with the no-args constructor has a non-null item list
         * until a setter replaces it.
         */
        private List<VendaDto.ItemNovo> itens = new ArrayList<>();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NovoPedidoResposta {
        private Long id;
        private Integer numero;
        private String mensagem;
    }
}

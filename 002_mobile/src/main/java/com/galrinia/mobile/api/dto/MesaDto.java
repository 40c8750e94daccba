package com.galrinia.mobile.api.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

public final class MesaDto {

    /**
     * Holds only nested DTO types; the private constructor blocks instantiation.
     */
    private MesaDto() {}

    /** Mesa com conta aberta: venda + dados da comanda ativa. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class MesaAberta {
        private Long vendaId;        // venda aberta dessa mesa
        private Long comandaId;      // comanda ativa
        private String nome;         // label da mesa
        private Integer numero;      // número da mesa
        private BigDecimal total;    // total atual da venda
        private String garcom;       // nome do atendente
        /**
         * The accessors share one Date instance, so mutating it in place also changes equals and
         * hashCode.
         */
        private Date abertaEm;
    }

    /** Mesa livre sem comanda aberta. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MesaLivre {
        private Long id;
        private Integer numero;
        private String nome;
    }

    /** Requisição de abertura de mesa. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AbrirRequisicao {
        private String identificacao;
    }

    /** Resposta do abrir mesa. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AbrirResposta {
        private Long vendaId;
        private String nome;
        private String mensagem;
    }
}

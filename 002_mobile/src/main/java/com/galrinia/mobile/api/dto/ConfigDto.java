/*
 * Holds the DTO types for the app's configuration. ConfiguracaoEditavel has the editable settings,
 * and Configuracao extends it with installed printers, counters and cash-register state. Small
 * value types cover printers, company data, counters and a printer test request. Lombok generates
 * accessors, toString and equality for each one.
 */
package com.galrinia.mobile.api.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

public final class ConfigDto {

    /**
     * The private constructor means the outer class is never instantiated and only groups the
     * nested types.
     */
    private ConfigDto() {
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class ConfiguracaoEditavel {
        private Impressoras impressoras;
        private String nomeApp;
        private String tipoRotulo;
        private String tipoAberturaMesa;
        private boolean imprimirAgrupadoPorCategoria;
        private String modoContadorPedido;
        private boolean fonteTriplaMesa;
        /**
         * Boxed Boolean, unlike the primitive flags beside it, so it can also hold null.
         */
        private Boolean httpsAtivo;
        private DadosEmpresa empresa;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static class Configuracao extends ConfiguracaoEditavel {
        /**
         * Both lists start empty instead of null, so callers can iterate or add without a null
         * check.
         */
        private List<String> impressorasInstaladas = new ArrayList<>();
        private List<Contador> contadores = new ArrayList<>();
        private Long caixaReferencia;
        private boolean semCaixaAberto;
        private boolean numeracaoItemAItem;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Impressoras {
        private String cupons;
        private String bar;
        private String cozinha;
        private String delivery;
        private String caixa;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DadosEmpresa {
        private String nomeFantasia;
        private String cnpj;
        private String razaoSocial;
        private String telefone;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Contador {
        private String nome;
        /**
         * Boxed Integer, so a counter value may be null.
         */
        private Integer valor;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestarImpressora {
        private String impressora;
        private String setor;
    }
}

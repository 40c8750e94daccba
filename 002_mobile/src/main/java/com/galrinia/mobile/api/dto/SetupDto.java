/*
 * Groups Lombok-generated mutable holders for database connection setup: the current setup state,
 * the connection parameters supplied, and the outcome of a connection test. None of them has logic
 * of its own.
 */
package com.galrinia.mobile.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * DTOs do setup da conexão com o banco.
 */
public final class SetupDto {

    /**
     * The private constructor keeps the outer class a namespace, so only the nested classes are
     * instantiated.
     */
    private SetupDto() {}

    /** Estado atual do setup. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class EstadoSetup {
        /**
         * A primitive boolean defaults to false, so a newly created state reads as not connected.
         */
        private boolean conectado;
        private String bancoConectado;
        private String host;
        /**
         * The port is kept as text, not as a number, here and in Conexao.
         */
        private String porta;
        private String banco;
        private String usuario;
        private String erro;
    }

    /** Dados de conexão com o banco. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Conexao {
        private String host;
        private String porta;
        private String banco;
        private String usuario;
        private String senha;
    }

    /** Resultado do teste de conexão. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ResultadoTeste {
        /**
         * Defaults to false when built with the no-args constructor.
         */
        private boolean ok;
        private String mensagem;
    }
}

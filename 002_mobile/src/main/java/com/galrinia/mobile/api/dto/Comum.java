package com.galrinia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTOs auxiliares da API.
 */
public final class Comum {

    /**
     * Only a holder for the nested DTOs; never instantiated.
     */
    private Comum() {
    }

    /**
     * Envelope de erro devolvido pela API.
     *
     * <ul>
     *   <li>{@code mensagem} &mdash; texto para exibir ao usu&aacute;rio.</li>
     *   <li>{@code codigo} &mdash; identificador do erro.</li>
     * </ul>
     */
    @Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Erro {
        /**
         * Class-level NON_NULL drops null fields, so an error built with the two-argument
         * constructor sends only mensagem and codigo.
         */
        private String mensagem;
        private String codigo;

        /** Id da venda relacionada ao erro. */
        private Long vendaId;
        /** Segundos restantes de bloqueio. */
        private Long segundosBloqueado;

        /** Conveni&ecirc;ncia: erro com c&oacute;digo espec&iacute;fico. */
        public Erro(String mensagem, String codigo) {
            this.mensagem = mensagem;
            this.codigo = codigo;
        }
    }

    /** Resposta simples s&oacute; com mensagem. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Mensagem {
        /**
         * Unlike Erro, a null mensagem here is serialized as null.
         */
        private String mensagem;
    }
}

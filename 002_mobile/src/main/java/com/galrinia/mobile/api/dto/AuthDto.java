package com.galrinia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * DTOs para autentica&ccedil;&atilde;o/sess&atilde;o.
 */
public final class AuthDto {

    /**
     * Only a holder for the nested DTOs; never instantiated.
     */
    private AuthDto() {
    }

    /**
     * Payload do login: JSON {"codigo": ...}.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LoginRequisicao {
        /**
         * The field name is the JSON key "codigo", so renaming it changes the login payload.
         */
        private String codigo;
    }

    /**
     * Sess&atilde;o do usu&aacute;rio logado: token, usu&aacute;rio e configura&ccedil;&atilde;o da tela.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Sessao {
        /**
         * With NON_NULL, a null token, usuario or tela is left out of the JSON rather than sent as
         * null.
         */
        private String token;
        private Usuario usuario;
        private ConfigTela tela;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Usuario {
        private Long id;
        private String nome;
        private List<String> grupos;
        /**
         * Primitive flags default to false, so a flag absent from incoming JSON reads as false;
         * Lombok names these getters isGarcom, isDelivery and isAdmin.
         */
        private boolean garcom;
        private boolean delivery;
        private boolean admin;
        private Permissoes permissoes;
    }

    /**
     * Permiss&otilde;es do usu&aacute;rio logado.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Permissoes {
        /** Pode reimprimir. */
        private boolean reimprimir;
        /** Pode cancelar venda de delivery. */
        private boolean cancelarDelivery;
        /** Pode juntar (unir) mesas. */
        private boolean unirMesa;
        /** Pode trocar mesa. */
        private boolean trocarMesa;
    }

    /**
     * Par&acirc;metros de tela para o frontend.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ConfigTela {
        /** R&oacute;tulo singular da mesa. */
        private String rotulo;
        /** R&oacute;tulo plural. */
        private String rotuloPlural;
        /** Como o cliente abre mesa. */
        private String tipoAberturaMesa;
        /** Nome da empresa. */
        private String empresa;
    }
}

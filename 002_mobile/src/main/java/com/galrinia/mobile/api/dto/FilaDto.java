/*
 * Holds queue data: each Job records its impressora, status, tentativas and retry timing, and Fila
 * splits jobs into pendentes, falhas and historico lists.
 */
package com.galrinia.mobile.api.dto;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

public final class FilaDto {

    /**
     * The outer class only namespaces the nested types.
     */
    private FilaDto() { }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Job {
        private String id;
        private String descricao;
        private String impressora;
        private String status;
        private int tentativas;
        private Date criadoEm;
        private String ultimoErro;
        private Date proximaTentativaEm;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Fila {
        private List<Job> pendentes;
        private List<Job> falhas;
        private List<Job> historico;
    }
}

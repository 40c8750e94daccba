/*
 * A serializable Lombok bean that holds one print job: its id, description, target printer name,
 * raw bytes, creation time, attempt count, status text, last error and next attempt time.
 */
package com.galrinia.mobile.util.print;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class JobImpressao implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String PENDENTE = "PENDENTE";
    public static final String FALHOU = "FALHOU";
    public static final String IMPRESSO = "IMPRESSO";

    private String id;
    private String descricao;
    /** Nome da impressora no sistema operacional. */
    private String impressora;
    /** Bytes enviados à impressora. */
    private byte[] dados;
    private Date criadoEm;
    private int tentativas;
    private String status;
    private String ultimoErro;
    private long proximaTentativaEm;
}

package com.galrinia.mobile.util.print;

/**
 * A normal return means the job was sent; any failure is thrown.
 */
public interface TransporteImpressao {

    /** @throws Exception em qualquer falha de envio. */
    void enviar(JobImpressao job) throws Exception;
}

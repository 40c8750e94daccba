package com.galrinia.mobile.util.jsf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge de UI para o Mobile.
 *
 * <p>Nao depende de JSF/PrimeFaces: os avisos do dominio sao registrados em
 * log e nunca interrompem a operacao.
 */
public final class FacesUtils {

    private static final Logger log = LoggerFactory.getLogger(FacesUtils.class);

    private FacesUtils() {
    }

    /**
     * Both methods only log at debug level. With debug off the message is lost, and the caller
     * never gets a dialog or an exception.
     */
    public static void addErrorDialog(String mensagem) {
        log.debug("[aviso do dominio] {}", mensagem);
    }

    public static void addErrorMessage(String mensagem) {
        log.debug("[aviso do dominio] {}", mensagem);
    }
}

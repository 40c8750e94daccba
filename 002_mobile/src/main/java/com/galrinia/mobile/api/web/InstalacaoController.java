/*
 * Reports how this installation is running: the HTTP port, the HTTPS port if there is one, whether
 * a CA certificate file is present, whether the caller is on this same machine, the build version
 * and when the JVM started. The handler reads the certificate state from CertificadoDinamico on
 * every request and packs it, with the fixed port, version and start time, into an InfoInstalacao
 * that is serialized as the response.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.config.CertificadoDinamico;
import com.galrinia.mobile.api.config.RedeLocal;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Informa as portas em que o computador serve, se ha certificado, se a
 * requisicao vem desta mesma maquina, a versao e o instante de subida.
 */
@RestController
public class InstalacaoController {

    @Inject
    private CertificadoDinamico certificado;

    /**
     * Falls back to 8080 when server.port is not set.
     */
    @Value("${server.port:8080}")
    private int portaHttp;

    /**
     * Optional, so this is null when no BuildProperties bean exists; versao() handles that case.
     */
    @Autowired(required = false)
    private BuildProperties build;

    // Instante de subida da JVM.
    private static final String INICIADO_EM = LocalDateTime
            .ofInstant(Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime()),
                    ZoneId.systemDefault())
            .truncatedTo(ChronoUnit.SECONDS).toString();

    private String versao() {
        // Without build information the version reported is "dev".
        return build != null ? build.getVersion() : "dev";
    }

    @Data
    @AllArgsConstructor
    public static class InfoInstalacao {
        private int portaHttp;
        private Integer portaHttps;
        private boolean certificado;
        private boolean mesmaMaquina;
        private boolean httpsAtivo;
        private String versao;
        private String iniciadoEm;
    }

    @GetMapping("/api/instalacao")
    public InfoInstalacao info(HttpServletRequest requisicao) {
        // Read once so the portaHttps field and the httpsAtivo flag come from the same value; a
        // null port means HTTPS is reported as inactive.
        Integer portaHttps = certificado.portaHttps();
        // Arguments follow the field declaration order, because @AllArgsConstructor builds its
        // parameter list in that order.
        return new InfoInstalacao(
                portaHttp,
                portaHttps,
                certificado.certificadoCa().isFile(),
                RedeLocal.ehEstaMaquina(requisicao.getRemoteAddr()),
                portaHttps != null,
                versao(),
                INICIADO_EM);
    }
}

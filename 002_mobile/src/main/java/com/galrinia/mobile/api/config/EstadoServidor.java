package com.galrinia.mobile.api.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Conta ao icone da bandeja onde o servidor esta rodando.
 *
 * <p>Anota num arquivo na pasta do usuario: porta em uso, versao e quando o
 * processo ligou.
 */
@Component
public class EstadoServidor {

    private static final Logger log = LoggerFactory.getLogger(EstadoServidor.class);

    /**
     * The tray icon reads this file name from the folder below; renaming it breaks that reader.
     */
    static final String ARQUIVO = "servidor.properties";

    /** opcional: sem as informacoes de build a versao fica "dev" */
    @Autowired(required = false)
    private BuildProperties build;

    /**
     * Runs once per initialized web server, and each run overwrites the file, so the last server
     * to start decides the port written.
     */
    @EventListener
    public void aoLigar(WebServerInitializedEvent evento) {
        // Any failure only logs a warning: the server keeps starting and the icon finds the old
        // file or none.
        try {
            File pasta = new File(System.getProperty("user.home"), ".galrinia");
            // The mkdirs result is ignored; if the folder is missing, the write below fails into
            // the catch.
            pasta.mkdirs();
            /* horario de inicio do processo, nao o deste evento */
            long inicio = ManagementFactory.getRuntimeMXBean().getStartTime();

            Properties props = new Properties();
            props.setProperty("porta", String.valueOf(evento.getWebServer().getPort()));
            props.setProperty("versao", build != null ? build.getVersion() : "dev");
            // Local date-time to the second, with no zone offset, so the reader must assume this
            // machine's zone.
            props.setProperty("iniciadoEm", LocalDateTime
                    .ofInstant(Instant.ofEpochMilli(inicio),
                            ZoneId.systemDefault())
                    .truncatedTo(ChronoUnit.SECONDS)
                    .toString());

            /* grava num temporario e renomeia: o icone nunca le meio arquivo */
            File tmp = new File(pasta, ARQUIVO + ".tmp");
            try (OutputStream saida = new FileOutputStream(tmp)) {
                props.store(saida, "GalriNia Mobile - estado do servidor (lido pelo icone da bandeja)");
            }
            // REPLACE_EXISTING lets each start overwrite the previous run's file.
            Files.move(tmp.toPath(), new File(pasta, ARQUIVO).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            log.warn("Nao consegui gravar {}: {}", ARQUIVO, e.getMessage());
        }
    }
}

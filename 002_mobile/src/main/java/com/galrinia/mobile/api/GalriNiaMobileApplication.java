package com.galrinia.mobile.api;

import com.galrinia.mobile.api.config.PortaHttp;

import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Ponto de entrada da API mobile do GalriNiaMobile.
 *
 * <p>Desliga o usuário/senha automáticos do Security, habilita o
 * agendamento e varre as entidades do domínio compartilhado.
 *
 * <p>Sem porta informada, a porta é escolhida por {@link PortaHttp}.
 */
@SpringBootApplication(exclude = { UserDetailsServiceAutoConfiguration.class })
@EntityScan("com.galrinia.mobile.modelo")
@EnableScheduling
public class GalriNiaMobileApplication {

    public static void main(String[] args) {

        SpringApplication app = new SpringApplication(GalriNiaMobileApplication.class);

        // Porta não informada pelo usuário (propriedade, variável ou --server.port)
        // => escolhe uma e a define como padrão. Se a pessoa definiu, respeitamos a escolha dela.
        if (!portaInformada(args)) {
            // The port list comes from the sj.http.portas system property, which may be absent.
            // PortaHttp decides what to do when it is missing.
            int porta = PortaHttp.escolher(System.getProperty("sj.http.portas"));
            // Default properties have the lowest precedence in Spring Boot, so a server.port set
            // in a config file still overrides the chosen port.
            app.setDefaultProperties(Collections.singletonMap("server.port", String.valueOf(porta)));
        }

        app.run(args);
    }

    /** A porta foi informada pelo usuário (em vez de decidirmos automaticamente)? */
    private static boolean portaInformada(String[] args) {
        for (String arg : args) {
            // Only the "--server.port=value" form counts as a port given on the command line.
            if (arg.startsWith("--server.port=")) return true;
        }
        return System.getProperty("server.port") != null || System.getenv("SERVER_PORT") != null;
    }
}

/*
 * Adds a second, HTTPS connector to the embedded Tomcat, leaving the HTTP one as it is. The
 * customizer first decides whether HTTPS is on, then scans for a free port, then asks
 * CertificadoDinamico to prepare the keystore and its password. It builds a PKCS12-backed
 * connector, adds it to the factory and hands it to the certificate object. Every failure path
 * logs and returns before touching the factory, so HTTP still starts.
 */
package com.galrinia.mobile.api.config;

import com.galrinia.mobile.api.aplicacao.ConfigAplicacao;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Cria um conector HTTPS adicional no Tomcat embutido, ao lado do HTTP.
 *
 * <p>Liga conforme a flag sj.https.ativo ou, se ela estiver vazia, conforme a
 * tela de Configuracoes. O certificado vem de {@link CertificadoDinamico}.
 */
@Configuration
public class HttpsConfig {

    private static final Logger log = LoggerFactory.getLogger(HttpsConfig.class);

    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> conectorHttps(
            @Value("${sj.https.porta:8443}") int porta,
            @Value("${sj.https.ativo:}") String forcado,
            CertificadoDinamico certificado) {
        // The lambda runs when Spring Boot applies customizers to the Tomcat factory, so the
        // on/off decision, the port scan and the certificate preparation all happen then, not when
        // the bean is created.
        return fabrica -> {
            /* a flag, quando preenchida, vale mais que a tela de Configuracoes */
            boolean ligado = forcado.trim().isEmpty()
                    ? ConfigAplicacao.httpsAtivoNaConfiguracao()
                    : Boolean.parseBoolean(forcado.trim());
            // A non-positive port also disables HTTPS even when the flag says true, e.g.
            // sj.https.porta=0.
            if (!ligado || porta <= 0) {
                log.info("HTTPS desligado (nao e necessario; ligue em Configuracoes > Avancado"
                        + " so para instalar como app no Android).");
                return;
            }

            /* porta ocupada: procura a proxima livre nas 10 seguintes */
            int livre = portaLivre(porta, porta + 10);
            // With the default 8443 the scan covers 8443 through 8453 inclusive, eleven ports; -1
            // means all were taken.
            if (livre < 0) {
                log.warn("HTTPS desligado: portas {} a {} ocupadas. O HTTP segue normal.",
                        porta, porta + 10);
                return;
            }
            if (livre != porta) {
                log.warn("Porta {} ocupada (Tomcat do app atual?): HTTPS vai usar a {}.",
                        porta, livre);
            }

            final String senha;
            try {
                // garantir must succeed before senhaServidor and before keystoreServidor is read
                // by path further down; a throw here returns before any connector exists.
                certificado.garantir();
                senha = certificado.senhaServidor();
            } catch (Exception e) {
                log.error("HTTPS desligado: nao consegui preparar o certificado", e);
                return;
            }

            // Passing the NIO protocol class name is what makes the cast of getProtocolHandler to
            // Http11NioProtocol below valid.
            Connector conector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            conector.setPort(livre);
            conector.setScheme("https");
            conector.setSecure(true);

            /* compactacao configurada direto no conector novo */
            Http11NioProtocol protocolo = (Http11NioProtocol) conector.getProtocolHandler();
            protocolo.setSSLEnabled(true);
            protocolo.setCompression("on");
            protocolo.setCompressibleMimeType("application/json,text/html,text/css,"
                    + "application/javascript,image/svg+xml");

            SSLHostConfig ssl = new SSLHostConfig();
            // The certificate entry belongs to this SSLHostConfig and is read from the PKCS12
            // keystore under CertificadoDinamico.ALIAS with the password fetched above.
            SSLHostConfigCertificate cert = new SSLHostConfigCertificate(
                    ssl, SSLHostConfigCertificate.Type.UNDEFINED);
            cert.setCertificateKeystoreFile(certificado.keystoreServidor().getAbsolutePath());
            cert.setCertificateKeystorePassword(senha);
            cert.setCertificateKeystoreType("PKCS12");
            cert.setCertificateKeyAlias(CertificadoDinamico.ALIAS);
            ssl.addCertificate(cert);
            conector.addSslHostConfig(ssl);

            // The connector is registered with the factory first, then passed to the certificate
            // object, which keeps a reference to it.
            fabrica.addAdditionalTomcatConnectors(conector);
            certificado.usarConector(conector);
            log.info("HTTPS ligado na porta {} — certificado acompanha o IP da rede sozinho.", livre);
        };
    }

    /**
     * Primeira porta livre no intervalo, ou -1. Testa ligando e soltando um
     * ServerSocket em cada porta.
     */
    static int portaLivre(int de, int ate) {
        // Both bounds are inclusive.
        for (int p = de; p <= ate; p++) {
            try (ServerSocket teste = new ServerSocket()) {
                // With address reuse off, a port still held by a closing connection fails to bind
                // and is treated as busy.
                teste.setReuseAddress(false);
                // InetSocketAddress(p) binds the wildcard address, the same kind of bind the
                // connector will make; try-with-resources releases the port right after the test.
                teste.bind(new InetSocketAddress(p));
                return p;
            } catch (Exception ocupada) {
                /* tenta a proxima */
            }
        }
        return -1;
    }
}

/*
 * Starts the server with sj.https.ativo=true and checks that the CA it hands out lets a plain Java
 * client reach it over HTTPS. The test first reads /api/instalacao over HTTP to learn the HTTPS
 * port. It then downloads the CA in PEM form and checks that its first base64 line appears in the
 * Windows and Apple install files. Finally it builds a trust store holding only that CA and
 * requests the HTTPS port with it.
 */
package com.galrinia.mobile.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.Ambiente;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Com sj.https.ativo o servidor cria a CA, o certificado e o conector HTTPS. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "sj.https.ativo=true")
class HttpsTest {

    @Autowired private TestRestTemplate rest;

    @BeforeAll
    static void ambiente() throws Exception {
        Ambiente.conectado(HttpsTest.class);
    }

    @Test
    void httpsComACaBaixadaDoServidor() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> info = rest.getForObject("/api/instalacao", Map.class);
        assertThat(info).containsEntry("httpsAtivo", true).containsEntry("certificado", true);
        // The port comes from the server and must fall between 8443 and 8453.
        int portaHttps = (Integer) info.get("portaHttps");
        assertThat(portaHttps).isBetween(8443, 8453);

        byte[] ca = rest.getForObject("/certificado", byte[].class);
        String pem = new String(ca, StandardCharsets.US_ASCII);
        assertThat(pem).startsWith("-----BEGIN CERTIFICATE-----");
        // Index 1 is the first line after the BEGIN header; both install files must embed it.
        String corpo = pem.split("\n")[1];
        assertThat(rest.getForObject("/certificado/windows", String.class)).contains("echo " + corpo, "certutil -user -addstore Root");
        assertThat(rest.getForObject("/certificado/apple", String.class)).contains("<data>" + corpo, "com.apple.security.root");

        // A keystore loaded with null starts empty, so the downloaded CA is the only trusted entry
        // and the handshake succeeds only if the server's certificate chains to it.
        KeyStore confiaveis = KeyStore.getInstance(KeyStore.getDefaultType());
        confiaveis.load(null, null);
        confiaveis.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(ca)));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confiaveis);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:" + portaHttps + "/api/instalacao").openConnection();
        https.setSSLSocketFactory(ssl.getSocketFactory());
        // getResponseCode opens the connection, so the TLS handshake happens here.
        assertThat(https.getResponseCode()).isEqualTo(200);
        assertThat(new String(https.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).contains("\"httpsAtivo\":true");

        // No Linux o instalador responde com o passo a passo.
        assertThat(Ambiente.post(rest, Ambiente.entrar(rest, "1234"), "/api/https/instalar-neste-computador", null).getBody())
            .containsEntry("mensagem", "Neste sistema instale pelo passo a passo (Baixar certificado).");
    }
}

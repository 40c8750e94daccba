/*
 * Checks that the server certificate kept in a temporary folder is issued on the first call and
 * reissued only when a new IP shows up, always under the same CA. garantir answers true when it
 * issued a certificate and false when it left the files alone. The IP list is read through a
 * supplier, so the test changes it between calls.
 */
package com.galrinia.mobile.api.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O certificado do servidor e reemitido so quando aparece um IP novo, sempre pela mesma CA. */
class CertificadoDinamicoTest {

    @TempDir File pasta;

    @Test
    void ipNovoReemiteOCertificadoComAMesmaCa() throws Exception {
        List<String> ips = new ArrayList<>(List.of("192.0.2.10"));
        // The lambda returns the live list, so later add and remove calls change what garantir
        // sees.
        CertificadoDinamico certificado = new CertificadoDinamico(pasta, () -> ips);
        assertThat(certificado.garantir()).isTrue();
        // The CA text is saved here and compared after the reissue to show the CA file did not
        // change.
        String ca = Files.readString(certificado.certificadoCa().toPath());
        assertThat(certificado.garantir()).isFalse();

        ips.add("198.51.100.7");
        assertThat(certificado.garantir()).isTrue();
        // The server keystore is PKCS12, opened with the server password, and the certificate
        // under ALIAS lists the loopback address plus both IPs.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(certificado.keystoreServidor())) {
            ks.load(in, certificado.senhaServidor().toCharArray());
        }
        assertThat(CertificadoDinamico.ipsDoCertificado((X509Certificate) ks.getCertificate(CertificadoDinamico.ALIAS)))
            .contains("127.0.0.1", "192.0.2.10", "198.51.100.7");
        assertThat(Files.readString(certificado.certificadoCa().toPath())).isEqualTo(ca);

        // Um IP que some nao reemite.
        ips.remove(0);
        // The current certificate still covers the remaining IP, so losing one is not a reason to
        // reissue.
        assertThat(certificado.garantir()).isFalse();
    }
}

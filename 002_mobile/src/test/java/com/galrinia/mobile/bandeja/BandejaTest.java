/*
 * Checks the tray's rules as pure functions: reading sc.exe query output into a service state,
 * combining that state with whether the server answered, wording the uptime, and pulling a string
 * field from the install JSON. The last test starts Bandeja in a child JVM to draw the panel into
 * a PNG, and it runs only when a display exists.
 */
package com.galrinia.mobile.bandeja;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.galrinia.mobile.bandeja.Bandeja.EstadoServico;
import com.galrinia.mobile.bandeja.Bandeja.Situacao;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** As regras da bandeja: saida do sc.exe, tempo ligado, resposta do servidor e a foto do painel. */
class BandejaTest {

    @TempDir File pasta;

    @Test
    void estadoDoServicoPelaSaidaDoSc() {
        // estadoDoSc reads the STATE line, so 4 RUNNING, 2 START_PENDING, 3 STOP_PENDING and 1
        // STOPPED each map to their state.
        assertThat(Bandeja.estadoDoSc("SERVICE_NAME: GalriNiaMobile\n        STATE              : 4  RUNNING\n"))
            .isEqualTo(EstadoServico.RODANDO);
        assertThat(Bandeja.estadoDoSc("        STATE              : 2  START_PENDING")).isEqualTo(EstadoServico.LIGANDO);
        assertThat(Bandeja.estadoDoSc("        STATE              : 3  STOP_PENDING")).isEqualTo(EstadoServico.PARANDO);
        assertThat(Bandeja.estadoDoSc("        STATE              : 1  STOPPED")).isEqualTo(EstadoServico.PARADO);
        // The OpenService failure with 1060 means the service is not installed, while any other
        // text, such as an access error, gives DESCONHECIDO.
        assertThat(Bandeja.estadoDoSc("[SC] OpenService FAILED 1060:")).isEqualTo(EstadoServico.NAO_EXISTE);
        assertThat(Bandeja.estadoDoSc("Acesso negado.")).isEqualTo(EstadoServico.DESCONHECIDO);

        // A running service counts as working only when the server also answered, and without an
        // answer it is still starting; a missing service is NAO_INSTALADO even when the answer is
        // true.
        assertThat(Bandeja.situacao(EstadoServico.RODANDO, true)).isEqualTo(Situacao.FUNCIONANDO);
        assertThat(Bandeja.situacao(EstadoServico.RODANDO, false)).isEqualTo(Situacao.LIGANDO);
        assertThat(Bandeja.situacao(EstadoServico.DESCONHECIDO, false)).isEqualTo(Situacao.PARADO);
        assertThat(Bandeja.situacao(EstadoServico.NAO_EXISTE, true)).isEqualTo(Situacao.NAO_INSTALADO);
    }

    @Test
    void ligadoDesdeEmPalavras() {
        LocalDateTime agora = LocalDateTime.of(2026, 7, 2, 12, 5);
        // 08:42:10 to 12:05 is 3 h 22 min 50 s, and the seconds are dropped, so the text reads 3 h
        // 22 min after the date as day and month.
        assertThat(Bandeja.ligadoDesde("2026-07-02T08:42:10", agora)).isEqualTo("Ligado desde 02/07 às 08:42 (há 3 h 22 min)");
        // Text that is not a date time gives an empty string, not an exception.
        assertThat(Bandeja.ligadoDesde("ontem", agora)).isEmpty();
        // A negative duration, such as a start time ahead of the clock, reads as just now.
        assertThat(Bandeja.tempo(Duration.ofSeconds(-30))).isEqualTo("agora mesmo");
        assertThat(Bandeja.tempo(Duration.ofMinutes(59))).isEqualTo("há 59 min");
        // 120 minutes shows whole hours with no minutes; 24 h gives the singular day and 49 h
        // truncates to 2 days.
        assertThat(Bandeja.tempo(Duration.ofMinutes(120))).isEqualTo("há 2 h");
        assertThat(Bandeja.tempo(Duration.ofHours(24))).isEqualTo("há 1 dia");
        assertThat(Bandeja.tempo(Duration.ofHours(49))).isEqualTo("há 2 dias");
    }

    @Test
    void campoDoJsonDaInstalacao() {
        // The JSON has a space before the colon after versao, which campo must accept.
        String json = "{\"portaHttp\":8080,\"versao\" : \"2.0.0\",\"iniciadoEm\":\"2026-12-17T10:55:21\"}";
        assertThat(Bandeja.campo(json, "versao")).isEqualTo("2.0.0");
        assertThat(Bandeja.campo(json, "iniciadoEm")).isEqualTo("2026-12-17T10:55:21");
        // campo returns only quoted string values, so the numeric portaHttp gives null.
        assertThat(Bandeja.campo(json, "portaHttp")).isNull();
    }

    @Test
    void fotoDoPainel() throws Exception {
        // Skipped without DISPLAY; the child JVM gets the same classpath and runs Bandeja with
        // --imagem-painel, the PARADO state and the output path.
        assumeTrue(System.getenv("DISPLAY") != null, "sem tela (rode com xvfb-run)");
        File png = new File(pasta, "painel.png");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Bandeja.class.getName(), "--imagem-painel", "PARADO", png.getPath())
            .inheritIO().start();
        // A zero exit code and a readable image at least 1040 pixels wide are what the test asks
        // of the panel picture.
        assertThat(p.waitFor()).isZero();
        BufferedImage imagem = ImageIO.read(png);
        assertThat(imagem.getWidth()).isGreaterThanOrEqualTo(1040);
    }
}

/*
 * Checks the print queue's rules with a fake printer that throws until it is switched on. A job
 * retries with growing waits, moves to the failures after the eighth attempt, survives a new
 * service on the same folder, and after a reprint lands in history while the folder empties. Each
 * call to fila() builds a new service on the same folder, which stands for a server restart.
 */
package com.galrinia.mobile.servico;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrinia.mobile.util.print.JobImpressao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Regras da fila: tentativas com espera crescente, FALHOU no fim, disco e reimpressao. */
class FilaImpressaoServiceTest {

    /**
     * The queue's disk store; the final check that it is empty shows printed jobs leave no file
     * behind.
     */
    @TempDir File pasta;

    private final List<String> impressos = new ArrayList<>();
    /**
     * False by default, so every print throws "sem papel" until the test switches it on.
     */
    private boolean impressoraLigada;

    private FilaImpressaoService fila() {
        FilaImpressaoService fila = new FilaImpressaoService();
        // The printer callback either throws or records the job's description, which the test
        // later compares.
        fila.configurar(pasta, job -> {
            if (!impressoraLigada) {
                throw new IllegalStateException("sem papel");
            }
            impressos.add(job.getDescricao());
        });
        return fila;
    }

    @Test
    void jobQueNaoSaiEsperaCadaVezMaisEFalhaNaOitavaTentativa() {
        FilaImpressaoService fila = fila();
        // The arguments are the description, the printer key and the bytes to print.
        fila.enfileirar("PEDIDO BAR", "BAR", new byte[] { 1 });

        long[] esperas = new long[4];
        for (int i = 0; i < 4; i++) {
            JobImpressao job = fila.getPendentes().get(0);
            long antes = System.currentTimeMillis();
            fila.processarPendentes();
            // The wait is measured from just before the call, so each value can run over by the
            // call's own time, which is why the checks allow a one-second range.
            esperas[i] = job.getProximaTentativaEm() - antes;
            // Ainda nao venceu a espera: a rodada seguinte nao tenta.
            fila.processarPendentes();
            assertThat(job.getTentativas()).isEqualTo(i + 1);
            // Setting the next try to 0 makes the job due at once, so the loop needs no real
            // waiting.
            job.setProximaTentativaEm(0);
        }
        // Waits go 15 s, 30 s, and by the fourth try 60 s; the third is not checked.
        assertThat(esperas[0]).isBetween(15_000L, 16_000L);
        assertThat(esperas[1]).isBetween(30_000L, 31_000L);
        assertThat(esperas[3]).isBetween(60_000L, 61_000L);

        // Attempts five to eight; after the eighth the job leaves the pending list for the
        // failures and keeps its last error.
        for (int i = 4; i < 8; i++) {
            fila.getPendentes().get(0).setProximaTentativaEm(0);
            fila.processarPendentes();
        }
        assertThat(fila.getPendentes()).isEmpty();
        JobImpressao falhou = fila.getFalhas().get(0);
        assertThat(falhou.getTentativas()).isEqualTo(8);
        assertThat(falhou.getUltimoErro()).isEqualTo("sem papel");

        // Depois de reiniciar o servidor, o job segue na fila (no disco).
        FilaImpressaoService reiniciada = fila();
        assertThat(reiniciada.getFalhas()).extracting(JobImpressao::getId).containsExactly(falhou.getId());

        impressoraLigada = true;
        // reimprimir puts the failed job back as pending, and only the next processarPendentes
        // prints it.
        reiniciada.reimprimir(falhou.getId());
        reiniciada.processarPendentes();
        assertThat(impressos).containsExactly("PEDIDO BAR");
        assertThat(reiniciada.getFalhas()).isEmpty();
        assertThat(reiniciada.getHistorico()).extracting(JobImpressao::getStatus).containsExactly("IMPRESSO");
        assertThat(pasta.listFiles()).isEmpty();
    }
}

/*
 * Sends a job's raw bytes to a named printer through the Java print service, and on Windows it
 * also queries PowerShell before and after printing. enviar looks up the print service and rejects
 * the job if a cached or freshly read printer status contains an error keyword. It then prints
 * under a job name built from the id and polls the spooler queue until that name disappears. The
 * status cache is shared across calls and keyed by printer name. A spooler timeout writes "Error"
 * into that cache, so the next send to that printer within ten seconds fails before printing.
 */
package com.galrinia.mobile.util.print;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransporteWindowsSpooler implements TransporteImpressao {

    private static final Logger log = LoggerFactory.getLogger(TransporteWindowsSpooler.class);

    /** Validade de 10s do cache de status da impressora. */
    private static final long STATUS_CACHE_MS = 10_000;
    /** Quanto tempo esperamos o cupom sair do spooler. */
    private static final long TIMEOUT_SAIDA_SPOOLER_MS = 20_000;
    private static final long INTERVALO_POLL_MS = 2_000;

    /**
     * Immutable pair of the raw PrinterStatus text and the millisecond time it was read, used to
     * age cache entries.
     */
    private static final class StatusImpressora {
        final String status;
        final long consultadoEm;
        StatusImpressora(String status, long consultadoEm) {
            this.status = status;
            this.consultadoEm = consultadoEm;
        }
    }

    /**
     * ConcurrentHashMap lets concurrent enviar calls share entries; two threads may both query and
     * overwrite the same printer's entry.
     */
    private final Map<String, StatusImpressora> statusCache = new ConcurrentHashMap<>();

    @Override
    public void enviar(JobImpressao job) throws Exception {
        PrintService service = encontrarImpressora(job.getImpressora());
        if (service == null) {
            throw new IllegalStateException("Impressora nao encontrada no sistema: " + job.getImpressora());
        }

        // Both the status check and the spooler wait depend on PowerShell, so they run only on
        // Windows; on other systems the job is printed and nothing more.
        if (ehWindows()) {
            String status = statusDaImpressora(job.getImpressora());
            if (statusIndicaProblema(status)) {
                throw new IllegalStateException("Impressora '" + job.getImpressora()
                        + "' com problema no Windows: " + status);
            }
        }

        // Needs an id of at least 8 characters, otherwise substring throws; an id starting
        // "a1b2c3d4" gives "SJ-a1b2c3d4", the name the spooler poll later searches for.
        String nomeJob = "SJ-" + job.getId().substring(0, 8);
        PrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
        atributos.add(new JobName(nomeJob, null));

        DocPrintJob printJob = service.createPrintJob();
        // AUTOSENSE leaves the print service to detect the format of the raw bytes.
        Doc doc = new SimpleDoc(job.getDados(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        printJob.print(doc, atributos);

        if (ehWindows()) aguardarSaidaDoSpooler(job.getImpressora(), nomeJob);
    }

    /** Status do Windows que indicam erro impedem o envio. */
    static boolean statusIndicaProblema(String status) {
        // Null or blank means unknown rather than faulty, so a failed PowerShell query lets the
        // job proceed.
        if (status == null || status.trim().isEmpty()) return false;
        String s = status.toLowerCase();
        // Keywords are matched as substrings, so "PaperOut" is rejected through "paper" while
        // "Normal" passes.
        return s.contains("error")
                || s.contains("offline")
                || s.contains("paper")
                || s.contains("jam")
                || s.contains("door")
                || s.contains("notavailable")
                || s.contains("paused")
                || s.contains("manualfeed");
    }

    private String statusDaImpressora(String nomeImpressora) {
        StatusImpressora cacheado = statusCache.get(nomeImpressora);
        // Example: a status read at t=0 ms is reused until t=9999 ms; at t=10000 ms PowerShell
        // runs again.
        if (cacheado != null && System.currentTimeMillis() - cacheado.consultadoEm < STATUS_CACHE_MS) {
            return cacheado.status;
        }
        String status = powershell("(Get-Printer -Name '" + escapar(nomeImpressora)
                + "' -ErrorAction SilentlyContinue).PrinterStatus", 10);
        // Empty results are cached too, so a failed query counts as healthy for the next ten
        // seconds.
        statusCache.put(nomeImpressora, new StatusImpressora(status, System.currentTimeMillis()));
        return status;
    }

    /**
     * Espera o job sair da fila do spooler. Se não sair no prazo, remove o job da fila,
     * marca a impressora com erro no cache e falha.
     */
    private void aguardarSaidaDoSpooler(String impressora, String nomeJob) throws Exception {
        long limite = System.currentTimeMillis() + TIMEOUT_SAIDA_SPOOLER_MS;
        String filtro = "Get-PrintJob -PrinterName '" + escapar(impressora)
                + "' -ErrorAction SilentlyContinue | Where-Object { $_.DocumentName -like '*"
                + escapar(nomeJob) + "*' }";
        while (System.currentTimeMillis() < limite) {
            // Each pass sleeps before checking, so the first poll comes two seconds after printing
            // and at most ten polls fit before the deadline.
            Thread.sleep(INTERVALO_POLL_MS);
            String resultado = powershell("(" + filtro + " | Measure-Object).Count", 10);
            // Only an exact count of 0 ends the wait; an empty result from a failed query keeps
            // polling.
            if ("0".equals(resultado.trim())) return;
        }
        // Removes the stuck job through the same name filter before failing.
        powershell(filtro + " | Remove-PrintJob -ErrorAction SilentlyContinue", 10);
        // The lowercased "error" matches statusIndicaProblema, so the next send within ten seconds
        // fails without calling PowerShell.
        statusCache.put(impressora, new StatusImpressora("Error", System.currentTimeMillis()));
        throw new IllegalStateException("Cupom nao saiu na impressora '" + impressora
                + "' (preso no spooler do Windows)");
    }

    private PrintService encontrarImpressora(String nome) {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService service : services) {
            // The first case-insensitive name match wins; a null name matches nothing, so enviar
            // throws.
            if (service.getName().equalsIgnoreCase(nome)) return service;
        }
        return null;
    }

    private static boolean ehWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static String escapar(String s) {
        // Doubles single quotes, the escape inside a PowerShell single-quoted string: Caixa's
        // becomes Caixa''s.
        return s.replace("'", "''");
    }

    /** Invoca o PowerShell. Qualquer falha ou timeout retorna "". */
    private String powershell(String comando, int timeoutSegundos) {
        try {
            ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-Command", comando);
            // Merges stderr into stdout so one reader drains both streams, and error text becomes
            // part of the result.
            pb.redirectErrorStream(true);
            Process proc = pb.start();

            // Read on its own thread, so a hung PowerShell cannot hold off the timeout.
            StringBuilder saida = new StringBuilder();
            FutureTask<Void> leitura = new FutureTask<>(() -> {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(proc.getInputStream()))) {
                    String linha;
                    while ((linha = reader.readLine()) != null) {
                        if (saida.length() > 0) saida.append('\n');
                        saida.append(linha.trim());
                    }
                }
                return null;
            });
            Thread leitor = new Thread(leitura, "saida-powershell");
            // As a daemon, a reader that is still blocked does not keep the JVM from exiting.
            leitor.setDaemon(true);
            leitor.start();

            // On timeout the process is killed and "" is returned without waiting for the reader.
            if (!proc.waitFor(timeoutSegundos, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                return "";
            }
            // Waits for the reader so saida is complete and visible here; a read error arrives as
            // ExecutionException and ends in the catch.
            leitura.get();
            return saida.toString();
        } catch (Exception e) {
            log.warn("Falha ao executar PowerShell para diagnostico de impressora: {}", e.getMessage());
            return "";
        }
    }
}

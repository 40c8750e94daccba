package com.galrinia.mobile.api.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Instala a autoridade certificadora na confianca da propria maquina.
 *
 * <p>Usa os comandos do sistema (certutil no Windows, security no Mac), que
 * podem abrir um dialogo pedindo confirmacao ou senha ao usuario.
 */
@Component
public class InstaladorCertificadoSistema {

    private static final Logger log = LoggerFactory.getLogger(InstaladorCertificadoSistema.class);

    /** tempo maximo esperando o usuario responder o dialogo do SO */
    private static final long ESPERA_SEGUNDOS = 120;

    @Inject
    private CertificadoDinamico certificado;

    /**
     * ok tells whether trust was installed; mensagem is the text for the user.
     */
    public static class Resultado {
        private final boolean ok;
        private final String mensagem;

        public boolean isOk() {
            return ok;
        }

        public String getMensagem() {
            return mensagem;
        }

        public Resultado(final boolean ok, final String mensagem) {
            this.ok = ok;
            this.mensagem = mensagem;
        }
    }

    /**
     * Never throws: every failure, including failures to start a process, becomes a Resultado with
     * ok false.
     */
    public Resultado instalar() {
        File ca = certificado.certificadoCa();
        if (!ca.isFile()) {
            return new Resultado(false, "O certificado ainda não foi gerado. Reinicie o servidor.");
        }
        // A missing os.name becomes empty, matches neither branch, and gets the manual steps
        // message.
        String sistema = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            if (sistema.contains("win")) {
                /* sem -user: confianca raiz para a maquina inteira. Se falhar,
                 * tenta a instalacao so para o usuario atual. */
                Saida maquina = rodar(Arrays.asList("certutil", "-addstore", "-f", "Root",
                        ca.getAbsolutePath()));
                // The machine store usually needs elevation; when it fails, the current user's
                // store is tried next.
                if (maquina.codigo == 0) {
                    return new Resultado(true,
                            "Certificado instalado para todos os usuários deste computador.");
                }
                Saida usuario = rodar(Arrays.asList("certutil", "-user", "-addstore", "-f",
                        "Root", ca.getAbsolutePath()));
                if (usuario.codigo == 0) {
                    return new Resultado(true, "Certificado instalado neste computador.");
                }
                // Both outputs are logged because either attempt may explain the failure.
                log.warn("certutil falhou: {} / {}", maquina.texto, usuario.texto);
                return new Resultado(false, "O Windows não instalou. Clique de novo e responda "
                        + "Sim na pergunta do Windows.");
            }
            if (sistema.contains("mac")) {
                /* chaveiro de login do usuario, nao o do sistema */
                String chaveiro = System.getenv("HOME") + "/Library/Keychains/login.keychain-db";
                Saida saida = rodar(Arrays.asList("/usr/bin/security", "add-trusted-cert", "-r",
                        "trustRoot", "-p", "ssl", "-k", chaveiro, ca.getAbsolutePath()));
                /* confirma pelos ajustes de confianca, nao so pelo codigo de saida */
                if (saida.codigo == 0 && confiancaGravadaNoMac()) {
                    return new Resultado(true, "Certificado instalado neste Mac.");
                }
                log.warn("security add-trusted-cert ({}): {}", saida.codigo, saida.texto);
                // Exit code 0 without the trust in place gets a different message than a failed
                // command.
                return new Resultado(false, saida.codigo == 0
                        ? "O Mac não gravou a confiança. Rode o app fora de ambientes restritos "
                                + "e tente de novo."
                        : "O Mac não instalou. Clique de novo e digite a senha do Mac quando "
                                + "ele pedir.");
            }
            return new Resultado(false, "Neste sistema instale pelo passo a passo "
                    + "(Baixar certificado).");
        } catch (Exception e) {
            log.error("Falha ao instalar o certificado no sistema", e);
            return new Resultado(false, "Não consegui instalar: " + e.getMessage());
        }
    }

    /**
     * Le os ajustes de confianca do chaveiro do usuario e verifica se a
     * autoridade aparece neles. So leitura.
     */
    private static boolean confiancaGravadaNoMac() {
        try {
            Saida saida = rodar(Arrays.asList("/usr/bin/security", "dump-trust-settings"));
            // Matches the CA name in the dump; if the CA is issued under another name, this check
            // always fails.
            return saida.texto.contains("GalriNia Mobile CA");
        } catch (Exception e) {
            // Any error while reading counts as not trusted.
            return false;
        }
    }

    private static final class Saida {
        final int codigo;
        final String texto;

        Saida(int codigo, String texto) {
            this.codigo = codigo;
            this.texto = texto;
        }
    }

    /** Roda o comando e devolve o codigo de saida e o texto impresso (com stderr). */
    private static Saida rodar(List<String> comando) throws Exception {
        // stderr is merged into stdout, so texto also carries the command's error messages.
        Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        // The output is read while the command runs, so a long output cannot fill the pipe and
        // stall the command.
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        FutureTask<Void> leitura = new FutureTask<>(() -> {
            try (InputStream in = processo.getInputStream()) {
                byte[] buffer = new byte[4096];
                int lidos;
                // read returns -1 at end of stream, which ends the loop.
                while ((lidos = in.read(buffer)) > 0) {
                    saida.write(buffer, 0, lidos);
                }
            }
            return null;
        });
        Thread leitor = new Thread(leitura, "saida-comando");
        leitor.setDaemon(true);
        leitor.start();
        // The timeout covers the user answering the OS dialog; -1 is nonzero, so callers treat it
        // as failure.
        if (!processo.waitFor(ESPERA_SEGUNDOS, TimeUnit.SECONDS)) {
            processo.destroyForcibly();
            return new Saida(-1, "tempo esgotado esperando a confirmacao");
        }
        leitura.get();
        // Output is decoded with the platform default charset.
        return new Saida(processo.exitValue(),
                new String(saida.toByteArray(), Charset.defaultCharset()).trim());
    }
}

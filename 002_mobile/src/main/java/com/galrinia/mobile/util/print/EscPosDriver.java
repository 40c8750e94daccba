package com.galrinia.mobile.util.print;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Comandos ESC/POS para impressora termica, escritos direto no stream (quem
 * chama pode intercalar bytes proprios, como o QR code).
 *
 * <p>O texto sai na pagina de codigo 850 (ESC t 2), que tem os acentos do
 * portugues.
 */
public class EscPosDriver {

    private static final int ESC = 0x1b;
    private static final int GS = 0x1d;
    private static final int LF = 0x0a;

    /** Pagina de codigo 850 (Multilingual Latin I). */
    private static final int PAGINA_CP850 = 2;
    private static final Charset CP850 = Charset.forName("IBM850");

    private final OutputStream saida;

    public EscPosDriver(OutputStream saida) {
        this.saida = saida;
    }

    /** ESC @ (reinicia a impressora) e ESC t (pagina de codigo). */
    public void init() throws IOException {
        escrever(ESC, '@');
        escrever(ESC, 't', PAGINA_CP850);
    }

    /** ESC a: "left", "center" ou "right" (qualquer outro valor alinha a esquerda). */
    public void setAlign(String alinhamento) throws IOException {
        int n = "center".equals(alinhamento) ? 1 : "right".equals(alinhamento) ? 2 : 0;
        escrever(ESC, 'a', n);
    }

    /** ESC E: negrito. */
    public void setBold(boolean negrito) throws IOException {
        escrever(ESC, 'E', negrito ? 1 : 0);
    }

    /**
     * GS !: "normal", "double_height" (altura dupla), "big" (largura e altura
     * duplas) ou "triple" (largura e altura triplas: 16 colunas).
     */
    public void setSize(String tamanho) throws IOException {
        int n;
        if ("big".equals(tamanho)) {
            n = 0x11;
        } else if ("double_height".equals(tamanho)) {
            n = 0x01;
        } else if ("triple".equals(tamanho)) {
            n = 0x22;
        } else {
            n = 0x00;
        }
        escrever(GS, '!', n);
    }

    /** ESC M: fonte B (menor) ou de volta a fonte A. */
    public void setFontB(boolean fonteB) throws IOException {
        escrever(ESC, 'M', fonteB ? 1 : 0);
    }

    /** O texto e uma quebra de linha; nulo imprime a linha vazia. */
    public void println(String texto) throws IOException {
        if (texto != null) {
            saida.write(texto.getBytes(CP850));
        }
        saida.write(LF);
    }

    /** GS V B: avanca o papel ate a guilhotina e faz o corte parcial. */
    public void cut() throws IOException {
        escrever(GS, 'V', 66, 0);
    }

    private void escrever(int... bytes) throws IOException {
        for (int b : bytes) {
            saida.write(b);
        }
    }
}

package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.servico.FilaImpressaoService;
import com.galrinia.mobile.servico.GerenciadorImpressao;
import com.galrinia.mobile.util.print.EscPosDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Imprime o QR code de compartilhamento do app na impressora de cupons.
 */
@Component
public class CupomCompartilhar {

    @Inject private FilaImpressaoService filaImpressao;

    /**
     * Enfileira o cupom e devolve a mensagem para mostrar.
     *
     * @param link     o endereço de acesso que vai no QR code
     * @param instalar se o cupom orienta a instalar o app (senão, a abrir)
     */
    public String imprimir(String link, boolean instalar) {
        ParametroSistema parametros = new ParametroSistema();
        parametros.ler();

        // The printer is checked before any bytes are built, so a blank setting fails fast.
        String impressora = parametros.getImpressoraCupons();
        if (impressora == null || impressora.trim().isEmpty()) {
            throw ApiException.invalido("Configure a impressora de Cupom em Configurações.");
        }

        // Anything other than PEDIDOS prints as COMANDA.
        String nomeApp = "PEDIDOS".equals(ConfigAplicacao.nomeApp()) ? "PEDIDOS" : "COMANDA";

        ByteArrayOutputStream papel = new ByteArrayOutputStream();
        try {
            EscPosDriver d = new EscPosDriver(papel);
            d.init();
            d.setAlign("center");

            d.setBold(true);
            d.setSize("big");
            d.println(nomeApp);
            d.setSize("normal");
            d.println(instalar ? "INSTALE O APP NO SEU CELULAR" : "ABRA O APP NO SEU CELULAR");
            d.setBold(false);
            d.println("");

            // The module size of 8 lies inside the 1 to 16 range that qrCode clamps to. A value of
            // 0 would become 1, and 20 would become 16.
            papel.write(qrCode(link, 8));

            d.println("");
            d.println(link);
            d.println("");

            d.setAlign("left");
            d.setBold(true);
            d.println(texto("1. Ligue o celular no MESMO Wi-Fi"));
            d.setBold(false);
            d.println(texto("   da casa (o mesmo do caixa)."));
            d.println(texto("   Com 4G/5G nao abre."));
            d.println(texto("2. Abra a camera e aponte para o codigo."));
            d.println(texto("3. Toque no link que aparecer."));
            if (instalar) {
                d.println(texto("4. Siga os passos na tela: certificado"));
                d.println(texto("   (so uma vez) e depois Instalar o app."));
            } else {
                d.println(texto("4. Entre com o seu codigo de acesso."));
            }

            d.cut();
        } catch (IOException e) {
            // An IOException while building the receipt becomes a validation error, and nothing is
            // queued.
            throw ApiException.invalido("Não consegui montar o cupom: " + e.getMessage());
        }

        // This description is what the queue panel lists for the job. The trimmed printer name is
        // the one that is used.
        filaImpressao.enfileirar("QR CODE — " + (instalar ? "instalar o app" : "abrir o app"), impressora.trim(), papel.toByteArray());
        return "QR Code enviado para a impressora " + impressora.trim() + ".";
    }

    /** Tira os acentos do texto para a impressora. */
    private static String texto(String s) {
        return GerenciadorImpressao.removeAccents(s);
    }

    /**
     * QR code em ESC/POS (GS ( k), em bytes crus: modelo, tamanho do módulo,
     * correção de erro, dados e o comando que imprime o símbolo.
     */
    static byte[] qrCode(String dados, int modulo) {
        // With US_ASCII, non-ASCII characters in the link are replaced by '?', and the length
        // below counts these bytes.
        byte[] conteudo = dados.getBytes(StandardCharsets.US_ASCII);
        // The length counts the data plus the three bytes written after the two length bytes. It
        // is sent low byte first: a 300-byte link gives 303, sent as 47 and 1, since 303 = 256 +
        // 47.
        int tamanho = conteudo.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // modelo (50 = modelo 2).
        escrever(out, 0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00);
        // tamanho do módulo, em pontos (1 a 16).
        escrever(out, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, Math.max(1, Math.min(16, modulo)));
        // nível de correção de erro (49 = M).
        escrever(out, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31);
        // grava os dados do símbolo.
        escrever(out, 0x1d, 0x28, 0x6b, tamanho & 0xff, (tamanho >> 8) & 0xff, 0x31, 0x50, 0x30);
        out.write(conteudo, 0, conteudo.length);
        // imprime o símbolo gravado.
        escrever(out, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30);
        return out.toByteArray();
    }

    private static void escrever(ByteArrayOutputStream out, int... bytes) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of each value.
        for (int b : bytes) out.write(b);
    }
}

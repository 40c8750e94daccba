/*
 * Checks the exact ESC/POS bytes EscPosDriver writes for each call, in call order, into an
 * in-memory stream.
 */
package com.galrinia.mobile.util.print;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** Os comandos ESC/POS que os cupons pedem. */
class EscPosDriverTest {

    @Test
    void comandosEAcentosNaPagina850() throws Exception {
        ByteArrayOutputStream papel = new ByteArrayOutputStream();
        // The driver writes into this byte stream, so the whole output can be compared at the end.
        EscPosDriver d = new EscPosDriver(papel);
        d.init();
        d.setAlign("center");
        d.setAlign("right");
        d.setAlign("left");
        d.setBold(true);
        d.setSize("big");
        d.setSize("double_height");
        d.setSize("triple");
        d.setSize("normal");
        d.setFontB(true);
        d.println("Pão");
        d.cut();
        // init sends ESC @ then ESC t 2 to select code page 850, so the accented letter goes out
        // as one byte and not as UTF-8. For GS ! the high nibble is width and the low nibble
        // height, so big is 0x11, double_height 0x01 and triple 0x22.
        assertThat(papel.toByteArray()).containsExactly(
            0x1b, '@', 0x1b, 't', 2,
            0x1b, 'a', 1, 0x1b, 'a', 2, 0x1b, 'a', 0,
            0x1b, 'E', 1,
            0x1d, '!', 0x11, 0x1d, '!', 0x01, 0x1d, '!', 0x22, 0x1d, '!', 0x00,
            0x1b, 'M', 1,
            'P', (byte) 0xc6, 'o', 0x0a,
            0x1d, 'V', 66, 0);
    }
}

package com.galrinia.mobile.util.pedido;

import java.util.List;

/**
 * Reserva de números de pedido por contador (bar, cozinha, delivery, cupom...).
 */
public interface SequenciaPedido {

    /**
     * Reserva números de pedido para as chaves informadas, devolvendo-os na mesma posição.
     */
    List<Integer> reservar(List<String> chaves);
}

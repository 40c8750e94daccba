/*
 * Sends one sold item to the COZINHA printer through the GerenciadorImpressao obtained from CDI,
 * using the sale held by the item itself.
 */
package com.galrinia.mobile.util.pedido.simples;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.servico.GerenciadorImpressao;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.inject.spi.CDI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImprimirPedidoNaCozinha {

    private static final Logger log = LoggerFactory.getLogger(ImprimirPedidoNaCozinha.class);

    public void imprimir(VendaProduto item, Empresa empresa) {
        try {
            GerenciadorImpressao impressaoService = CDI.current().select(GerenciadorImpressao.class).get();
            List<VendaProduto> itens = new ArrayList<>();
            itens.add(item);
            
            impressaoService.imprimirPedido(itens, item.getVenda(), "COZINHA");
            
            // Reached only when the print call returns, so a failed print leaves the item
            // unmarked. The catch only logs, letting the caller continue with other items.
            item.setImpressoPedido(true);
        } catch (Exception e) {
            log.error("Erro ao imprimir pedido na COZINHA via GerenciadorImpressao", e);
        }
    }
}

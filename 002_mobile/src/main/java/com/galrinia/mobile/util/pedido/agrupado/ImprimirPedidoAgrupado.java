/*
 * Prints a sale's items either grouped by category or item by item, through GerenciadorImpressao.
 * Both public methods build category records with AgruparPedido and then walk them. A record is
 * printed as one ticket when the company enables grouped printing and its category asks for it.
 * Otherwise each of its items is handed to ImprimirPedido for per-product routing. Printing and
 * reprinting differ only in the order number stamped on the items.
 */
package com.galrinia.mobile.util.pedido.agrupado;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.dto.ImpressaoPedidoPorCategoria;
import com.galrinia.mobile.servico.GerenciadorImpressao;
import com.galrinia.mobile.util.pedido.simples.ImprimirPedido;

import java.util.List;

import javax.enterprise.inject.spi.CDI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImprimirPedidoAgrupado {

    private static final Logger log = LoggerFactory.getLogger(ImprimirPedidoAgrupado.class);

    public void imprimir(Empresa empresa, List<VendaProduto> pedidos, Venda venda) {
        // Zero as the number means no override, so items keep whatever order number they already
        // have.
        processarImpressao(empresa, pedidos, venda, 0);
    }

    public void reimprimir(Empresa empresa, List<VendaProduto> pedidos, Venda venda, int pedido) {
        processarImpressao(empresa, pedidos, venda, pedido);
    }

    private void processarImpressao(Empresa empresa, List<VendaProduto> pedidos, Venda venda, int numeroPedidoOverride) {
        // Called outside the try, so the NegocioException for an empty list reaches the caller
        // instead of being logged.
        List<ImpressaoPedidoPorCategoria> registros = AgruparPedido.agrupar(pedidos, venda);

        try {
            // Obtém a instância do serviço via CDI.
            GerenciadorImpressao impressaoService = CDI.current().select(GerenciadorImpressao.class).get();
            
            boolean agrupadoPorCategoria = ParametroSistema.isAgruparImpressaoPorCategoria(empresa);

            // The catch wraps the whole loop, so an exception in one record skips every record
            // after it and is only logged.
            registros.forEach(registro -> {
        
                // Grouped printing needs both the company setting and the category flag. Otherwise
                // each item goes through per-product routing.
                if (agrupadoPorCategoria && Boolean.TRUE.equals(registro.getCategoria().getImprimirPedidoAgruado())) {
        
                    int numeroPedidoFinal = numeroPedidoOverride;
        
                    // Precedence is kitchen, then bar, then delivery, with PDV when no category
                    // flag is TRUE. A category flagged for both kitchen and bar prints only in the
                    // kitchen.
                    String tipoImpressora = "PDV"; // default
                    if (Boolean.TRUE.equals(registro.getCategoria().getImprimirPedidoAgruadoNaCozinha())) {
                        tipoImpressora = "COZINHA";
                    } else if (Boolean.TRUE.equals(registro.getCategoria().getImprimirPedidoAgruadoNoBar())) {
                        tipoImpressora = "BAR";
                    } else if (Boolean.TRUE.equals(registro.getCategoria().getImprimirPedidoAgruadoNoDelivery())) {
                        tipoImpressora = "DELIVERY";
                    }
                    
                    // Na reimpressão, aplica o número de pedido informado aos produtos
                    if (numeroPedidoFinal > 0) {
                        registro.getProdutos().forEach(p -> p.setNumeroPedido(numeroPedidoFinal));
                    }
                    
                    String nomeCategoria = registro.getCategoria().getDescricao();
        
                    // The category description is passed along as the ticket's heading, and the
                    // whole record's items go in one call.
                    impressaoService.imprimirPedido(registro.getProdutos(), venda, tipoImpressora, nomeCategoria);
        
                    // Marks only this record's products as printed.
                    registro.getProdutos().forEach(item -> item.setImpressoPedido(true));
        
                } else {
                    registro.getProdutos().forEach(item -> {
                        // Any number above zero overrides the item's number, while zero or a
                        // negative value leaves it untouched. Items whose product print flag is
                        // not TRUE are skipped inside ImprimirPedido.
                        if (numeroPedidoOverride > 0) item.setNumeroPedido(numeroPedidoOverride);
                        new ImprimirPedido().imprimir(item, empresa);
                    });
                }
            });
        
        } catch (Exception e) {
            log.error("Erro ao imprimir pedido agrupado via GerenciadorImpressao", e);
        }
    }
}

/*
 * Groups the VendaProduto items of one ProdutoCategoria with a table number, a launch timestamp
 * and a waiter name, as a Lombok data object.
 */
package com.galrinia.mobile.modelo.dto;

import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.modelo.VendaProduto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ImpressaoPedidoPorCategoria {
    private ProdutoCategoria categoria;
    private String numeroMesa;
    private Date dataHoraLancamento;
    private String garcom;
    @Builder.Default
    private List<VendaProduto> produtos = new ArrayList<>();
}

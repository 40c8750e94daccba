/*
 * Maps table produto_categoria to a JPA entity: a category description plus four Boolean flags
 * stored in the imprimir_pedido_agruado columns, one general and one each for kitchen, bar and
 * delivery. @Data supplies accessors and value equality over all fields.
 */
package com.galrinia.mobile.modelo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Data;

/**
 * Categoria de produto, com os destinos do pedido impresso agrupado por categoria.
 */
@Data
@Entity
@Table(name = "produto_categoria")
public class ProdutoCategoria implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come one at a time from sequence seq_produto_categoria.
     */
    @Id
    @SequenceGenerator(name = "seq_produto_categoria", sequenceName = "seq_produto_categoria", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_produto_categoria")
    @Column(name = "id")
    private Long id;

    @Column(name = "descricao")
    private String descricao;

    /**
     * Each flag starts false on an object built in Java, so it is stored as false unless set; a
     * row loaded with a null column still yields null here.
     */
    @Column(name = "imprimir_pedido_agruado")
    private Boolean imprimirPedidoAgruado = false;

    @Column(name = "imprimir_pedido_agruado_na_cozinha")
    private Boolean imprimirPedidoAgruadoNaCozinha = false;

    @Column(name = "imprimir_pedido_agruado_no_bar")
    private Boolean imprimirPedidoAgruadoNoBar = false;

    @Column(name = "imprimir_pedido_agruado_no_delivery")
    private Boolean imprimirPedidoAgruadoNoDelivery = false;
}

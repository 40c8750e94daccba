/*
 * Maps table venda_produto_adicional: an extra, or a pizza flavour when saborPizza is true, with a
 * name, a price and a cobrado flag. Many extras may point to one VendaProdutoAdicionalGrupo
 * through idvenda_produto_adicional_grupo.
 */
package com.galrinia.mobile.modelo.comanda;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Data;

/**
 * Adicional (ou sabor de pizza) que pode ser lancado junto de um produto.
 */
@Data
@Entity
@Table(name = "venda_produto_adicional")
public class VendaProdutoAdicional implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @SequenceGenerator(name = "seq_venda_produto_adicional", sequenceName = "seq_venda_produto_adicional", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_venda_produto_adicional")
    @Column(name = "id")
    private Long id;

    @Column(name = "nome")
    private String nome;

    /**
     * Starts at zero rather than null; VendaProdutoVendaProdutoAdicional copies this value when
     * the extra is attached, and skips the copy only when it is null.
     */
    @Column(name = "valor", precision = 10, scale = 2)
    private BigDecimal valor = BigDecimal.ZERO;

    /** Cobrado sempre, mesmo dentro da cota gratis do produto. */
    @Column(name = "cobrado")
    private Boolean cobrado = false;

    /**
     * False by default, which marks an ordinary extra; true marks a pizza flavour.
     */
    @Column(name = "sabor_pizza")
    private Boolean saborPizza = false;

    /**
     * Many-to-one with no back-reference on the group, so the group cannot list its extras by
     * itself.
     */
    @ManyToOne
    @JoinColumn(name = "idvenda_produto_adicional_grupo")
    private VendaProdutoAdicionalGrupo produtoAdicionalGrupo;
}

/*
 * Maps table venda_produto_venda_produto_adicional, which links a sold item (VendaProduto) to an
 * extra (VendaProdutoAdicional) and keeps the price charged. The hand-written setter copies the
 * extra's price into valor at the moment of linking, so later price changes on the extra leave
 * this row's valor unchanged.
 */
package com.galrinia.mobile.modelo.comanda;

import com.galrinia.mobile.modelo.VendaProduto;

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
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Adicional lancado num item, com o preco que ele tinha no lancamento.
 */
@Data
@Entity
@Table(name = "venda_produto_venda_produto_adicional")
public class VendaProdutoVendaProdutoAdicional implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @SequenceGenerator(name = "seq_venda_produto_venda_produto_adicional", sequenceName = "seq_venda_produto_venda_produto_adicional", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_venda_produto_venda_produto_adicional")
    @Column(name = "id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "idvenda_produto")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private VendaProduto vendaProduto;

    @ManyToOne
    @JoinColumn(name = "idvenda_produto_adicional")
    private VendaProdutoAdicional vendaProdutoAdicional;

    /**
     * Zero until an extra with a non-null price is set; the generated setValor can still overwrite
     * it directly.
     */
    @Column(name = "valor", precision = 10, scale = 2)
    private BigDecimal valor = BigDecimal.ZERO;

    /** Guarda tambem o preco do adicional, que o item soma ao seu valor. */
    public void setVendaProdutoAdicional(VendaProdutoAdicional vendaProdutoAdicional) {
        this.vendaProdutoAdicional = vendaProdutoAdicional;
        // A null extra, or one whose price is null, keeps the previous valor: e.g. valor 3.00
        // stays 3.00 after setVendaProdutoAdicional(null).
        if (vendaProdutoAdicional != null && vendaProdutoAdicional.getValor() != null) {
            this.valor = vendaProdutoAdicional.getValor();
        }
    }
}

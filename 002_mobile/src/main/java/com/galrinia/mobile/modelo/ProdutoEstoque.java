/*
 * Maps a product's stock quantity in table produto_estoque, the inverse side of the one-to-one
 * link that Produto owns.
 */
package com.galrinia.mobile.modelo;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@lombok.Getter
@lombok.Setter
@Entity
@Table(name = "produto_estoque")
public class ProdutoEstoque implements Serializable {

    @Id
    @SequenceGenerator(name = "seq_produto_estoque", sequenceName = "seq_produto_estoque", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_produto_estoque")
    @Column(name = "id")
    private Long id;
    /**
     * mappedBy makes this the inverse side. The key lives in produto, so only setting
     * Produto.produtoEstoque persists the link, and setting this field alone writes nothing.
     */
    @OneToOne(mappedBy = "produtoEstoque")
    private Produto produto;
    @Column(name = "estoque", nullable = false, precision = 10, scale = 2)
    private BigDecimal estoque = BigDecimal.ZERO;
}

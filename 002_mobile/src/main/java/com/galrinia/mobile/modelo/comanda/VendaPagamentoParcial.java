/*
 * Maps table venda_pagamento_parcial, a partial payment: an amount tied to a Venda through idvenda
 * and to a TipoPagamento through idtipo_pagamento, with the same shape as VendaPagamento but
 * stored separately.
 */
package com.galrinia.mobile.modelo.comanda;

import com.galrinia.mobile.modelo.Venda;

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

@Data
@Entity
@Table(name = "venda_pagamento_parcial")
public class VendaPagamentoParcial implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @SequenceGenerator(name = "seq_venda_pagamento_parcial", sequenceName = "seq_venda_pagamento_parcial", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_venda_pagamento_parcial")
    @Column(name = "id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "idvenda")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Venda venda;

    @ManyToOne
    @JoinColumn(name = "idtipo_pagamento")
    private TipoPagamento tipoPagamento;

    /**
     * Ten digits in total with two decimals when the schema is generated from this mapping.
     */
    @Column(name = "valor", precision = 10, scale = 2)
    private BigDecimal valor;
}

/*
 * Maps table tipo_pagamento, a payment type, to a JPA entity with a generated id, a name and a
 * display-order number.
 */
package com.galrinia.mobile.modelo.comanda;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "tipo_pagamento")
public class TipoPagamento implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @SequenceGenerator(name = "seq_tipo_pagamento", sequenceName = "seq_tipo_pagamento", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_tipo_pagamento")
    @Column(name = "id")
    private Long id;

    @Column(name = "nome")
    private String nome;

    /**
     * Boxed Integer, so a row with no display order loads as null and anything sorting on it must
     * allow for that.
     */
    @Column(name = "ordem_exibir")
    private Integer ordemExibir;
}

/*
 * Maps one row of table informacao_pedido, a ready-made order note, to a JPA entity; Lombok's
 * @Data generates getters, setters, equals, hashCode and toString over both fields.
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
 * Observacao pronta para o pedido (ex.: "BEM PASSADO").
 */
@Data
@Entity
@Table(name = "informacao_pedido")
public class InformacaoPedido implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key is drawn from database sequence seq_informacao_pedido, and allocationSize 1 makes
     * each insert fetch a single value rather than reserve a block.
     */
    @Id
    @SequenceGenerator(name = "seq_informacao_pedido", sequenceName = "seq_informacao_pedido", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_informacao_pedido")
    @Column(name = "id")
    private Long id;

    @Column(name = "descricao")
    private String descricao;
}

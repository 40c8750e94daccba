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

/**
 * Mesa/comanda cadastrada. Numero -1 marca uma mesa de nome livre, que nao e gravada.
 */
@Data
@Entity
@Table(name = "mesa")
public class Comanda implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @SequenceGenerator(name = "seq_mesa", sequenceName = "seq_mesa", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_mesa")
    @Column(name = "id")
    private Long id;

    @Column(name = "numero")
    private Integer numero;

    @Column(name = "descricao")
    private String descricao;

    @Column(name = "ativa")
    private Boolean ativa = false;

    /** Rotulo da mesa: o numero quando positivo, senao a descricao, senao "0". */
    public String numeroDaMesa() {
        if (numero != null && numero > 0) {
            return String.valueOf(numero);
        }
        return descricao != null ? descricao.trim() : "0";
    }
}

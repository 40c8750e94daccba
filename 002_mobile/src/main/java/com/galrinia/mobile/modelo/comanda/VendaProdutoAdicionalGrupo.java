/*
 * Maps table venda_produto_adicional_grupo as a JPA entity that carries only its generated id;
 * VendaProdutoAdicional rows point to it through idvenda_produto_adicional_grupo.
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
@Table(name = "venda_produto_adicional_grupo")
public class VendaProdutoAdicionalGrupo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One sequence value per insert, from seq_venda_produto_adicional_grupo.
     */
    @Id
    @SequenceGenerator(name = "seq_venda_produto_adicional_grupo", sequenceName = "seq_venda_produto_adicional_grupo", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_venda_produto_adicional_grupo")
    @Column(name = "id")
    private Long id;
}

/*
 * Maps table grupo_de_usuario_mobile to a JPA entity holding only a generated id and the group
 * name; @Data supplies accessors and equality over both.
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
 * Grupo de acesso do usuario no mobile (GARCOM, VENDEDOR, VENDEDOR_EXTERNO, DELIVERY).
 */
@Data
@Entity
@Table(name = "grupo_de_usuario_mobile")
public class UsuarioGrupo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn one per insert from sequence seq_grupo_de_usuario_mobile, since allocationSize
     * is 1.
     */
    @Id
    @SequenceGenerator(name = "seq_grupo_de_usuario_mobile", sequenceName = "seq_grupo_de_usuario_mobile", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_grupo_de_usuario_mobile")
    @Column(name = "id")
    private Long id;

    /**
     * Plain text column; nothing here restricts it to the group names listed above.
     */
    @Column(name = "nome")
    private String nome;
}

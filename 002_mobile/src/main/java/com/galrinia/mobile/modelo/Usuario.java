/*
 * Maps one row of the usuario table to a JPA entity holding login name and password, mobile role
 * flags, mobile permission flags and the user's groups. Lombok generates the accessors and
 * constructor. The delivery flag lives only in memory.
 */
package com.galrinia.mobile.modelo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NoArgsConstructor supplies the no-argument constructor JPA uses to build loaded rows; Data
 * generates accessors plus equals, hashCode and toString over every field.
 */
@NoArgsConstructor
@Data
@Entity
@Table(name = "usuario")
public class Usuario implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * With allocationSize 1, each new id comes from one sequence call, with no block of ids reserved
   * in memory.
   */
  @Id
  @SequenceGenerator(name = "seq_usuario", sequenceName = "seq_usuario", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_usuario")
  @Column(name = "id")
  private Long id;
  
  /**
   * JPQL queries must use the field name nome, while SQL uses the column username.
   */
  @Column(name = "username", nullable = false)
  private String nome;
  
  /**
   * Passwords longer than 45 characters do not fit this column.
   */
  @Column(name = "password", nullable = false,  length = 45)
  private String senha;
  
  /**
   * This false default is set only on new objects; a NULL column on load sets the field to null.
   */
  @Column(name = "vendedor")
  private Boolean vendededor = false;
  
  @Column(name = "garcom")
  private Boolean garcom = false;
  
  @Column(name = "usuario_ativo_acesso_mobile")
  private Boolean ativo = false;
  
  @Column(name = "permissao_mobile_reimpressao")
  private Boolean permissaoReimprimir = false;
  
  @Column(name = "permissao_venda_remover_venda_com_mesa_andamento")
  private Boolean permissaoRemoverMesa = false;
  
  @Column(name = "permissao_mobile_unir_mesa")
  private Boolean permissaoUnirMesa = false;
  
  @Column(name = "permissao_mobile_trocar_mesa")
  private Boolean permissaoTrocarMesa = false;
  
  /**
   * Groups come from the join table only on first access inside an open persistence context; new
   * objects start with an empty list, not null.
   */
  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(
    name ="usuario_grupo_de_usuario_mobile",
    joinColumns = @JoinColumn(name = "idusuario"), 
    inverseJoinColumns = @JoinColumn(name = "idgrupo_de_usuario_mobile"))
  private List<UsuarioGrupo> grupos = new ArrayList<>();
  
  /**
   * Not stored, so every loaded entity starts with false from the field initializer.
   */
  @Transient
  private Boolean delivery = false;
  
}

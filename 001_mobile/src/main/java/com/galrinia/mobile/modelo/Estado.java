/*
 * JPA entity for a row of the estado table, holding its Pais link, name, two-letter sigla, numeric
 * codigo and ten BigDecimal rates split into origem and destino sets. The mapping annotations sit
 * on the getters, so the provider reads and writes state through these accessors. Identity for
 * equals and hashCode rests on id alone, which the seq_hibernate sequence assigns when the entity
 * is persisted.
 */
package com.galrinia.mobile.modelo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name="estado")
public class Estado implements Serializable {

	private Long id;
	
	private Pais pais;
	
	private String nome;
	
	private String sigla;
	
	private int codigo;
	
	/**
	 * Each rate starts at zero, so a new Estado persists with 0 and not null in every rate column
	 * unless a setter replaces it.
	 */
	private BigDecimal icms_origem = BigDecimal.ZERO;
	
	private BigDecimal ipi_origem = BigDecimal.ZERO;
	
	private BigDecimal ii_origem = BigDecimal.ZERO;
	
	private BigDecimal pis_origem = BigDecimal.ZERO;
	
	private BigDecimal cofins_origem = BigDecimal.ZERO;
	
	private BigDecimal icms_destino = BigDecimal.ZERO;
	
	private BigDecimal ipi_destino = BigDecimal.ZERO;
	
	private BigDecimal ii_destino = BigDecimal.ZERO;
	
	private BigDecimal pis_destino = BigDecimal.ZERO;
	
	private BigDecimal cofins_destino = BigDecimal.ZERO;
	
	/**
	 * allocationSize=1 makes the provider fetch a fresh sequence value for every insert, keeping
	 * ids in step with the database sequence.
	 */
	@Id
	@SequenceGenerator(name="seq_hibernate", sequenceName="seq_hibernate", allocationSize=1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_hibernate")
	@Column(name = "id")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Many Estado rows can point at one Pais through the idpais foreign key column.
	 */
	@ManyToOne
	@JoinColumn(name="idpais")
	public Pais getPais() {
		return pais;
	}

	public void setPais(Pais pais) {
		this.pais = pais;
	}

	@Column(name="nome", length=355)
	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
	
	@Column(name="sigla", length=2)
	public String getSigla() {
		return sigla;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}

	/**
	 * JPA applies length only to string columns, so length=2 does not restrict this int.
	 */
	@Column(name="codigo", length=2)
	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	/**
	 * precision=5 with scale=2 leaves three integer digits, so the largest value the column holds
	 * is 999.99; the same shape repeats for every rate column below.
	 */
	@Column(name="icms_origem", precision=5, scale=2)
	public BigDecimal getIcms_origem() {
		return icms_origem;
	}

	public void setIcms_origem(BigDecimal icms_origem) {
		this.icms_origem = icms_origem;
	}

	@Column(name="ipi_origem", precision=5, scale=2)
	public BigDecimal getIpi_origem() {
		return ipi_origem;
	}

	public void setIpi_origem(BigDecimal ipi_origem) {
		this.ipi_origem = ipi_origem;
	}
	
	@Column(name="ii_origem", precision=5, scale=2)
	public BigDecimal getIi_origem() {
		return ii_origem;
	}

	public void setIi_origem(BigDecimal ii_origem) {
		this.ii_origem = ii_origem;
	}

	@Column(name="pis_origem", precision=5, scale=2)
	public BigDecimal getPis_origem() {
		return pis_origem;
	}

	public void setPis_origem(BigDecimal pis_origem) {
		this.pis_origem = pis_origem;
	}

	@Column(name="cofins_origem", precision=5, scale=2)
	public BigDecimal getCofins_origem() {
		return cofins_origem;
	}

	public void setCofins_origem(BigDecimal cofins_origem) {
		this.cofins_origem = cofins_origem;
	}

	@Column(name="icms_destino", precision=5, scale=2)
	public BigDecimal getIcms_destino() {
		return icms_destino;
	}

	public void setIcms_destino(BigDecimal icms_destino) {
		this.icms_destino = icms_destino;
	}
	
	@Column(name="ipi_destino", precision=5, scale=2)
	public BigDecimal getIpi_destino() {
		return ipi_destino;
	}

	public void setIpi_destino(BigDecimal ipi_destino) {
		this.ipi_destino = ipi_destino;
	}
	
	@Column(name="ii_destino", precision=5, scale=2)
	public BigDecimal getIi_destino() {
		return ii_destino;
	}

	public void setIi_destino(BigDecimal ii_destino) {
		this.ii_destino = ii_destino;
	}
	
	@Column(name="pis_destino", precision=5, scale=2)
	public BigDecimal getPis_destino() {
		return pis_destino;
	}

	public void setPis_destino(BigDecimal pis_destino) {
		this.pis_destino = pis_destino;
	}

	@Column(name="cofins_destino", precision=5, scale=2)
	public BigDecimal getCofins_destino() {
		return cofins_destino;
	}

	public void setCofins_destino(BigDecimal cofins_destino) {
		this.cofins_destino = cofins_destino;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		// With a null id the hash is 71 * 5 + 0 = 355, so all unsaved instances share one hash
		// value.
		hash = 71 * hash + Objects.hashCode(this.id);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Estado other = (Estado) obj;
		// Objects.equals treats two null ids as equal, so two unsaved Estado objects compare equal
		// to each other.
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return true;
	}
	
}

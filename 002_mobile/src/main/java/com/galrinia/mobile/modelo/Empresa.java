/*
 * JPA entity for one company row in table "empresa". Lombok's @Data generates its accessors,
 * equals and hashCode. Beside the company details it keeps four order counters that start at zero
 * and a flag for grouping printed orders by category. Only the two delivery counters get increment
 * methods here.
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

@Entity
@Table(name = "empresa")
@Data
public class Empresa implements Serializable{
 
	private static final long serialVersionUID = 1L;

	public Empresa() {
		super();
	}
	  
	/**
	 * Ids come from the database sequence "seq_hibernate". An allocationSize of 1 makes each
	 * insert fetch exactly the next sequence value.
	 */
	@Id
	@SequenceGenerator(name = "seq_hibernate", sequenceName = "seq_hibernate", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_hibernate")
	@Column(name = "id")
	private Long id;
	
	@Column(name = "nome_fantasia")
	private String nomeFantasia;
	
	@Column(name = "telefone")
	private String telefone;
	
	@Column(name = "logradouro")
	private String logradouro;
	
	@Column(name = "cnpj" , length = 20)
	private String cnpj;
	
	/**
	 * New instances start every counter at 0, but a loaded row takes the column's value. If that
	 * value is null, the increment methods throw NullPointerException when unboxing it.
	 */
	@Column(name = "contador_pedido")
	private Integer contadorPedido = 0;
	@Column(name = "contador_pedido_cozinha")
	private Integer contadorPedidoCozinha = 0;

	@Column(name = "contador_delivery")
	private Integer contadorDelivery = 0;

	@Column(name = "contador_delivery_cozinha")
	private Integer contadorDeliveryCozinha = 0;

	@Column(name = "venda_comanda_pedido_imprimir_agrupado_por_categoria")
	private Boolean vendaMobilePedidoImprimirAgrupadoPorCategoria = Boolean.FALSE;

	public void incrementaDelivery() {
		this.contadorDelivery++;
	}

	public void incrementaDeliveryCozinha() {
		this.contadorDeliveryCozinha++;
	}
	
}

/*
 * Groups one ProdutoCategoria with a table number, a timestamp, a waiter name and a list of
 * VendaProduto entries. It is a plain value holder with no persistence mapping, filled through its
 * constructor and read through getters.
 */
package com.galrinia.mobile.modelo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImpressaoPedidoPorCategoria {

	private ProdutoCategoria categoria;
	
	private String numeroMesa;
	
	private Date dataHoraLancamento;
	
	private String garcom;
	
	private List<VendaProduto> produtos = new ArrayList<>();
	
	/**
	 * The produtos list passed in is kept as given, so later changes the caller makes to it show
	 * up here, and a null argument replaces the empty default.
	 */
	public ImpressaoPedidoPorCategoria(ProdutoCategoria categoria, String numeroMesa, Integer numeroPedido, Date dataHoraLancamento, String garcom, List<VendaProduto> produtos) {
		this.categoria = categoria;
		this.numeroMesa = numeroMesa;
		this.dataHoraLancamento = dataHoraLancamento;
		this.garcom = garcom;
		this.produtos = produtos;
	}
	
	public ProdutoCategoria getCategoria() {
		return categoria;
	}

	public void setCategoria(ProdutoCategoria categoria) {
		this.categoria = categoria;
	}

	public String getNumeroMesa() {
		return numeroMesa;
	}

	public void setNumeroMesa(String numeroMesa) {
		this.numeroMesa = numeroMesa;
	}

	public Date getDataHoraLancamento() {
		return dataHoraLancamento;
	}

	public void setDataHoraLancamento(Date dataHoraLancamento) {
		this.dataHoraLancamento = dataHoraLancamento;
	}

	public String getGarcom() {
		return garcom;
	}

	public void setGarcom(String garcom) {
		this.garcom = garcom;
	}

	public List<VendaProduto> getProdutos() {
		return produtos;
	}

	public void setProdutos(List<VendaProduto> produtos) {
		this.produtos = produtos;
	}

	@Override
	public String toString() {
		// The concatenation calls toString on the category and on each product in the list.
		return "ImpressaoPedidoPorCategoria [categoria=" + categoria + ", numeroMesa=" + numeroMesa
				+ ", dataHoraLancamento=" + dataHoraLancamento + ", garcom=" + garcom + ", produtos=" + produtos + "]";
	}

}

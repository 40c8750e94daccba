/*
 * Searches products for a lookup screen. pesquisar fills listaDeProdutos by description or code
 * from the bound filtro text, which starts empty. inicializar gives a fresh empty list on
 * non-postback requests, and produtoSelecionado holds the row the user picks.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.repositorio.Produtos;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.util.jsf.FacesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class PesquisaProdutoBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private Produto produtoSelecionado;
	@Inject
	private Produtos produtos;
	private List<Produto> listaDeProdutos;
	private String filtro;
	@Inject
    private Seguranca seguranca;
	
	public void inicializar() {
		if(FacesUtil.isNotPostback()) {
			listaDeProdutos = new ArrayList<>();
		}
	}
	public PesquisaProdutoBean() {
		 limpar();
	}

	
	public void pesquisar() {
		// filtro is passed as typed, with no blank fallback.
		listaDeProdutos = produtos.produtosPorDescricaoOuCodigo(filtro);
	}
	
	private void limpar() {
		filtro = "";
	}

	public List<Produto> getListaDeProdutos() {
		return listaDeProdutos;
	}

	public String getFiltro() {
		return filtro;
	}
	public void setFiltro(String filtro) {
		this.filtro = filtro;
	}
	public Produto getProdutoSelecionado() {
		return produtoSelecionado;
	}
	public void setProdutoSelecionado(Produto produtoSelecionado) {
		this.produtoSelecionado = produtoSelecionado;
	}

	
}

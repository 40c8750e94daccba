/*
 * Lists the logged-in user's pending orders and finalizes a chosen one. finalizar marks the
 * selected sale as a finished external sale with fixed state, type and location and saves it;
 * pesquisar and pedidosPendentes both load the pending list for the current user.
 */
package com.galrinia.mobile.bean.forcavenda;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.repositorio.filtro.VendaFiltro;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.util.jsf.FacesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.faces.bean.ManagedBean;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class PesquisaPedidoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Venda vendaSelecionado;

	@Inject
	private Vendas vendas;

	private List<Venda> listaDeVendas;

	private VendaFiltro filtro;

	@Inject
	private Seguranca seguranca;

	/**
	 * Has no PostConstruct annotation; pedidosPendentes calls it, so on a first request
	 * listaDeVendas is an empty list until pesquisar fills it.
	 */
	public void inicializar() {
		if (FacesUtil.isNotPostback()) {
			listaDeVendas = new ArrayList<>();
		}

	}

	public void finalizar() {
		if (Optional.ofNullable(vendaSelecionado).isPresent()) {
			// The sale is saved with location MOBILE, state ANDAMENTO and type ORCAMENTO; without
			// a selection nothing is saved and an error is shown.
			vendaSelecionado.setVendaExternaFinalizada(true);

			vendaSelecionado.setEstado("ANDAMENTO");
			vendaSelecionado.setTipo("ORCAMENTO");
			vendaSelecionado.setLocal("MOBILE");
			vendas.salvar(vendaSelecionado);
			FacesUtil.addInfoMessage("Pedido finalizado...");
		} else {
			FacesUtil.addErrorMessage("Pedido não selecionado...");
		}
	}

	public PesquisaPedidoBean() {
		limpar();
	}

	private void limpar() {
		filtro = new VendaFiltro();
		vendaSelecionado = null;
	}

	public void pesquisar() {
		listaDeVendas = vendas.listaDePedidosPendentes(seguranca.getUsuarioLogado().getUsuario());
	}

	/**
	 * Runs the query again on every call and returns the result without storing it; listaDeVendas
	 * holds only what pesquisar loaded.
	 */
	public List<Venda> pedidosPendentes() {
		inicializar();
		return vendas.listaDePedidosPendentes(seguranca.getUsuarioLogado().getUsuario());
	}

	public List<Venda> getListaDeVendas() {
		return listaDeVendas;
	}

	public Venda getVendaSelecionado() {
		return vendaSelecionado;
	}

	public void setVendaSelecionado(Venda vendaSelecionado) {
		this.vendaSelecionado = vendaSelecionado;
	}

}

/*
 * Searches the logged-in seller's clients and removes a selected one. pesquisar sets the filter's
 * seller to the current user before each query, whatever else the filter holds, and replaces
 * listaDeClientes with the repository's result.
 */
package com.galrinia.mobile.bean.forcavenda;

import com.galrinia.mobile.modelo.Cliente;
import com.galrinia.mobile.repositorio.filtro.ClienteFiltro;
import com.galrinia.mobile.repositorio.forcavenda.Clientes;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.ClienteServico;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class PesquisaClienteBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Cliente clienteSelecionado;

	@Inject
	private ClienteServico clienteServico;

	@Inject
	private Clientes clientes;

	private List<Cliente> listaDeClientes;

	private ClienteFiltro filtro;

	@Inject
	private Seguranca seguranca;

	/**
	 * On the first request the result list starts empty rather than null, until the first search
	 * replaces it.
	 */
	@PostConstruct
	public void inicializar() {
		if (FacesUtil.isNotPostback()) {
			listaDeClientes = new ArrayList<>();
		}
	}

	public PesquisaClienteBean() {
		limpar();
	}

	/**
	 * Deletes through the client service only when a client is selected; otherwise shows an error
	 * and removes nothing.
	 */
	public void remover() {
		if (clienteSelecionado != null) {
			clienteServico.remover(clienteSelecionado);
			FacesUtils.addSucessMessage("Registro removido com sucesso");
		} else {
			FacesUtils.addErrorMessage("Houve um incidente ao remover o registro");
		}
	}

	public void pesquisar() {
		filtro.setVendedor(seguranca.getUsuarioLogado().getUsuario());
		listaDeClientes = clientes.filtrados(filtro);
	}

	/**
	 * Called from the constructor, so filtro is non-null before pesquisar writes the seller into
	 * it.
	 */
	private void limpar() {
		filtro = new ClienteFiltro();
		clienteSelecionado = null;
	}

	public Cliente getClienteSelecionado() {
		return clienteSelecionado;
	}

	public void setClienteSelecionado(Cliente clienteSelecionado) {
		this.clienteSelecionado = clienteSelecionado;
	}

	public ClienteFiltro getFiltro() {
		return filtro;
	}

	public void setFiltro(ClienteFiltro filtro) {
		this.filtro = filtro;
	}

	public List<Cliente> getListaDeClientes() {
		return listaDeClientes;
	}

	public void setListaDeClientes(List<Cliente> listaDeClientes) {
		this.listaDeClientes = listaDeClientes;
	}

}

/*
 * Backs a view-scoped JSF page that searches customers by a filter tied to the logged-in seller
 * and deletes a chosen one. The constructor sets a fresh filter and clears the selection. On a
 * first GET the result list starts empty. pesquisar stamps the seller on the filter before
 * querying the Clientes repository, and remover acts on whatever selection the page last set.
 */
package com.galrinia.mobile.bean.expedicao;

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
public class PesquisaClienteVendaPendenteBean implements Serializable {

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
	

	@PostConstruct
	public void inicializar() {
		// Only a non-postback request resets the list, so results from pesquisar survive later
		// requests in the same view.
		if (FacesUtil.isNotPostback()) {
			this.listaDeClientes = new ArrayList<Cliente>();
		}
	}	

	public PesquisaClienteVendaPendenteBean() {
		this.limpar();
	}

	/**
	 * Deletion goes through ClienteServico, not the repository. The selection is kept afterwards
	 * and the list is not reloaded.
	 */
	public void remover() {
		if (clienteSelecionado != null) {
			this.clienteServico.remover(clienteSelecionado);
			FacesUtils.addSucessMessage("Registro removido com sucesso");
		} else {
			FacesUtils.addErrorMessage("Houve um incidente ao remover o registro");
		}
	}

	public void pesquisar() {
		// The seller is overwritten on every search, so any value the page put in that filter
		// field is replaced by the logged-in user's login.
		filtro.setVendedor(this.seguranca.getUsuarioLogado().getUsuario());
		this.listaDeClientes = this.clientes.filtrados(this.filtro);
	}
	
	private void limpar() {
		this.filtro = new ClienteFiltro();
		this.clienteSelecionado = null;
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

/*
 * View-scoped JSF bean for deleting the sale (Venda) open on an occupied table. The view fills
 * completaMesaOcupada suggestions from the typed table number, binds the chosen sale through
 * setVendaSelecionada and then calls remover. remover first checks the logged user's remove-table
 * permission, then requires a selected sale with an empty item list. Each outcome is reported
 * through FacesUtils messages.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.VendaServico;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;

@Named
@ManagedBean
@ViewScoped
public class RemoverMesaBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private Venda vendaSelecionada;
	
	@Inject
	Vendas vendas;
	@Inject
	VendaServico vendaServico; 
	@Inject
	private EntityManager manager;
	
	@Inject
	private Seguranca seguranca;
	
	@PostConstruct
	public void inicializar() { 
		
	} 
	
	public RemoverMesaBean() {
		limpar();
	}

	private void limpar(){
		vendaSelecionada = null;
		
	}
	/**
	 * Autocomplete source: the typed number goes to Vendas.vendaPorMesaOcupada, and the returned
	 * sales are the candidates for vendaSelecionada.
	 */
	public List<Venda> completaMesaOcupada(String numero){
		List<Venda> objetos = vendas.vendaPorMesaOcupada(numero);
		return objetos;
	}
	
	public void remover(){ 
		
		// Permission is checked before anything else, so a user without it gets only the error
		// dialog, even with nothing selected.
		if(seguranca.getUsuarioLogado().getUsuario().getPermissaoRemoverMesa()){
			if(vendaSelecionada == null){
				FacesUtils.addErrorMessage("Selecione a mesa");
			}else if(vendaSelecionada.getItens().isEmpty()){
				// merge returns the managed copy of the selected sale in the current
				// EntityManager, and that copy, not the bound instance, is handed to
				// VendaServico.remover.
				Venda venda = manager.merge(vendaSelecionada);
				vendaServico.remover(venda);
				// Clearing the selection after deletion stops the same removed sale from being
				// submitted again from this view.
				vendaSelecionada = null;
				FacesUtils.addSucessMessage("Venda removida com sucesso");
			}else{
				FacesUtils.addErrorMessage("Venda com itens não pode ser removida");
			}
		}else{
			FacesUtils.addErrorDialog("Usuário sem permissão de remover mesa");
		}
	}
	
	public Venda getVendaSelecionada() {
		return vendaSelecionada;
	}

	public void setVendaSelecionada(Venda vendaSelecionada) {
		this.vendaSelecionada = vendaSelecionada;
	}
}

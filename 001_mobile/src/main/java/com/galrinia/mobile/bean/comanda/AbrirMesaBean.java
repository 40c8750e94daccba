/*
 * Opens a table for the logged-in user: on the first request of the view an empty Mesa is created
 * for the form to fill, and confirmarAbertura then refuses if an open sale already exists for that
 * table, otherwise marks the table active and saves it together with a new Venda. Both outcomes
 * redirect to the open-table page.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.MesaServico;
import com.galrinia.mobile.servico.VendaServico;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class AbrirMesaBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Mesa mesa;
	private Venda venda;	
	
	@Inject
	private Seguranca seguranca;
	
	@Inject
	private MesaServico mesaServico;
	
	@Inject
	private VendaServico vendaServico;
	
	@Inject
	private Vendas vendas;

	@PostConstruct
	public void inicializar() {
		// Creates the form's Mesa only on the initial request, not on postbacks, and only if none
		// was set.
		if(FacesUtil.isNotPostback()) {
			if (mesa == null) {
				mesa = new Mesa();
			}
		}
	}

	public AbrirMesaBean() {
		limpar();
	}

	public String confirmarAbertura() {
		
		// Any open sale found for the table's number counts as already open; the method returns
		// early and nothing is saved.
		if (vendas.mesasAbertasPorNumero(mesa).size() > 0) {
			FacesUtils.addErrorMessage("Mesa já está Aberta!");
			FacesContext.getCurrentInstance().getExternalContext().getFlash()
					.setKeepMessages(true);
			return "/comanda/MesaAberta.xhtml?faces-redirect=true";
		}
		
		venda = new Venda(seguranca.getUsuarioLogado().getUsuario(), mesa);
		mesa.setAtiva(true);
		
		// The mesa is saved first, then the venda built with it above.
		mesaServico.salvar(mesa); 
		vendaServico.salvar(venda);
		
		FacesUtils.addSucessMessage("Mesa aberta");
		// Keeping flash messages lets the message survive the redirect, which starts a new
		// request.
		FacesContext.getCurrentInstance().getExternalContext().getFlash()
				.setKeepMessages(true);
		return "/comanda/MesaAberta.xhtml?faces-redirect=true";
	}
	

	private void limpar() {
	}


	public Mesa getMesa() {
		return mesa;
	}

	public void setMesa(Mesa mesa) {
		this.mesa = mesa;
	}	
	
}

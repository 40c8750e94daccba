/*
 * Moves an open sale to another table. The view binds the sale through setVenda and the
 * destination through setMesaSelecionada, choosing it from completaMesa, which lists only free
 * tables. completaMesaOcupada lists sales on occupied tables for picking the sale. salvar applies
 * Venda.trocarMesa, saves through Vendas and redirects to the open-tables page. The success
 * message is kept in the flash so it survives that redirect.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.repositorio.comanda.Mesas;
import com.galrinia.mobile.repositorio.filtro.MesaFiltro;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class TrocarMesaBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private Venda venda;	
	private Mesa mesaSelecionada;
	@Inject
	private Mesas mesas;
	@Inject
	Vendas vendas;
	private MesaFiltro filtro; 
	
	@Inject
	private Seguranca seguranca;
	
	@PostConstruct
	public void inicializar() {
		
		// Only on the initial, non-postback request, and only when no sale is present, is a new
		// sale created and owned by the logged user.
		if (FacesUtil.isNotPostback() && venda == null) {
			venda = new Venda(); 
			venda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
		}  
	}
	
	public TrocarMesaBean() {
		limpar();
	}

	/**
	 * Gives each field a fresh object, so the view reads non-null values from getVenda and
	 * getMesaSelecionada before anything is chosen.
	 */
	private void limpar(){
		filtro = new MesaFiltro(); 
		venda = new Venda();
		mesaSelecionada = new Mesa();
	}
	/**
	 * Destination suggestions come from Mesas.mesasPorNumeroLivre, which is filtered by the typed
	 * number and by free tables.
	 */
	public List<Mesa> completaMesa(String numero){
		List<Mesa> objetos = mesas.mesasPorNumeroLivre(numero);
		return objetos;
	}
	public List<Venda> completaMesaOcupada(String numero){
		List<Venda> objetos = vendas.vendaPorMesaOcupada(numero);
		return objetos;
	}
	
	/**
	 * The table change and the save both run inside the method marked with the project's
	 * Transactional annotation.
	 */
	@Transactional
	public String salvar(){
		
		if(mesaSelecionada != null){
			venda.trocarMesa(mesaSelecionada);
			vendas.salvar(venda);
			// keep the message across the redirect
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			FacesUtils.addSucessMessage("Mesa trocada");
			// faces-redirect=true makes the browser issue a new GET to the open-tables page, which
			// is why the flash must keep the message.
			return "/comanda/MesaAberta.xhtml?faces-redirect=true";
		}
		// Reached only when no destination is bound. The empty outcome returns without a redirect,
		// so the error shows on the current view.
		FacesUtils.addErrorMessage("Mesa deve ser selecionada");
		return "";
	}
	
	public Mesa getMesaSelecionada() {
		return mesaSelecionada;
	}
	public void setMesaSelecionada(Mesa mesaSelecionada) {
		this.mesaSelecionada = mesaSelecionada;
	}
	public Venda getVenda() {
		return venda;
	}
	public void setVenda(Venda venda) {
		this.venda = venda;
	}
}

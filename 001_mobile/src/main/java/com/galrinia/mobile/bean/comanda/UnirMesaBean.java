/*
 * Joins the sale of one occupied table into another sale. Both venda and mesaSelecionada hold
 * Venda objects, and the second is picked from completaMesaOcupada. unir requires both to be
 * present and on different tables. It then calls venda.unirMesa with the selected sale, saves
 * venda and redirects to the dashboard, keeping the message in the flash. remover deletes a given
 * sale through VendaServico and clears the selection.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.repositorio.comanda.Mesas;
import com.galrinia.mobile.repositorio.filtro.MesaFiltro;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.VendaServico;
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
import javax.persistence.EntityManager;

@Named
@ManagedBean
@ViewScoped
public class UnirMesaBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private Venda venda;	
	private Venda mesaSelecionada;
	@Inject
	private Mesas mesas;
	@Inject
	Vendas vendas;
	private MesaFiltro filtro; 
	
	@Inject
	private Seguranca seguranca;
	@Inject
	VendaServico vendaServico; 
	@Inject
	private EntityManager manager;
	
	@PostConstruct
	public void inicializar() {
		
		// As in the other comanda beans, a sale owned by the logged user is created only on the
		// first request and only when none is set.
		if (FacesUtil.isNotPostback() && venda == null) {
			venda = new Venda(); 
			venda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
		}  
	}
	
	public UnirMesaBean() {
		limpar();
	}

	private void limpar(){
		filtro = new MesaFiltro(); 
		venda = new Venda();
		mesaSelecionada = new Venda();
	} 
	public List<Venda> completaMesaOcupada(String numero){
		List<Venda> objetos = vendas.vendaPorMesaOcupada(numero);
		return objetos;
	}
	
	@Transactional
	public String unir(){
		
		if(mesaSelecionada != null && venda != null){
			// Compares the two tables by id through equals, so both sales need a non-null Mesa.
			// For example, if both sales sit on the table with id 5, the error branch runs and
			// nothing is saved.
			if(!venda.getMesa().getId().equals(mesaSelecionada.getMesa().getId())){
				venda.unirMesa(mesaSelecionada);
				vendas.salvar(venda); 
				// keep the message across the redirect
				FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
				// The number comes from venda's table, which is the table the selected sale was
				// joined into.
				FacesUtils.addSucessMessage("Mesa unidade com a mesa "+venda.getMesa().getNumero());
				// The selection is cleared after the merge so the same sale cannot be joined a
				// second time from this view.
				mesaSelecionada = null;
				return "/dashboard.xhtml?faces-redirect=true";
			}else{
				FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
				FacesUtils.addErrorMessage("Mesas não podem ser a mesma");
				return "";
			} 
		}
		// Reached when either sale is null, skipping the table comparison entirely.
		FacesUtils.addErrorMessage("Mesa deve ser selecionada");
		return "";
	}
	
	/**
	 * Deletes the sale passed in by the caller, which need not be mesaSelecionada, and then clears
	 * the selection regardless.
	 */
	public void remover(Venda venda){
		vendaServico.remover(venda);
		mesaSelecionada = null;
	}
	
	public Venda getMesaSelecionada() {
		return mesaSelecionada;
	}
	public void setMesaSelecionada(Venda mesaSelecionada) {
		this.mesaSelecionada = mesaSelecionada;
	}
	public Venda getVenda() {
		return venda;
	}
	public void setVenda(Venda venda) {
		this.venda = venda;
	}
}

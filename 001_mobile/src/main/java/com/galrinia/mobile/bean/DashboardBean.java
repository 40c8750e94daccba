/*
 * Backs a dashboard view: when the bean is built for a view, inicializar loads free tables, tables
 * with open sales, delivery sales and four counters, three of them for the logged-in user, and the
 * page reads these snapshots through getters. The lists and counters are loaded once per view and
 * not refreshed, except through mesasOcupadasAtualizada, which queries again on each call.
 * imprimirDelivery acts on whichever sale the page last passed to setVendaSelecionada, marking it
 * printed and sending it with the company data to a delivery printer.
 */
package com.galrinia.mobile.bean;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.repositorio.ClienteRegistraVisitas;
import com.galrinia.mobile.repositorio.Empresas;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.repositorio.comanda.Mesas;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.util.jsf.FacesUtils;
import com.galrinia.mobile.util.pedido.simples.ImprimirDelivery;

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
public class DashboardBean implements Serializable {

	/**
	 * Initial value only; inicializar replaces it with xx-large, so the view sees that unless
	 * setTamanhoFonte changes it afterwards.
	 */
	private String tamanhoFonte = "40px";
	
	private static final long serialVersionUID = 1L;
	
	private List<Mesa> mesasLivres; 
	private List<Venda> mesasOcupadas; 
	private List<Venda> vendasDelivery; 
	private Venda vendaSelecionada;
	
	@Inject
	private Seguranca seguranca;
	@Inject
	private Mesas mesas;
	@Inject
	private Vendas vendas;
	@Inject
	private ClienteRegistraVisitas clienteRegistraVisitas;
	@Inject
	private Empresas empresas;
	
	/**
	 * The four counters hold zero only until inicializar assigns the query results.
	 */
	private Long totalVendasFinalizadas = 0L;
	private Long totalVendasPendentes = 0L;
	private Long totalVendasNaoConferidas = 0L;
	private Long totalClientesVisitados = 0L;
	
	
	@PostConstruct
	public void inicializar() {
		tamanhoFonte = "xx-large";
		mesasLivres = new ArrayList<>();
		mesasLivres = mesas.mesasLivres();
		mesasOcupadas = vendas.mesasAbertas();
		vendasDelivery = vendas.vendasDelivery();
		
		// The finalized, pending and visited-client counts are passed the logged-in user's
		// usuario, while the unconfirmed-sales count below takes no user argument.
		totalVendasFinalizadas = vendas.quantidadeVendasFinalizada(seguranca.getUsuarioLogado().getUsuario());
		totalVendasPendentes = vendas.quantidadeVendasPendentes(seguranca.getUsuarioLogado().getUsuario());
		totalVendasNaoConferidas = vendas.quantidadeVendasNaoConfirmadas();
		
		totalClientesVisitados =  
				clienteRegistraVisitas.quantidadeClientesVisitadosDoDia(seguranca.getUsuarioLogado().getUsuario());
		
	}

	public DashboardBean() {
		limpar();;
	}

	// imprimir delivery
	public void imprimirDelivery() {
		
		// vendaSelecionada must be set through the setter; a missing observacao counts as empty.
		Empresa empresa = empresas.pegarEmpresa();
		ImprimirDelivery impressora = new ImprimirDelivery();		
		
		vendaSelecionada.setDeliveryImpresso(true);
		
		String observacao = vendaSelecionada.getObservacao() == null ? "" : vendaSelecionada.getObservacao();
		// The contains check keeps the prefix from stacking: observacao "sem cebola" becomes
		// "REIMPRESSÃO sem cebola" on the first call and stays that way on later calls, and a null
		// observacao becomes "REIMPRESSÃO ".
		if(!observacao.contains("REIMPRESSÃO")) {
			vendaSelecionada.setObservacao(
					"REIMPRESSÃO " + observacao);
		}
		
		// The printer receives the sale after both changes above, so the printed observacao
		// already carries the prefix.
		impressora.imprimir(vendaSelecionada, empresa);
		
		FacesUtils.addSucessMessage("Delivery impresso");
		
	}
	private void limpar() {
	}
	
	/**
	 * Queries open table sales on every call, unlike getMesasOcupadas, which returns the list
	 * fetched once in inicializar.
	 */
	public List<Venda> mesasOcupadasAtualizada() {
		return vendas.mesasAbertas();
	}

	
	//getters and setters

	public List<Mesa> getMesasLivres() {
		return mesasLivres;
	}
	
	public List<Venda> getMesasOcupadas() {
		return mesasOcupadas;
	}

	public String getTamanhoFonte() {
		return tamanhoFonte;
	}

	public void setTamanhoFonte(String tamanhoFonte) {
		this.tamanhoFonte = tamanhoFonte;
	}

	public Long getTotalVendasFinalizadas() {
		return totalVendasFinalizadas;
	}

	public void setTotalVendasFinalizadas(Long totalVendasFinalizadas) {
		this.totalVendasFinalizadas = totalVendasFinalizadas;
	}

	public Long getTotalVendasPendentes() {
		return totalVendasPendentes;
	}

	public void setTotalVendasPendentes(Long totalVendasPendentes) {
		this.totalVendasPendentes = totalVendasPendentes;
	}

	public Long getTotalClientesVisitados() {
		return totalClientesVisitados;
	}

	public void setTotalClientesVisitados(Long totalClientesVisitados) {
		this.totalClientesVisitados = totalClientesVisitados;
	}

	public Long getTotalVendasNaoConferidas() {
		return totalVendasNaoConferidas;
	}

	public void setTotalVendasNaoConferidas(Long totalVendasNaoConferidas) {
		this.totalVendasNaoConferidas = totalVendasNaoConferidas;
	}

	public List<Venda> getVendasDelivery() {
		return vendasDelivery;
	}

	public Venda getVendaSelecionada() {
		return vendaSelecionada;
	}

	public void setVendaSelecionada(Venda vendaSelecionada) {
		this.vendaSelecionada = vendaSelecionada;
	}
	
	/**
	 * Both checks read the delivery list fetched in inicializar, so comVendas is always the
	 * negation of semVendasDelivery, and neither reflects deliveries added after the view was
	 * built.
	 */
	public Boolean semVendasDelivery() {
		return vendasDelivery.isEmpty();
	}

	public Boolean comVendas() {
		return vendasDelivery.size() > 0;
	}
	
	
	
}

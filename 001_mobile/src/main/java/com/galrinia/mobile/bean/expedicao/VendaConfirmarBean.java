/*
 * Holds one sale while its items are checked at dispatch and records the logged-in user as
 * verifier. confirmarConfirmarItem verifies single items in memory. confirmarConferenciaTotal
 * verifies every item at once inside a transaction and saves the sale through Vendas.
 */
package com.galrinia.mobile.bean.expedicao;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.repositorio.VendaProdutos;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.VendaServico;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.Optional;

import javax.faces.bean.ManagedBean;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class VendaConfirmarBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Venda venda;

	private VendaProduto itemConfirmar;

	private VendaServico vendaServico;

	@Inject
	private VendaProdutos vendaProdutos;

	@Inject
	Vendas vendas;

	@Inject
	private Seguranca seguranca;

	/**
	 * Only on the first GET, and only if no saved sale is held, a new one is created with the
	 * logged-in user as verifier.
	 */
	public void inicializar() {
		if (FacesUtil.isNotPostback()) {
			if (this.venda == null || this.venda.getId() == null) {
				this.venda = new Venda();
				this.venda.setUsuarioVerificador(this.seguranca.getUsuarioLogado().getUsuario());
			}
		}
	}

	public VendaConfirmarBean() {
		// The constructor leaves a blank sale, so the null test in inicializar only matters if the
		// page has set the sale to null.
		this.limpar();
	}

	private void limpar() {
		this.venda = new Venda();
	}

	public void confirmarConfirmarItem() {
		if (Optional.ofNullable(venda).isPresent()) {
			// This path does not save. The item check stays on the held sale until something like
			// confirmarConferenciaTotal persists it.
			venda.verificarItem(this.itemConfirmar.getProduto().getCodigo(), this.itemConfirmar.getQuantidade());
			// The verifier is reset at each step, so the last user to act is the one stored.
			venda.setUsuarioVerificador(this.seguranca.getUsuarioLogado().getUsuario());
			FacesUtils.addSucessMessage("Item confirmado");
		}else {
			FacesUtils.addErrorMessage("Venda nula, não é possível executar essa rotina");
		}
	}

	@Transactional
	public void confirmarConferenciaTotal() {
		if (Optional.ofNullable(venda).isPresent()) {
			venda.verificarItensVendaTotal();
			venda.setUsuarioVerificador(this.seguranca.getUsuarioLogado().getUsuario());
			// The save comes after the verifier is set, so the full verification and the user are
			// persisted together.
			this.vendas.salvar(venda);
			FacesUtils.addSucessMessage("Venda conferida itens");
		}else {
			FacesUtils.addErrorMessage("Venda nula, não é possível executar essa rotina");
		}
	}

	public Venda getVenda() {
		return venda;
	}

	public void setVenda(Venda venda) {
		this.venda = venda;
	}

	public VendaProduto getItemConfirmar() {
		return itemConfirmar;
	}

	public void setItemConfirmar(VendaProduto itemConfirmar) {
		this.itemConfirmar = itemConfirmar;
	}

}

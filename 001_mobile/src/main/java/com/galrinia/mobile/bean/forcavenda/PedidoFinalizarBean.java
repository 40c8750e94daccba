/*
 * Finalizes an external sale: lancarPedidoDireto marks the bound venda as external and finished,
 * copies its total into the processed total, sets the logged-in user and saves it. The venda is
 * either the empty instance made by the constructor or one supplied through setVenda.
 */
package com.galrinia.mobile.bean.forcavenda;

import com.galrinia.mobile.modelo.Venda;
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
public class PedidoFinalizarBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Venda venda;

	private VendaServico vendaServico;

	@Inject
	private VendaProdutos vendaProdutos;

	@Inject
	Vendas vendas;

	@Inject
	private Seguranca seguranca;

	/**
	 * Replaces venda only on the first request and only when it has no id; it has no PostConstruct
	 * annotation, so it runs only when called.
	 */
	public void inicializar() {
		if (FacesUtil.isNotPostback()) {
			if (venda == null || venda.getId() == null) {
				venda = new Venda();
				venda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
			}
		}
	}

	public PedidoFinalizarBean() {
		limpar();
	}

	private void limpar() {
		venda = new Venda();
	}

	@Transactional
	public void lancarPedidoDireto() {
		// The error branch is reached only when setVenda was given null, because the constructor
		// always sets a Venda.
		if (Optional.ofNullable(venda).isPresent()) {
			venda.setNumeroMesa("0");
			venda.setVendaExterna(true);
			venda.setVendaExternaFinalizada(true);
			venda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
			// After finalizing, the processed total equals the stored total.
			venda.setTotalProcessado(venda.getTotal());
			vendas.salvar(venda);
			FacesUtils.addSucessMessage("Pedido finalizado");
		} else {
			FacesUtils.addErrorMessage("Não existes no pedido, não pode ser finalizado");
		}
	}

	public Venda getVenda() {
		return venda;
	}

	public void setVenda(Venda venda) {
		this.venda = venda;
	}
}

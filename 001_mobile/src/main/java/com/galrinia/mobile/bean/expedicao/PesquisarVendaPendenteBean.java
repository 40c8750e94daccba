/*
 * Backs the mobile dispatch page where a pending sale is checked item by item and then closed. The
 * page sets vendaSelecionado and itemConfirmar. confirmar verifies one item and saves at once.
 * finalizar closes the sale only when itensPendenteVerificacao is empty, appends a note with the
 * user's name, and redirects with the message kept in the flash. inicializar is not run on
 * construction here; pedidosPendentes calls it itself.
 */
package com.galrinia.mobile.bean.expedicao;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.repositorio.filtro.VendaFiltro;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.util.jsf.FacesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class PesquisarVendaPendenteBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Venda vendaSelecionado;

	private VendaProduto itemConfirmar;

	@Inject
	private Vendas vendas;

	private List<Venda> listaDeVendas;

	private VendaFiltro filtro;

	@Inject
	private Seguranca seguranca;

	public void inicializar() {
		if (FacesUtil.isNotPostback()) {
			this.listaDeVendas = new ArrayList<Venda>();
		}
	}

	public String finalizar() {
		if (Optional.ofNullable(vendaSelecionado).isPresent()) {
			// Example: with two items, one of them still unverified, the size is 1, so the sale
			// stays open and an error message is shown.
			if (vendaSelecionado.itensPendenteVerificacao().size() == 0) {
				vendaSelecionado.setVerificadoItensEntrega(true);
				// The placeholder text is stripped before the note is appended, so a sale whose
				// observation is only that placeholder ends up holding just the confirmation note.
				vendaSelecionado.setObservacao(vendaSelecionado.getObservacao().replace("SEM OBSERVAÇÕES", "")
						+ " ** CONFIRMADA VIA MOBILE PELO USUARIO " + seguranca.getNomeUsuario() + "**");
				vendas.salvar(vendaSelecionado);
				// Keeping flash messages lets the info message survive the redirect to the search
				// page.
				FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
				FacesUtil.addInfoMessage("Pedido finalizado...");
				return "/expedicao/PesquisaVenda.xhtml?faces-redirect=true";
			} else {
				FacesUtil.addErrorMessage("Existem itens não confirmado");
				return "";
			}
		} else {
			FacesUtil.addErrorMessage("Pedido não selecionado...");
			return "";
		}
	}

	public void confirmar() {
		if (Optional.ofNullable(vendaSelecionado).isPresent()) {
			// The chosen item's product code and quantity are passed to Venda.verificarItem, and
			// the whole sale is saved after each item.
			vendaSelecionado.verificarItem(this.itemConfirmar.getProduto().getCodigo(),
					this.itemConfirmar.getQuantidade());
			vendas.salvar(vendaSelecionado);
			FacesUtil.addInfoMessage("Item confirmado");
		} else {
			FacesUtil.addErrorMessage("Pedido não selecionado...");
		}
	}

	public PesquisarVendaPendenteBean() {
		this.limpar();
	}

	private void limpar() {
		this.filtro = new VendaFiltro();
		this.vendaSelecionado = null;

	}

	public void pesquisar() {
		// Unlike pedidosPendentes, this query is not restricted to the logged-in user.
		this.listaDeVendas = this.vendas.listaDeVendasPendeteConfirmacao();
	}

	public List<Venda> pedidosPendentes() {
		inicializar();
		return this.vendas.listaDePedidosPendentes(this.seguranca.getUsuarioLogado().getUsuario());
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

	public VendaProduto getItemConfirmar() {
		return itemConfirmar;
	}

	public void setItemConfirmar(VendaProduto itemConfirmar) {
		this.itemConfirmar = itemConfirmar;
	}

}

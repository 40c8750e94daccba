/*
 * Backs the field-sales order page for one view: the user finds products and clients through
 * autocomplete, stages order lines in itensPedido, and then saves them as a Venda. Staged lines
 * live only in the bean's list until lancarPedido attaches them to the bean's venda or
 * lancarPedidoDireto copies them into a new budget-type sale; both empty the list after saving.
 * The view-scoped state (venda, selected product and client, quantity, item to remove) is shared
 * across the page's requests. The save actions redirect back to LancarPedido.xhtml and keep flash
 * messages across the redirect.
 */
package com.galrinia.mobile.bean.forcavenda;

import com.galrinia.mobile.modelo.Cliente;
import com.galrinia.mobile.modelo.ClienteRegistroVisita;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.repositorio.Produtos;
import com.galrinia.mobile.repositorio.VendaProdutos;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.repositorio.filtro.MesaFiltro;
import com.galrinia.mobile.repositorio.forcavenda.Clientes;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.ClienteRegistroVisitaServico;
import com.galrinia.mobile.servico.NegocioException;
import com.galrinia.mobile.servico.VendaServico;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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
public class NovoPedidoForcaVendaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Line chosen on the page for removal; removerItem and removerItemSalvo clear it after every
	 * non-null attempt, whether or not a line matched.
	 */
	private VendaProduto itemRemover;

	private Venda venda;

	private Produto produtoSelecionado;

	private Cliente clienteSelecionado;

	/**
	 * Quantity for the next staged line; reset to one after each line is staged or an order is
	 * saved.
	 */
	private BigDecimal quantidade;

	/**
	 * Lines staged on the page but not yet saved, numbered through sequenciaCupom in the order
	 * they are added.
	 */
	private List<VendaProduto> itensPedido;

	@Inject
	private Produtos produtos;

	@Inject
	private Clientes clientes;

	@Inject
	private VendaServico vendaServico;

	@Inject
	private ClienteRegistroVisitaServico clienteRegistroVisitaServico;

	@Inject
	private VendaProdutos vendaProdutos;

	@Inject
	Vendas vendas;

	private MesaFiltro filtro;

	@Inject
	private Seguranca seguranca;

	/**
	 * Runs after injection and only on the first request, and only while venda has no id: it
	 * replaces the empty Venda from the constructor with one marked as an external sale at table
	 * "0" and owned by the logged-in user. The user is set here because seguranca is not yet
	 * injected when the constructor runs.
	 */
	@PostConstruct
	public void inicializar() {
		if (FacesUtil.isNotPostback()) {
			if (venda == null || venda.getId() == null) {
				venda = new Venda();
				venda.setNumeroMesa("0");
				venda.setVendaExterna(true);

				venda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
			}
		}
	}

	/**
	 * Runs before any injected bean is available, so nothing here can read the logged-in user;
	 * limpar also creates the filter and an empty Venda.
	 */
	public NovoPedidoForcaVendaBean() {

		itensPedido = new ArrayList<>();
		quantidade = BigDecimal.ONE;
		limpar();
	}

	/**
	 * True when at least one line is staged in itensPedido, saved or not.
	 */
	public boolean itensLancados() {
		if (!itensPedido.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	private void limpar() {
		filtro = new MesaFiltro();
		venda = new Venda();

		produtoSelecionado = null;
		clienteSelecionado = null;

		quantidade = BigDecimal.ONE;
	}

	/**
	 * Autocomplete source: passes the typed text straight to the product repository and returns
	 * its matches unchanged.
	 */
	public List<Produto> completaProduto(String descricao) {
		List<Produto> objetos = produtos.produtosPorDescricaoOuCodigo(descricao);
		return objetos;
	}

	public List<Cliente> completaCliente(String fantasia) {
		List<Cliente> objetos = clientes.porNome(fantasia);
		return objetos;
	}

	/**
	 * Adds the staged lines' totals to what the Venda itself reports through totalDaVenda; staged
	 * lines of 10.00 and 5.50 with a sale total of 20.00 give 35.50. An empty list contributes
	 * BigDecimal.ZERO, the identity of the reduce.
	 */
	public BigDecimal totalProdutos() {
		BigDecimal total = itensPedido.stream().map(VendaProduto::getTotalItem).reduce(BigDecimal.ZERO, BigDecimal::add);
		total = total.add(venda.totalDaVenda());
		return total;
	}

	/**
	 * Stages one line from produtoSelecionado and quantidade, so a product with a stock record
	 * must be selected first. The line points at the current venda but is only kept in
	 * itensPedido; nothing is saved here.
	 */
	public void confirmarPedido() {

		// Sem estoque apenas alerta; o item é lançado mesmo assim
		if (produtoSelecionado.getProdutoEstoque().getEstoque().compareTo(BigDecimal.ZERO) <= 0) {
			FacesUtils.addAlerta("Item sem estoque no sistema");
		}
		VendaProduto vendaProduto = new VendaProduto(venda, produtoSelecionado, quantidade);
		vendaProduto.montarDescricao();
		vendaProduto.calcularTotal();
		vendaProduto.setUsuario(seguranca.getUsuarioLogado().getUsuario());
		// Numbers lines from one: the first staged line gets 1, the third gets 3; removing a line
		// does not renumber the others.
		vendaProduto.setSequenciaCupom(itensPedido.size() + 1);
		itensPedido.add(vendaProduto);

		FacesUtils.addSucessMessage("Pedido do Qtde " + quantidade + " \n" + produtoSelecionado.getDescricao() + " realizado");
		// Clearing the product and restoring quantity 1 readies the form for the next line.
		produtoSelecionado = null;
		quantidade = BigDecimal.ONE;
	}

	/**
	 * Saves the current venda with the chosen client and user but without the staged lines;
	 * itensPedido is left as it is.
	 */
	public void abrirPedido() {
		venda.setCliente(clienteSelecionado);
		venda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
		vendas.salvar(venda);
		FacesUtils.addSucessMessage("Pedido aberto");
		produtoSelecionado = null;
		quantidade = BigDecimal.ONE;
	}

	@Transactional
	public String confirmarPedidoPendente() {
		return lancarPedido();
	}

	/**
	 * With a client chosen, moves to the order page with its id in the query string, keeping flash
	 * messages across the redirect; without one, the empty outcome keeps the user on the page with
	 * an error.
	 */
	public String confirmarCliente() {
		if (clienteSelecionado != null) {
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			return "/forcavenda/LancarPedido.xhtml?clienteSelecionado=" + clienteSelecionado.getId() + "&faces-redirect=true";
		} else {
			FacesUtils.addErrorMessage("Cliente não selecionado");
			return "";
		}
	}

	/**
	 * Moves every staged line into the bean's venda and saves it in a single call, then empties
	 * the staged list so the same lines cannot be added twice. The redirect carrying the sale id
	 * happens in both branches, with the error kept in the flash when there were no lines.
	 */
	private String lancarPedido() {
		if (!itensPedido.isEmpty()) {
			itensPedido.forEach(item -> {
				item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
				venda.adicionarItem(item);
			});
			vendas.salvar(venda);

			FacesUtils.addSucessMessage("Pedido confirmado");
			produtoSelecionado = null;
			quantidade = BigDecimal.ONE;
			itensPedido = new ArrayList<>();
		} else {
			FacesUtils.addErrorMessage("Não existes itens para confirmação");
		}

		FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
		return "/forcavenda/LancarPedido.xhtml?venda=" + venda.getId() + "&faces-redirect=true";
	}

	/**
	 * Runs lancarPedidoDireto under the project's Transactional annotation and then redirects to
	 * the order page without a sale id, in both the success and the empty-list case.
	 */
	@Transactional
	public String salvarPedidoNovo() {
		lancarPedidoDireto();
		FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
		return "/forcavenda/LancarPedido.xhtml?faces-redirect=true";
	}

	/**
	 * Builds a new Venda from the staged lines instead of using the bean's venda field, which
	 * stays unchanged; each line is re-pointed to the new sale before being added.
	 */
	private void lancarPedidoDireto() {
		if (!itensPedido.isEmpty()) {
			Venda venda = new Venda();
			venda.setNumeroMesa("0");
			venda.setVendaExterna(true);
			venda.setVendaExternaFinalizada(false);

			// Without a client the sale is identified only by its description.
			if (clienteSelecionado == null) {
				venda.setDescricao("CONSUMIDOR FINAL");
			} else {
				venda.setCliente(clienteSelecionado);
			}
			venda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
			itensPedido.forEach(item -> {
				item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
				item.setVenda(venda);
				venda.adicionarItem(item);
			});

			venda.setEstado("ANDAMENTO");
			venda.setTipo("ORCAMENTO");
			venda.setLocal("RETAGUARDA");
			venda.setObservacao("Venda Externa Vendedor " + venda.getUsuario().getNome());
			// Total and processed total are both the sum of line totals; lines totalling 6.00 and
			// 4.50 give 10.50 for each.
			venda.setTotal(itensPedido.stream().map(VendaProduto::getTotalItem).reduce(BigDecimal.ZERO, BigDecimal::add));
			venda.setTotalProcessado(itensPedido.stream().map(VendaProduto::getTotalItem).reduce(BigDecimal.ZERO, BigDecimal::add));
			vendas.salvar(venda);

			FacesUtils.addSucessMessage("Pedido confirmado "+itensPedido.stream().map(VendaProduto::getTotalItem).reduce(BigDecimal.ZERO, BigDecimal::add));
			// A visit is logged only when a client was chosen, after the sale is saved.
			if (clienteSelecionado != null) {
				registrarVisitaCliente();
			}
			
			produtoSelecionado = null;
			quantidade = BigDecimal.ONE;
			itensPedido = new ArrayList<>();
		} else {
			FacesUtils.addErrorMessage("Não existes itens para confirmação");
		}
	}

	/**
	 * Records a visit for clienteSelecionado by the current user, timestamped with the current
	 * time.
	 */
	private void registrarVisitaCliente() {
		ClienteRegistroVisita registro = new ClienteRegistroVisita();
		registro.setUsuario(seguranca.getUsuarioLogado().getUsuario());
		registro.setCliente(clienteSelecionado);
		registro.setDescricao("Venda realizada");
		registro.setData(new Date());
		clienteRegistroVisitaServico.salvar(registro);
	}

	/**
	 * Removes the first staged line equal to itemRemover, as decided by VendaProduto.equals; with
	 * no match nothing is removed and no message is shown. The Iterator's own remove is used so
	 * the list can change while it is traversed.
	 */
	public void removerItem() throws NegocioException {
		if (itemRemover == null) {
			FacesUtils.addErrorDialog("Item a remover não informado(Nulo)");
		} else {
			Iterator<VendaProduto> interator = itensPedido.iterator();
			while (interator.hasNext()) {
				VendaProduto objeto = interator.next();
				if (objeto.equals(itemRemover)) {
					interator.remove();
					FacesUtils.addSucessMessage(itemRemover.getProduto().getDescricao() + " removido com sucesso..");
					break;
				}
			}
			itemRemover = null;
		}
	}

	/**
	 * Same search as removerItem, but over the lines already in venda; venda is then saved even if
	 * no line matched, and the user is sent to the dashboard.
	 */
	public String removerItemSalvo() throws NegocioException {
		if (itemRemover == null) {
			FacesUtils.addErrorDialog("Item a remover não informado(Nulo)");
			return "";
		} else {
			Iterator<VendaProduto> interator = venda.getItens().iterator();
			while (interator.hasNext()) {
				VendaProduto objeto = interator.next();
				if (objeto.equals(itemRemover)) {
					interator.remove();
					FacesUtils.addSucessMessage(itemRemover.getProduto().getDescricao() + " removido com sucesso..");
					break;
				}
			}
			itemRemover = null;
			vendas.salvar(venda);
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			return "/dashboard.xhtml?faces-redirect=true";
		}
	}

	public Venda getVenda() {
		return venda;
	}

	public void setVenda(Venda venda) {
		this.venda = venda;
	}

	public MesaFiltro getFiltro() {
		return filtro;
	}

	public void setFiltro(MesaFiltro filtro) {
		this.filtro = filtro;
	}

	public Produto getProdutoSelecionado() {
		return produtoSelecionado;
	}

	public void setProdutoSelecionado(Produto produtoSelecionado) {
		this.produtoSelecionado = produtoSelecionado;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public Cliente getClienteSelecionado() {
		return clienteSelecionado;
	}

	public void setClienteSelecionado(Cliente clienteSelecionado) {
		this.clienteSelecionado = clienteSelecionado;
	}

	public List<VendaProduto> getItensPedido() {
		return itensPedido;
	}

	public void setItensPedido(List<VendaProduto> itensPedido) {
		this.itensPedido = itensPedido;
	}

	public VendaProduto getItemRemover() {
		return itemRemover;
	}

	public void setItemRemover(VendaProduto itemRemover) {
		this.itemRemover = itemRemover;
	}

}

/*
 * Builds table and delivery orders in a view-scoped JSF bean. The user picks a product
 * (onProdutoSelecionado), collects add-ons into listaDeAdicionais, and confirmarPedido wraps them
 * into a VendaProduto staged in itensPedido. confirmarPedidoPendente or confirmarPedidoDelivery
 * then reload the sale through verificarVenda, which sets vendaFechada. lancarPedido or
 * processarDeliveryValidado then attach the staged items to venda, print them and persist them.
 * venda must be set first, through setVenda or criarVendaDelivery, because most actions
 * dereference it. Navigation results are redirects, so flash messages are kept across them.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.modelo.comanda.TipoPagamento;
import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.repositorio.Empresas;
import com.galrinia.mobile.repositorio.Pagamentos;
import com.galrinia.mobile.repositorio.Produtos;
import com.galrinia.mobile.repositorio.VendaProdutos;
import com.galrinia.mobile.repositorio.Vendas;
import com.galrinia.mobile.repositorio.comanda.Mesas;
import com.galrinia.mobile.repositorio.comanda.VendaProdutoAdicionais;
import com.galrinia.mobile.repositorio.filtro.MesaFiltro;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.NegocioException;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;
import com.galrinia.mobile.util.pedido.agrupado.ImprimirPedidoAgrupado;
import com.galrinia.mobile.util.pedido.simples.ImprimirDelivery;
import com.galrinia.mobile.util.pedido.simples.ImprimirPedido;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.primefaces.event.SelectEvent;

@Named
@ManagedBean
@ViewScoped
public class NovoPedidoMesaBean implements Serializable {
	
	/**
	 * Set as a side effect of verificarVenda and read right after it. It is true only when the
	 * stored sale is in state FECHADA.
	 */
	private boolean vendaFechada = false;
	
	private static final long serialVersionUID = 1L;
	/**
	 * Chosen in the view and consumed by removerItem or removerItemSalvo, which clear it after a
	 * successful removal.
	 */
	private VendaProduto itemRemover;
	
	private VendaProduto itemReimprimir;

	private VendaProdutoAdicional adicionalRemover;
	private Venda venda;
	
	/**
	 * Product used to build the VendaProduto and to enforce the add-on limit.
	 * produtoSelecionadoFiltro below is the one set by the select event and drives the visibility
	 * flags and the add-on search.
	 */
	private Produto produtoSelecionado;
	private Produto produtoSelecionadoFiltro;
	/**
	 * Quantity for the item being built; it is reset to 1 after each confirmed item or order.
	 */
	private Double quantidade = new Double("1");
	private String observacao;
	/**
	 * Items confirmed by the user but not yet attached to venda; they join the sale only in
	 * lancarPedido or processarDeliveryValidado.
	 */
	private List<VendaProduto> itensPedido = new ArrayList<>();
	/**
	 * Add-ons for the item being built. It is replaced by a new list rather than cleared, so a
	 * list already handed to a VendaProduto is not emptied afterwards.
	 */
	private List<VendaProdutoAdicional> listaDeAdicionais = new ArrayList<>();
	private List<TipoPagamento> listaDePagamentos = new ArrayList<>();
	private VendaProdutoAdicional adicionalSelecionado;
	private TipoPagamento pagamentoSelecionado;

	@Inject
	private Empresas empresas;
	@Inject
	private Mesas mesas;
	@Inject
	private VendaProdutoAdicionais adicionais;
	@Inject
	private Pagamentos pagamentos;
	@Inject
	private Produtos produtos;
	@Inject
	private VendaProdutos vendaProdutos;
	@Inject
	private Vendas vendas;
	/**
	 * Loaded once in the constructor from a properties file.
	 */
	private ParametroSistema parametro;

	private MesaFiltro filtro;
	
    @Inject
    private Seguranca seguranca;
    
    BigDecimal totalVendaDelivery;

	public void inicializar() {
		if (FacesUtil.isNotPostback()) {
			// Se nao é uma requisicao de postback, continua vazio para pesquisa
		}
	}
	
	/**
	 * Keeps an existing sale and creates one for the logged-in user only when none is set; the
	 * payment list is reloaded on every call.
	 */
	public void criarVendaDelivery() {
		if( this.venda == null ) {
			this.venda = new Venda();
			venda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
		}
		this.listaDePagamentos = this.pagamentos.findAll();
	}

	public NovoPedidoMesaBean() {
		limpar();
		// The path is joined with File.separator, so on Windows it reads
		// C:\opt\GalriNia\parametros.properties.
		this.parametro = new ParametroSistema("C:" + File.separator + "opt"+File.separator +"GalriNia" + File.separator +"parametros.properties" );
		this.parametro.ler();
		System.out.println("Leu os parametros");
		
	}

	public boolean itensLancados() {
		return !itensPedido.isEmpty();
	}

	/**
	 * Resets only the entry fields and lists; venda and parametro are left untouched.
	 */
	private void limpar() {
		filtro = new MesaFiltro();
		produtoSelecionado = new Produto();
		quantidade = new Double("1");
		observacao = "";
		adicionalSelecionado = null;
		produtoSelecionadoFiltro = null;
		listaDeAdicionais = new ArrayList<>();
		listaDePagamentos = new ArrayList<>();
		itensPedido = new ArrayList<>();
	}

	// Campo pesquisar: Produtos
	public List<Produto> completaProduto(String descricao) {
		List<Produto> objetos = new ArrayList<>();

		// Blank or null text falls back to the ten best sellers, so the autocomplete shows
		// suggestions before the user types.
		if (StringUtils.isNotBlank(descricao)) {
			objetos = produtos.produtosPorDescricaoOuCodigo(descricao);
		} else {
			objetos = produtos.top10Vendas();
		}

		return objetos;
	}

	// Campo pesquisar: Mesa
	public List<Mesa> completaMesa(String numero) {
		// Only tables matching the typed number that the repository reports as free are offered.
		List<Mesa> objetos = mesas.mesasPorNumeroLivre(numero);
		return objetos;
	}

	// Campo pesquisar: Adicionais
	public List<VendaProdutoAdicional> complentarAdicional(String nome) {
		List<VendaProdutoAdicional> objetos = new ArrayList<>();

		// With an add-on group on the product, the search is restricted to that group; otherwise
		// it uses name and pizza-flavour flag only. The flag is false when no product is selected.
		if ( produtoSelecionadoFiltro != null && produtoSelecionadoFiltro.getProdutoAdicionalGrupo() != null  ) {
		
				objetos = adicionais.porNomeAndSaborPizzaAndGrupo(nome,(produtoSelecionadoFiltro != null ? produtoSelecionadoFiltro.getExibirAdicionalSaborPizza(): false), produtoSelecionadoFiltro.getProdutoAdicionalGrupo());
				
		}else {
			objetos = adicionais.porNomeAndSaborPizza(nome,(produtoSelecionadoFiltro != null ? produtoSelecionadoFiltro.getExibirAdicionalSaborPizza(): false));
		}

		return objetos;
	}

	public Boolean exibirAdicional() {
		// Add-ons are offered only while the sale is unsaved (id null). The && short-circuits, so
		// venda is read only when a product is selected.
		return (produtoSelecionadoFiltro != null && venda.getId() == null ? produtoSelecionadoFiltro.getPermitirAdicionais(): false);
	}
	public Boolean produtoPesavel() {
		return (produtoSelecionadoFiltro != null ? produtoSelecionadoFiltro.getProdutoPesavel(): false);
	}

	public Boolean exibirAdicionalMesa() {
		// Same flag as exibirAdicional but without the unsaved-sale condition.
		return (produtoSelecionadoFiltro != null ? produtoSelecionadoFiltro.getPermitirAdicionais(): false);
	}

	public void lancarAdicional() {
		if (produtoSelecionado != null && produtoSelecionado.getId() != null) {

			// With the limit on, adding stops once the list reaches quantidadeAdicionais. For
			// example, with a limit of 2 and 2 already listed, the user gets a message and the
			// selection is dropped.
			if (produtoSelecionado.getLimitarAdicionais()) {
				if (listaDeAdicionais.size() >= produtoSelecionado.getQuantidadeAdicionais()) {
					FacesUtils.addSucessDialog("Quantidade de adicionais atingida");
					adicionalSelecionado = null;
				} else {
					processarAdicicionalPedido();

				}
			} else {
				processarAdicicionalPedido();

			}
		} else {
			// Without a persisted product (id null), the pending add-on is discarded.
			adicionalSelecionado = null;

			FacesUtil.addInfoMessage("Selecione um produto");
		}

	}

	private void processarAdicicionalPedido() {
		if (adicionalSelecionado != null) {
			// There is no duplicate check, so picking the same add-on twice adds it twice and
			// counts twice against the limit.
			listaDeAdicionais.add(adicionalSelecionado);
			FacesUtils.addSucessMessage("Adicionado");
			adicionalSelecionado = null;

		} else {
			FacesUtils.addErrorDialog("Adicional nao selecionado");
		}
	}
	
	public void onProdutoSelecionado( SelectEvent event ) {
		this.produtoSelecionadoFiltro = (Produto) event.getObject();
		
	}
	public void removerAdicional() {
		if (adicionalRemover != null) {
			// List.remove drops only the first element equal to adicionalRemover.
			listaDeAdicionais.remove(adicionalRemover);
			FacesUtils.addSucessMessage("Removido");
			adicionalRemover = null;
		} else {
			FacesUtils.addErrorDialog("Nenhum adicional selecionado");
		}
	}

	/**
	 * Stages one item from produtoSelecionado, quantidade and the collected add-ons, then resets
	 * the entry fields for the next item.
	 */
	public void confirmarPedido() {

		if (listaDeAdicionais == null) {
			listaDeAdicionais = new ArrayList<>();
		}
		VendaProduto vendaProduto = new VendaProduto(venda, produtoSelecionado, BigDecimal.valueOf(quantidade), listaDeAdicionais);
		vendaProduto.setUsuario(seguranca.getUsuarioLogado().getUsuario());
		if (StringUtils.isNotBlank(observacao)) {
			// Notes are stored in upper case; a blank note leaves the item's observation unset.
			vendaProduto.setObservacao(observacao.toUpperCase());
		}
		// The sequence is the staged count plus one. With two staged items the new one gets 3, and
		// after removing one of three the next item also gets 3.
		vendaProduto.setSequenciaCupom(itensPedido.size() + 1);
		itensPedido.add(vendaProduto);
		
		// Runs before produtoSelecionado is cleared below, so the description is still available.
		FacesUtils.addSucessMessage("Pedido de Qtde " + quantidade + " \n" + produtoSelecionado.getDescricao() + " realizado");

		// Limpar campos de inserção
		produtoSelecionado = null;
		adicionalSelecionado = null;
		produtoSelecionadoFiltro = null;
		quantidade = new Double("1");
		observacao = "";
		listaDeAdicionais = new ArrayList<>();

	}

	/**
	 * The sale is rejected when it is stored as FECHADA or in any stored state other than
	 * ANDAMENTO. A sale not yet persisted (vdValidar null) goes straight to the table checks.
	 */
	@Transactional
	public String confirmarPedidoPendente() {
		Venda vdValidar = verificarVenda();
		if ( vendaFechada ) {
			// Keeping flash messages lets the error survive the redirect to the open-tables page.
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			FacesUtils.addErrorMessage("A venda já está fechada");
			return "/comanda/MesaAberta.xhtml?faces-redirect=true";
			
		} else if ( vdValidar != null ) {
			if ( vdValidar.getEstado().equals("ANDAMENTO") ) {
				return processarPedidoValidado();
				
			} else {
				FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
				FacesUtils.addErrorMessage("A venda já está fechada");
				return "/comanda/MesaAberta.xhtml?faces-redirect=true";
			}
		}else {
			return processarPedidoValidado();
		}

	}
	
	public void aumentarQuantidade() {
		quantidade = quantidade + 1;
	}
	public void diminuirQuantidade() {
		// The check is on the value before subtracting, so 1.5 becomes 0.5 while 1 stays 1.
		if( quantidade > 1) {
			quantidade = quantidade - 1;
		} else {
			FacesUtils.addErrorMessage("Quantidade é menor ou igual a 1");
		}
	}
	/**
	 * Requires a table on the sale and that table still active before the items are launched.
	 */
	private String processarPedidoValidado() {
		if( venda.getMesa() == null ) {
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			FacesUtils.addErrorMessage("Operação não localizou a mesa<br/>Tente novamente!");
			return "/comanda/MesaAberta.xhtml?faces-redirect=true";
		}
		if( venda.getMesa().getAtiva() ) { 
			return lancarPedido();
		} else {
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			FacesUtils.addErrorMessage("Mesa já foi finalizada");
			return "/comanda/MesaAberta.xhtml?faces-redirect=true";
		}
	}
	
	@Transactional
	public String confirmarPedidoDelivery() {
		// The payment must be chosen before anything else; otherwise the user is sent back to the
		// delivery page.
		if (pagamentoSelecionado == null ) {
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			FacesUtils.addErrorMessage("Selecione o pagamento");
			return "/delivery/LancarDelivery.xhtml?faces-redirect=true";
		}
		// The sale is turned into a delivery with table number "0" before the state checks in
		// lancarPedidoDelivery.
		venda.vendaModeloDelivery(); 
		venda.setNumeroMesa("0");
		return lancarPedidoDelivery();
		
	}
	
	/**
	 * Reprints one item. The observation is prefixed once, so "SEM CEBOLA" becomes "REIMPRESSÃO
	 * SEM CEBOLA" and a second reprint leaves it unchanged.
	 */
	public void reimprimirPedido() {
		int numeroPedido = itemReimprimir.getNumeroPedido();
		Empresa empresa = empresas.pegarEmpresa();
		if(itemReimprimir.getObservacao()== null) {
			itemReimprimir.setObservacao("");
		}
		if(!itemReimprimir.getObservacao().contains("REIMPRESSÃO")) {
			itemReimprimir.setObservacao("REIMPRESSÃO "+itemReimprimir.getObservacao());
		}
		// The company setting picks grouped printing, which receives the sale and the order
		// number, over the single-item printer.
		if ( empresas.pegarEmpresa().getVendaMobilePedidoImprimirAgrupadoPorCategoria() ) {
			List<VendaProduto> itensReimprimir = new ArrayList<>();
			itensReimprimir.add(itemReimprimir);
			ImprimirPedidoAgrupado impressora = new ImprimirPedidoAgrupado();
			impressora.reimprimir(empresas.pegarEmpresa(), itensReimprimir, venda,numeroPedido);
			
			if(numeroPedido == 0) {
				itensReimprimir.forEach(item -> {
					vendaProdutos.salvar(item);
				});
			}
		}else {
			ImprimirPedido impressora = new ImprimirPedido();
			impressora.imprimir(itemReimprimir,empresa);
			
		}
		// The item is saved when it is not yet flagged as printed, and the company is saved when
		// the order number is 0.
		if(!itemReimprimir.getImpressoPedido()) {
			vendaProdutos.salvar(itemReimprimir);
		}
		if(numeroPedido == 0) {
			empresas.salvar(empresa);
		}
		FacesUtils.addSucessMessage("Pedido reimpressão");
		
	}

	/**
	 * With no staged items only an error is shown. Either way the user is redirected to the
	 * open-tables page.
	 */
	private String lancarPedido() {
		if (!itensPedido.isEmpty()) {

			Empresa empresa = empresas.pegarEmpresa();
			// se configuracao setada para categorias, entao imprime as categorias
			// agrupadas por categrias
			if ( empresas.pegarEmpresa().getVendaMobilePedidoImprimirAgrupadoPorCategoria()) {

				// In grouped mode every item is attached first, so one print call covers them all;
				// the company is then saved once and each item afterwards.
				itensPedido.forEach(item -> {
					item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
					venda.adicionarItem(item);
					item.setVenda(venda);
					
				});

				// aqui entra a impressao agrupada
				ImprimirPedidoAgrupado impressora = new ImprimirPedidoAgrupado();
				impressora.imprimir(empresas.pegarEmpresa(), itensPedido,venda );
				empresas.salvar(empresa);
				itensPedido.forEach(item -> {
					vendaProdutos.salvar(item);
				});
			} else {

				// In single mode each item is attached, printed, saved and followed by a company
				// save, one item at a time.
				itensPedido.forEach(item -> {
					item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
					venda.adicionarItem(item);
					ImprimirPedido impressora = new ImprimirPedido();
					impressora.imprimir(item,empresa);
					vendaProdutos.salvar(item);
					empresas.salvar(empresa);
				
					
				});

			}


			FacesUtils.addSucessMessage("Pedido confirmado");
			// After the total is saved, venda is dropped, so a new sale must be set through
			// setVenda before the next order.
			vendas.salvarTotal(venda);
			venda = null;

			// Limpar campos de inserção
			produtoSelecionado = null;
			quantidade = new Double("1");
			listaDeAdicionais = new ArrayList<>();
			itensPedido = new ArrayList<>();
			produtoSelecionadoFiltro = null;
			pagamentoSelecionado = null;

		} else {
			FacesUtils.addErrorMessage("Não existes itens para confirmação");
		}
		FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
		return "/comanda/MesaAberta.xhtml?faces-redirect=true";
	}
	
	/**
	 * A sale found closed sends the user to the open-tables page. Any other non-ANDAMENTO state
	 * only adds an error and stays on the delivery page.
	 */
	private String lancarPedidoDelivery() {
		Venda vdValidar = verificarVenda();
		if ( vendaFechada ) {
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			FacesUtils.addErrorMessage("A venda já está fechada");
			return "/comanda/MesaAberta.xhtml?faces-redirect=true";
			
		} else if ( vdValidar != null ) {
			if ( vdValidar.getEstado().equals("ANDAMENTO") ) {
				processarDeliveryValidado();
				
			} else {
				FacesUtils.addErrorMessage("A venda já está fechada");
			}
		}else {
			processarDeliveryValidado();
		}
		FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
		return "/delivery/LancarDelivery.xhtml?faces-redirect=true";
	}
	


	/**
	 * Attaches the staged items and the chosen payment, numbers the delivery, sums the total,
	 * saves the sale and the company, then prints.
	 */
	private void processarDeliveryValidado() {
		if (!itensPedido.isEmpty()) {
			itensPedido.forEach(item -> {
				item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
				venda.adicionarItem(item);
				
			});
			venda.adicionarPagamento(pagamentoSelecionado); 
			Empresa empresa = empresas.pegarEmpresa();
			
			// Kitchen deliveries and regular deliveries use separate company counters; the
			// incremented value becomes this delivery's number.
			if(venda.getImprimirNoDeliveryNaCozinha()) {
				empresa.incrementaDeliveryCozinha();
				venda.setNumeroDelivery(empresa.getContadorDeliveryCozinha());
			} else { 
				empresa.incrementaDelivery();
				venda.setNumeroDelivery(empresa.getContadorDelivery());
			}
			// The sum runs over all items on the sale, not only the staged ones. For example,
			// items of 10.00 and 5.50 give 15.50.
			BigDecimal total = venda.getItens().stream().map(VendaProduto::getTotalItem).reduce(BigDecimal.ZERO, BigDecimal::add);
			venda.setTotal(total); 
			venda.setDescricao(venda.getDescricao());
			vendas.salvar(venda);
			empresas.salvar(empresa);
			ImprimirDelivery impressora = new ImprimirDelivery();
			impressora.imprimir(venda, empresa);
			FacesUtils.addSucessMessage("Delivery confirmado");

			// Limpar campos de inserção
			produtoSelecionado = null;
			quantidade = new Double("1");
			listaDeAdicionais = new ArrayList<>();
			produtoSelecionadoFiltro = null;
			
			pagamentoSelecionado = null;

		} else {
			FacesUtils.addErrorMessage("Não existes itens para confirmação");
		}
		
	}

	/**
	 * Reloads the stored copy only for a persisted sale, so an unsaved one returns null and leaves
	 * vendaFechada false.
	 */
	private Venda verificarVenda() {
		Venda vdValidar = null; 
		if( venda.getId() != null ) {
			vdValidar = vendas.peloId(venda.getId());
		}
		if ( vdValidar != null ) {
			if( vdValidar.getEstado().equals("FECHADA") ) {
				vendaFechada = true; 
			} else {
				vendaFechada = false;
			} 
		} else {
			vendaFechada = false;
		} 
		return vdValidar;
	}

	/**
	 * Removes the first staged item equal to itemRemover; nothing is saved, since staged items are
	 * not yet persisted.
	 */
	public void removerItem() throws NegocioException {

		if (itemRemover != null) {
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
			produtoSelecionadoFiltro = null;

		} else {
			FacesUtils.addErrorDialog("Item a remover não informado(Nulo)");
		}

	}
	/**
	 * Removes the item from the saved sale's own list, persists the whole sale and redirects to
	 * the dashboard. An empty outcome is returned when nothing was chosen.
	 */
	public String removerItemSalvo() throws NegocioException {

		if (itemRemover != null) {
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
			produtoSelecionadoFiltro = null;

			vendas.salvar(venda);
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			
			return "/dashboard.xhtml?faces-redirect=true";
		} else {
			FacesUtils.addErrorDialog("Item a remover não informado(Nulo)");
			return "";
		}

	}
	
	/**
	 * Both flags are true only while the sale has no id, that is, before it is first persisted.
	 */
	public Boolean vendaPendente() {
		return venda.getId() == null;
	}

	public Boolean permiteEditar() {
		return venda.getId() == null;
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

	public Double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Double quantidade) {
		this.quantidade = quantidade;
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

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public VendaProdutoAdicional getAdicionalSelecionado() {
		return adicionalSelecionado;
	}

	public void setAdicionalSelecionado(VendaProdutoAdicional adicionalSelecionado) {
		this.adicionalSelecionado = adicionalSelecionado;
	}

	public List<VendaProdutoAdicional> getListaDeAdicionais() {
		return listaDeAdicionais;
	}

	public VendaProdutoAdicional getAdicionalRemover() {
		return adicionalRemover;
	}

	public void setAdicionalRemover(VendaProdutoAdicional adicionalRemover) {
		this.adicionalRemover = adicionalRemover;
	}

	public TipoPagamento getPagamentoSelecionado() {
		return pagamentoSelecionado;
	}

	public void setPagamentoSelecionado(TipoPagamento pagamentoSelecionado) {
		this.pagamentoSelecionado = pagamentoSelecionado;
	}

	public List<TipoPagamento> getListaDePagamentos() {
		return listaDePagamentos;
	}
	

	public BigDecimal totalDaVenda() {

		// Only staged items are summed, rounded to 2 places with HALF_DOWN (12.345 becomes 12.34,
		// 12.346 becomes 12.35), and the result is also stored on venda.
		BigDecimal total = itensPedido.stream().map(VendaProduto::getTotalItem).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_DOWN);
        venda.setTotalProcessado(total);
        return total;
    }

	public VendaProduto getItemReimprimir() {
		return itemReimprimir;
	}

	public void setItemReimprimir(VendaProduto itemReimprimir) {
		this.itemReimprimir = itemReimprimir;
	}
	
	
	
}

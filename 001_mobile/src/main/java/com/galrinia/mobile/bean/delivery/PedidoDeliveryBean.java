/*
 * View-scoped JSF bean that builds an order on screen and then commits it either to a table sale
 * or as a delivery sale. Items are staged in itensPedido by confirmarPedido, with extras gathered
 * in listaDeAdicionais for the next item, and nothing is persisted until confirmarPedidoPendente
 * or confirmarPedidoDelivery runs. Both commit paths first call verificarVenda, which reloads the
 * stored sale and sets the shared vendaFechada flag. They then attach the staged items to venda,
 * print through the order printing classes and save through the repositories. Several methods read
 * venda without a null check, so a sale must be set through setVenda or criarVendaDelivery before
 * the view uses them.
 */
package com.galrinia.mobile.bean.delivery;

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
public class PedidoDeliveryBean implements Serializable{
	/**
	 * Written only by verificarVenda and read straight after it, so it reflects the most recent
	 * check and nothing else.
	 */
	private boolean vendaFechada = false;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Chosen by the view before removerItem or removerItemSalvo runs, and cleared by both after a
	 * removal.
	 */
	private VendaProduto itemRemover;
	private VendaProduto itemReimprimir;
	private VendaProdutoAdicional adicionalRemover;
	private Venda venda;
	/**
	 * produtoSelecionado is the product that confirmarPedido turns into an item, while
	 * produtoSelecionadoFiltro comes from the autocomplete select event and drives which extras
	 * and fields the view offers; both are cleared after each confirmed item.
	 */
	private Produto produtoSelecionado ;
	private Produto produtoSelecionadoFiltro ;
	/**
	 * Starts at 1 and goes back to 1 after every confirmed item; a Double so weighed products can
	 * hold fractions.
	 */
	private Double quantidade = new Double("1");
	private String observacao ;
	/**
	 * Items staged for the current order; they reach the database only through the commit methods.
	 */
	private List<VendaProduto> itensPedido = new ArrayList<VendaProduto>();
	/**
	 * Extras for the item being built; confirmarPedido passes this list to the new item and then
	 * points the field at a fresh list, so later extras do not go into that item's list.
	 */
	private List<VendaProdutoAdicional> listaDeAdicionais = new ArrayList<VendaProdutoAdicional>();
	private List<TipoPagamento> listaDePagamentos = new ArrayList<TipoPagamento>();
	private VendaProdutoAdicional adicionalSelecionado;
	private TipoPagamento pagamentoSelecionado;

	@Inject private Empresas empresas;
	@Inject private Mesas mesas;
	@Inject private VendaProdutoAdicionais adicionais;
	@Inject private Pagamentos pagamentos;
	@Inject private Produtos produtos;
	@Inject private VendaProdutos vendaProdutos;
	@Inject private Vendas vendas;

	private ParametroSistema parametro;
	private MesaFiltro filtro;
	@Inject private Seguranca seguranca;
	BigDecimal totalVendaDelivery;
	
	
    /**
     * A Venda is created only when none exists, so a sale already in progress survives repeated
     * calls in the same view. The payment list is reloaded on every call because limpar leaves it
     * empty.
     */
    public void criarVendaDelivery() {
        if (venda == null ) {
            this.venda = new Venda();
            venda.setUsuario(this.seguranca.getUsuarioLogado().getUsuario());
        }

        this.listaDePagamentos = this.pagamentos.findAll();
    }
	
	/**
	 * limpar touches no injected repository, so it can run here before injection has happened. The
	 * parameters file path is built on drive C with File.separator and is read once per bean
	 * instance.
	 */
	public PedidoDeliveryBean() {
		limpar();
		parametro = new ParametroSistema("C:"+ File.separator+ "opt"+File.separator +"GalriNia" + File.separator +"parametros.properties");
		parametro.ler();
		
		System.out.println("Leu os parametros");
		
	}
	
	public boolean itensLancados() {
		return !itensPedido.isEmpty();
	}
	
	private void limpar() {
		filtro = new MesaFiltro();
		produtoSelecionado = new Produto();
		quantidade = new Double("1");
		observacao = "";
		adicionalSelecionado = null;
		produtoSelecionadoFiltro = null;
		listaDeAdicionais = new ArrayList<VendaProdutoAdicional>();
		listaDePagamentos = new ArrayList<TipoPagamento>();
		itensPedido = new ArrayList<VendaProduto>();
	}

	/**
	 * Blank input falls back to the ten best sellers, so the autocomplete shows suggestions before
	 * anything is typed.
	 */
	public List<Produto> completaProduto(String descricao){
	    List<Produto> objetos = new ArrayList<>();
	    if (StringUtils.isNotBlank(descricao)) {
	      objetos = this.produtos.produtosPorDescricaoOuCodigo(descricao);
	    } else {
	      objetos = this.produtos.top10Vendas();
	    } 

	    return objetos;
	  }

	public List<Mesa> completaMesa(String numero){
		List<Mesa> objetos = mesas.mesasPorNumeroLivre(numero);
		return objetos;
	}

	/**
	 * When the chosen product has an extras group the search is narrowed to that group; otherwise
	 * only the name and the pizza-flavour flag apply, with the flag false when no product is
	 * chosen.
	 */
	public List<VendaProdutoAdicional> complentarAdicional(String nome){
		List<VendaProdutoAdicional> objetos = new ArrayList<VendaProdutoAdicional>();
		if(produtoSelecionadoFiltro != null && produtoSelecionadoFiltro.getProdutoAdicionalGrupo() != null){
			objetos = adicionais.porNomeAndSaborPizzaAndGrupo(nome,produtoSelecionadoFiltro == null ? false : produtoSelecionadoFiltro.getExibirAdicionalSaborPizza(),
                    produtoSelecionadoFiltro.getProdutoAdicionalGrupo());
		}else{
			objetos = adicionais.porNomeAndSaborPizza(nome,produtoSelecionadoFiltro == null ? false : produtoSelecionadoFiltro.getExibirAdicionalSaborPizza());	
		}
		return objetos;
	}

	public Boolean exibirAdicional(){
		// The && is evaluated before the ?:, so the result is the product's permitirAdicionais
		// only when a product is chosen and the sale has no id yet; in every other case it is
		// false.
		return produtoSelecionadoFiltro != null && venda.getId() == null ? produtoSelecionadoFiltro.getPermitirAdicionais() : false;
	}


	public Boolean produtoPesavel() {
		return produtoSelecionadoFiltro == null ? false : produtoSelecionadoFiltro.getProdutoPesavel();
	}
	
	/**
	 * Same as exibirAdicional except that it also allows extras once the sale has been saved.
	 */
	public Boolean exibirAdicionalMesa() {
		return produtoSelecionadoFiltro == null ? false : produtoSelecionadoFiltro.getPermitirAdicionais();
	}


	/**
	 * The limit is checked against produtoSelecionado, not the autocomplete selection. For
	 * example, with a limit of 2 and two extras already listed, the third is refused and the
	 * selection is cleared.
	 */
	public void lancarAdicional() {

		if (produtoSelecionado == null || produtoSelecionado.getId() == null) {
			this.adicionalSelecionado = null;
			FacesUtil.addInfoMessage("Selecione um produto");
			return;
		}
		if (produtoSelecionado.getLimitarAdicionais()) {

			if (listaDeAdicionais.size() >= produtoSelecionado.getQuantidadeAdicionais()) {
				FacesUtils.addSucessDialog("Quantidade de adicionais atingida");
				this.adicionalSelecionado = null;
			} else {
				processarAdicicionalPedido();
			}
		} else {
			processarAdicicionalPedido();
		}


	}

	/**
	 * The list accepts the same extra more than once, and the selection is cleared after each add
	 * so a second click does not add it again.
	 */
	private void processarAdicicionalPedido() {
		if(adicionalSelecionado != null){
			listaDeAdicionais.add(adicionalSelecionado);
			FacesUtils.addSucessMessage("Adicionado");
			adicionalSelecionado = null;
		}else{
			FacesUtils.addErrorDialog("Adicional nao selecionado");
		}
	}
	
	public void onProdutoSelecionado(SelectEvent event){
		produtoSelecionadoFiltro = (Produto) event.getObject();
	}
	
	
	/**
	 * List.remove drops only the first element equal to adicionalRemover.
	 */
	public void removerAdicional(){
		if(adicionalRemover != null){
			listaDeAdicionais.remove(adicionalRemover);
			FacesUtils.addSucessMessage("Adicionado");
			adicionalRemover = null;
		}else{
			FacesUtils.addErrorDialog("Nenhum adicional selecionado");
		}
		
	}

	/**
	 * The item takes the current venda, product and quantity, and a non-blank note is stored in
	 * upper case. Afterwards the selection fields are reset so the next item starts from quantity
	 * 1 with no extras.
	 */
	public void confirmarPedido() {
		if (listaDeAdicionais == null) {
			listaDeAdicionais = new ArrayList<VendaProdutoAdicional>();
		}
		
		// BigDecimal.valueOf keeps the typed decimal, so a weight of 0.1 stays 0.1.
		VendaProduto vendaProduto = new VendaProduto(venda,produtoSelecionado, BigDecimal.valueOf(quantidade), listaDeAdicionais);
		vendaProduto.setUsuario(seguranca.getUsuarioLogado().getUsuario());

		if (!StringUtils.isBlank(observacao)) {
			vendaProduto.setObservacao(observacao.toUpperCase());
		}
		
		// Sequence numbers follow insertion order from 1; removing an item does not renumber the
		// rest, so the next one follows the highest in use.
		vendaProduto.setSequenciaCupom(itensPedido.stream().mapToInt(VendaProduto::getSequenciaCupom).max().orElse(0) + 1);
		itensPedido.add(vendaProduto);
		FacesUtils.addSucessMessage("Pedido de Qtde " + quantidade + " \n" + produtoSelecionado.getDescricao() + " realizado");
		
		produtoSelecionado = null;
		adicionalSelecionado = null;
		produtoSelecionadoFiltro = null;
		quantidade = new Double("1");
		observacao = "";
		listaDeAdicionais = new ArrayList<VendaProdutoAdicional>();
		
	}
	
	
	
	@Transactional
	public String confirmarPedidoPendente() {
		
		Venda vdValidar = verificarVenda();
		if(vendaFechada) {
			// Keeping the flash messages lets the error survive the redirect that follows.
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			  FacesUtils.addErrorMessage("A venda já está fechada");
			   return "/comanda/MesaAberta.xhtml?faces-redirect=true";
		}
		
		 if(vdValidar != null ) {
			 
			if(vdValidar.getEstado().equals("ANDAMENTO")) {
				return processarPedidoValidado();
			}else {
				
				FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
				  FacesUtils.addErrorMessage("A venda já está fechada");
				   return "/comanda/MesaAberta.xhtml?faces-redirect=true";
			}
			
			
		}else {
			return processarPedidoValidado();
			}
		
		
	}
	/**
	 * The step is one whole unit even for weighed products, so 0.5 becomes 1.5.
	 */
	public void aumentarQuantidade() {
		
		quantidade = quantidade + 1;
	}
	public void diminuirQuantidade() {
		// Only values of exactly 1 or less are refused, so 1.5 still drops to 0.5.
		if(quantidade > 1) {
			quantidade = quantidade - 1;
		}else {
			FacesUtils.addErrorMessage("Quantidade é menor ou igual a 1");
		}
		
	}


	/**
	 * The sale must have a table and that table must still be active before the items are
	 * committed; otherwise the user is sent back with a kept error message.
	 */
	private String processarPedidoValidado() {
		   if(venda.getMesa() == null){
			   FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			   FacesUtils.addErrorMessage("Operação não localizou a mesa<br/>Tente novamente!");
			   return "/comanda/MesaAberta.xhtml?faces-redirect=true";
		   }else {
		   if(venda.getMesa().getAtiva()){
		   
		     return lancarPedido();
		   } else {
			   
			   
		        FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
		        FacesUtils.addErrorMessage("Mesa já foi finalizada");
		       
		        return "/comanda/MesaAberta.xhtml?faces-redirect=true";
		    }
		}
	}
	@Transactional
	public String confirmarPedidoDelivery() {
	    if (this.pagamentoSelecionado != null) {
	      this.venda.vendaModeloDelivery();
	      this.venda.setNumeroMesa("0");
	      return lancarPedidoDelivery();
	    } 

	    FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
	    FacesUtils.addErrorMessage("Selecione o pagamento");
	    return "/delivery/LancarDelivery.xhtml?faces-redirect=true";
	}
	
	/**
	 * The order number is read before printing because a value of 0 decides whether the items and
	 * the company are saved afterwards.
	 */
	public void reimprimirPedido() {
	    int numeroPedido = this.itemReimprimir.getNumeroPedido();
	    Empresa empresa = this.empresas.pegarEmpresa();
	    if (this.itemReimprimir.getObservacao() == null) {
	      this.itemReimprimir.setObservacao("");
	    }
	    if (!this.itemReimprimir.getObservacao().contains("REIMPRESSÃO")) {
	      this.itemReimprimir.setObservacao("REIMPRESS\u00C3O " + this.itemReimprimir.getObservacao());
	    }
	    
	    if (this.empresas.pegarEmpresa().getVendaMobilePedidoImprimirAgrupadoPorCategoria()) {
	      List<VendaProduto> itensReimprimir = new ArrayList<>();
	      itensReimprimir.add(this.itemReimprimir);
	      ImprimirPedidoAgrupado impressora = new ImprimirPedidoAgrupado();
	      impressora.reimprimir(this.empresas.pegarEmpresa(), itensReimprimir, this.venda, numeroPedido);
	      if (numeroPedido == 0) {
	        itensReimprimir.forEach(item -> this.vendaProdutos.salvar(item));
	      }
	    } else {
	      ImprimirPedido impressora = new ImprimirPedido();
	      impressora.imprimir(this.itemReimprimir, empresa);
	    } 
	    
	    // An item not yet flagged as printed is saved so the state set during printing is stored.
	    if (!this.itemReimprimir.getImpressoPedido()) {
	      this.vendaProdutos.salvar(this.itemReimprimir);
	    }
	    
	    if (numeroPedido == 0) {
	      this.empresas.salvar(empresa);
	    }
	    
	    FacesUtils.addSucessMessage("Pedido reimpressão");
	}

	/**
	 * With grouped printing every item is attached first, one ticket is printed for the whole
	 * batch, and then the company and each item are saved. Otherwise each item is printed and
	 * saved on its own, with the company saved after each one. The sale total is then stored and
	 * the working fields are reset.
	 */
	private String lancarPedido() {
		if (!itensPedido.isEmpty()) {
			Empresa empresa = empresas.pegarEmpresa();
			if (empresas.pegarEmpresa().getVendaMobilePedidoImprimirAgrupadoPorCategoria()) {
				itensPedido.forEach(item -> {
					item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
					venda.adicionarItem(item);
					item.setVenda(venda);
				});
				
				ImprimirPedidoAgrupado impressora = new ImprimirPedidoAgrupado();
				impressora.imprimir(empresas.pegarEmpresa(), itensPedido, venda);
				empresas.salvar(empresa);
				itensPedido.forEach(item -> vendaProdutos.salvar(item));
			} else {
				itensPedido.forEach(item -> {
					item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
					venda.adicionarItem(item);
					ImprimirPedido impressora = new ImprimirPedido();
					impressora.imprimir(item, empresa);
					vendaProdutos.salvar(item);
					empresas.salvar(empresa);
				});
			}
			
			FacesUtils.addSucessMessage("Pedido confirmado");
			vendas.salvarTotal(venda);
			// After a commit the bean holds no sale, so a new one must be set before methods that
			// read venda are used again.
			venda = null;
			produtoSelecionado = null;
			quantidade = new Double("1");
			listaDeAdicionais = new ArrayList<VendaProdutoAdicional>();
			produtoSelecionadoFiltro = null;
			pagamentoSelecionado = null;
		} else {
			FacesUtils.addErrorMessage("Não existes itens para confirmação");
		}
		// Runs for an empty order too, so its error message also survives the redirect.
		FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
		return "/comanda/MesaAberta.xhtml?faces-redirect=true";
	}
	
	/**
	 * Apart from a closed sale, which goes to the open-tables page, every outcome returns to the
	 * delivery page, including the case where the stored sale is in any state other than
	 * "ANDAMENTO".
	 */
	private String lancarPedidoDelivery() {
	    Venda vdValidar = verificarVenda();
	    if (this.vendaFechada) {
	      FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
	      FacesUtils.addErrorMessage("A venda já está fechada");
	      return "/comanda/MesaAberta.xhtml?faces-redirect=true";
	    } 
	    
	    if (vdValidar != null) {
	      if (vdValidar.getEstado().equals("ANDAMENTO")) {
	        processarDeliveryValidado();
	      } else {
	        FacesUtils.addErrorMessage("A venda já está fechada");
	      } 
	    } else {
	      processarDeliveryValidado();
	    } 

	    FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
	    return "/delivery/LancarDelivery.xhtml?faces-redirect=true";
	}

	/**
	 * The items and the chosen payment are attached to the sale, a delivery number is taken from
	 * one of two company counters, and the total is computed. The sale and the company are saved
	 * before printing, so the ticket carries the stored number.
	 */
	private void processarDeliveryValidado() {
	    if (!this.itensPedido.isEmpty()) {
	      this.itensPedido.forEach(item -> {
	        item.setUsuario(this.seguranca.getUsuarioLogado().getUsuario());
	        this.venda.adicionarItem(item);
	      });
	      this.venda.adicionarPagamento(this.pagamentoSelecionado);

	      Empresa empresa = this.empresas.pegarEmpresa();
	      // The kitchen flag picks which counter is incremented; the number is read after the
	      // increment, so a counter at 7 gives this delivery number 8 if the increment adds one.
	      if (this.venda.getImprimirNoDeliveryNaCozinha().booleanValue()) {
	        empresa.incrementaDeliveryCozinha();
	        this.venda.setNumeroDelivery(empresa.getContadorDeliveryCozinha());
	      } else {
	        empresa.incrementaDelivery();
	        this.venda.setNumeroDelivery(empresa.getContadorDelivery());
	      } 
	      
	      // Sums every item on the sale, including any it held before this call; for example items
	      // of 10.00 and 5.50 give 15.50.
	      BigDecimal total = this.venda.getItens().stream().map(VendaProduto::getTotalItem).reduce(BigDecimal.ZERO, BigDecimal::add);
	      this.venda.setTotal(total);
	      this.venda.setDescricao(this.venda.getDescricao());

	      this.vendas.salvar(this.venda);
	      this.empresas.salvar(empresa);

	      ImprimirDelivery impressora = new ImprimirDelivery();
	      impressora.imprimir(this.venda, empresa);
	      
	      FacesUtils.addSucessMessage("Delivery confirmado");
	      this.produtoSelecionado = null;
	      this.quantidade = Double.valueOf(Double.parseDouble("1"));
	      this.listaDeAdicionais = new ArrayList<>();
	      this.produtoSelecionadoFiltro = null;
	      this.pagamentoSelecionado = null;
	    } else {
	      FacesUtils.addErrorMessage("Não existes itens para confirmação");
	    } 
	}
	

	
	
	/**
	 * A sale with no id is never looked up, so it returns null and the flag is false. Only the
	 * stored state "FECHADA" sets the flag; "ANDAMENTO" or any other state clears it.
	 */
	private Venda verificarVenda() {
		/** VERIFICA SE A MESA JA NÃO ESTA FECHADA A VENDA */
		Venda vdValidar = null;
		if(venda.getId()!= null) {
			vdValidar =  vendas.peloId(venda.getId());
		}
		
		  if(vdValidar != null) {
			  if(vdValidar.getEstado().equals("FECHADA")) { 
				  vendaFechada = true; }
			  else {
			  vendaFechada = false; } 
			  } else { 
				  vendaFechada = false; }
		 
		return vdValidar;
	}
	
	/**
	 * Matches staged items with VendaProduto.equals and removes only the first match. When nothing
	 * matches, no message is shown, but the selection is still cleared.
	 */
	public void removerItem() throws NegocioException {
		if (itemRemover != null) {

			Iterator<VendaProduto> interator = itensPedido.iterator();

			while (interator.hasNext()) {
				VendaProduto objeto = interator.next();
				if (objeto.equals(this.itemRemover)) {
					interator.remove();
					FacesUtils.addSucessMessage(itemRemover.getProduto()
							.getDescricao() + " removido com sucesso..");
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
	 * Removes the first matching item from the saved sale's own list and saves the sale, then
	 * redirects to the dashboard. With no item selected it returns an empty outcome so the view
	 * stays where it is.
	 */
	public String removerItemSalvo() throws NegocioException {
		if (itemRemover != null) {

			Iterator<VendaProduto> interator = venda.getItens().iterator();

			while (interator.hasNext()) {
				VendaProduto objeto = interator.next();
				if (objeto.equals(this.itemRemover)) {
					interator.remove();
					FacesUtils.addSucessMessage(itemRemover.getProduto()
							.getDescricao() + " removido com sucesso..");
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
		}
		return "";
	}
	
	/**
	 * Both this method and permiteEditar are true only while the sale has not been saved.
	 */
	public Boolean vendaPendente(){
		return venda.getId() == null;
	}
	
	public Boolean permiteEditar(){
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

	public void setAdicionalSelecionado(
			VendaProdutoAdicional adicionalSelecionado) {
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

	public BigDecimal totalDaVenda(){
		// Only staged items are summed, rounded to two places with HALF_DOWN: 10.125 gives 10.12
		// and 10.126 gives 10.13. The result is also written to the sale as its processed total,
		// so each call from the view updates venda.
		BigDecimal total = itensPedido.stream().map(VendaProduto::getTotalItem).reduce( BigDecimal.ZERO, BigDecimal::add).setScale(2,RoundingMode.HALF_DOWN);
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

/*
 * Runs a view-scoped, six-step wizard for taking a delivery order. The steps are identifying the
 * customer, browsing a category or searching products, choosing add-ons, setting quantity and
 * notes, and choosing payment. passoWizard is the step counter that each navigation method sets.
 * The fields for the item being composed are turned into a VendaProduto by
 * registrarLancamentoDoItem and then cleared, and that item goes into the itensPedido buffer, not
 * into the Venda. Only registrarPedido, through gravar, moves the buffer into the sale, numbers it
 * from the company counters, saves and prints it, then resets the bean for the next order.
 */
package com.galrinia.mobile.bean.delivery;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.InformacaoPedido;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.TipoPagamento;
import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.repositorio.EmpresaRepository;
import com.galrinia.mobile.repositorio.InformacaoPedidoRepository;
import com.galrinia.mobile.repositorio.PagamentoRepository;
import com.galrinia.mobile.repositorio.ProdutoCategoriaRepository;
import com.galrinia.mobile.repositorio.ProdutoRepository;
import com.galrinia.mobile.repositorio.VendaRepository;
import com.galrinia.mobile.repositorio.comanda.ProdutoAdicionaisRepository;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.GerenciadorImpressao;
import com.galrinia.mobile.servico.NegocioException;
import com.galrinia.mobile.util.BuscaProdutoUtil;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.primefaces.event.SelectEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ViewScoped
@Data
public class DeliveryBean implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(DeliveryBean.class);
    private static final long serialVersionUID = 1L;

    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private EmpresaRepository empresaRepository;
    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private ProdutoAdicionaisRepository adicionais;
    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private PagamentoRepository pagamentoRepository;
    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private ProdutoRepository produtoRepository;
    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private VendaRepository vendaRepository;
    /**
     * Not injected: init creates it and calls ler() on it.
     */
    @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private ParametroSistema parametro;
    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private Seguranca seguranca;
    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private GerenciadorImpressao impressora;

    /**
     * Set by the page, or by diminuirQuantidadeItem, before removerItem runs, because removerItem
     * reads this field instead of taking an argument.
     */
    private VendaProduto itemRemover;
    /**
     * resetarDados sets this to null after a save, and getVenda and criar create a fresh instance
     * on their next call.
     */
    private Venda venda = new Venda();
    private Produto itemSelecionado;
    private Produto produtoSelecionadoFiltro;
    /**
     * Kept as a Double for the page controls and converted with BigDecimal.valueOf when the item
     * is registered, so 2.0 becomes a BigDecimal of 2.0.
     */
    private Double quantidade = 1.0;
    private String observacao;

    /**
     * Buffer of the order's items, which are attached to venda only inside gravar, so abandoning
     * the page leaves the sale untouched.
     */
    private List<VendaProduto> itensPedido = new ArrayList<>();
    /**
     * Add-ons for the item being composed. The resets assign a new list rather than clearing this
     * one, so the list object already handed to a registered VendaProduto is not modified.
     */
    private List<VendaProdutoAdicional> listaDeAdicionais = new ArrayList<>();
    private List<TipoPagamento> listaDePagamentos = new ArrayList<>();

    private VendaProdutoAdicional adicionalSelecionado;
    private TipoPagamento pagamentoSelecionado;

    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private ProdutoCategoriaRepository categoriaRepository;

    /**
     * Step 4 is skipped for products that do not allow add-ons, and step 6 can only be reached
     * with at least one buffered item.
     */
    private int passoWizard = 1; // 1=Identificação, 2=Categorias, 3=Busca Prod, 4=Adicionais, 5=Qtd/Obs, 6=Pagto

    private List<ProdutoCategoria> categorias;
    private ProdutoCategoria categoriaSelecionada;
    private List<Produto> produtosDaCategoria;
    private String termoBusca;

    /**
     * Filled by carregarAdicionaisDisponiveis for the product currently selected.
     */
    private List<VendaProdutoAdicional> adicionaisDisponiveis;

    @Inject @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) private InformacaoPedidoRepository informacaoPedidoRepository;
    private List<InformacaoPedido> listaInformacoesPedido;
    /**
     * One-shot prefix, used by the next toggleObservacao call and then cleared.
     */
    private String prefixoObservacao;

    /**
     * Moves the buffered items into the sale, stamping each with the logged-in user, then attaches
     * the single selected payment. It takes a delivery number, totals and saves the sale and the
     * company, prints the coupon and resets the bean. The redirect is returned on both branches.
     */
    private String gravar() {
        if (!itensPedido.isEmpty()) {
            itensPedido.forEach(
                    item -> {
                        item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
                        venda.adicionarItem(item);
                    });
            venda.adicionarPagamento(pagamentoSelecionado);
            Empresa empresa = empresaRepository.pegarEmpresa();
            // Kitchen-printed deliveries and regular ones are numbered from separate company
            // counters. Each counter is incremented before it is read, so the sale gets the new
            // value, e.g. counter 41 gives order 42.
            if (venda.getImprimirNoDeliveryNaCozinha()) {
                empresa.incrementaDeliveryCozinha();
                venda.setNumeroDelivery(empresa.getContadorDeliveryCozinha());
            } else {
                empresa.incrementaDelivery();
                venda.setNumeroDelivery(empresa.getContadorDelivery());
            }
            // Runs after items and payment are attached, so the total sees both.
            venda.calcularTotal();
            vendaRepository.salvar(venda);
            // The company is saved after the sale so the advanced counter is stored along with the
            // order that used it.
            empresaRepository.salvar(empresa);
            impressora.imprimirCupomDelivery(venda, false);
            log.info("Pedido Delivery confirmado: #{}", venda.getNumeroDelivery());
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Pedido confirmado, nº " + venda.getNumeroDelivery(), ""));
            resetarDados();
            // The redirect starts a new request, and keeping the flash messages lets the
            // confirmation survive it.
            FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
        } else {
            FacesUtils.addErrorMessage("Não existes itens para confirmação");
        }
        return "/delivery/DeliveryPedido.xhtml?faces-redirect=true";
    }

    public Venda getVenda() {
        if (venda == null) {
            log.warn("getVenda() chamado com venda null! Criando nova instância.");
            venda = new Venda();
        }
        return venda;
    }

    /**
     * Loads an existing sale for editing. A null argument is ignored and the current sale stays.
     * Items are copied into a new buffer list, so edits happen on the copy until gravar. Only the
     * first payment's type is taken as the selection.
     */
    public void setVenda(Venda venda) {
        if (venda == null) {
            log.warn("setVenda() chamado com null! Ignorando.");
            return;
        }

        this.venda = venda;

        // When the incoming sale has no items, itensPedido keeps whatever it already held.
        if (venda.getItens() != null && !venda.getItens().isEmpty()) {
            this.itensPedido = new ArrayList<>(venda.getItens());
            log.info("Edição iniciada: {} itens carregados para buffer.", itensPedido.size());
        }

        if (venda.getPagamentos() != null && !venda.getPagamentos().isEmpty()) {
            this.pagamentoSelecionado = venda.getPagamentos().get(0).getTipoPagamento();
        }
    }

    public String getRotulo() {
        return "Pedido";
    }

    public String getIdentificador() {
        // A null id means the sale has not been saved yet.
        return (venda.getId() != null) ? "#" + venda.getId() : "(Novo)";
    }

    /**
     * Only the customer name in venda's descricao is required to leave step 1.
     */
    public void iniciarPedido() {
        log.info("iniciarPedido chamado. Cliente: {}", Optional.ofNullable(venda).map(Venda::getDescricao).orElse("null"));
        if (StringUtils.isNotBlank(venda.getDescricao())) {
            log.info("Categorias disponíveis: {}", Optional.ofNullable(categorias).map(List::size).orElse(0));
            this.passoWizard = 2;
        } else {
            FacesUtils.addErrorMessage("Informe o nome do cliente.");
        }
    }

    /**
     * The search term is cleared so that the new category's product list is shown unfiltered.
     */
    public void selecionarCategoria(ProdutoCategoria categoria) {
        this.categoriaSelecionada = categoria;
        this.termoBusca = "";
        this.produtosDaCategoria = produtoRepository.produtosPorCategoria(categoria.getId());
        this.passoWizard = 3;
    }

    /**
     * With no category, step 3 opens on the five best sellers until a term is typed.
     */
    public void abrirBuscaGlobal() {
        this.categoriaSelecionada = null;
        this.termoBusca = "";
        this.produtosDaCategoria = produtoRepository.topNVendas(5);
        this.passoWizard = 3;
    }

    public void pesquisar() {
        List<Produto> base;
        if (this.categoriaSelecionada != null) {
            base = produtoRepository.produtosPorCategoria(this.categoriaSelecionada.getId());
        } else if (StringUtils.isBlank(this.termoBusca)) {
            base = produtoRepository.topNVendas(5);
        } else {
            base = produtoRepository.todosAtivos();
        }
        this.produtosDaCategoria = BuscaProdutoUtil.filtrar(base, this.termoBusca);
    }

    public void limparBusca() {
        this.termoBusca = "";
        pesquisar();
    }

    /**
     * Clearing the category makes the next search from step 3 global again.
     */
    public void voltarParaCategorias() {
        this.passoWizard = 2;
        this.produtoSelecionadoFiltro = null;
        this.termoBusca = "";
        this.categoriaSelecionada = null;
    }

    /**
     * Discards the half-composed item, including its chosen add-ons and notes.
     */
    public void voltarParaProdutos() {
        this.passoWizard = 3;
        resetaCamposLancamento();
    }

    public void voltarParaIdentificacao() {
        this.passoWizard = 1;
    }

    /**
     * The empty name asks completarBuscaDoAdicional for every add-on matching the product's group,
     * or every add-on when the product has no group.
     */
    public void carregarAdicionaisDisponiveis() {
        if (produtoSelecionadoFiltro != null) {
            this.adicionaisDisponiveis = completarBuscaDoAdicional("");
        } else {
            this.adicionaisDisponiveis = new ArrayList<>();
        }
    }

    public boolean isAdicionalSelecionado(VendaProdutoAdicional adicional) {
        return listaDeAdicionais.contains(adicional);
    }

    /**
     * A limit applies only when getLimitarAdicionais is TRUE. With a limit of 2 and two add-ons
     * chosen, this returns true and toggleAdicional refuses a third.
     */
    public boolean isLimiteAdicionaisAtingido() {
        if (produtoSelecionadoFiltro != null && Boolean.TRUE.equals(produtoSelecionadoFiltro.getLimitarAdicionais())) {
            int limite = produtoSelecionadoFiltro.getQuantidadeAdicionais();
            return listaDeAdicionais.size() >= limite;
        }
        return false;
    }

    /**
     * The product goes into both itemSelecionado and produtoSelecionadoFiltro, because the add-on,
     * price and limit logic reads the second and item registration reads the first. A null
     * permitirAdicionais counts as false and jumps to step 5.
     */
    public void selecionarProdutoWizard(Produto produto) {
        this.itemSelecionado = produto;
        this.produtoSelecionadoFiltro = produto;
        this.quantidade = 1.0;
        this.observacao = "";
        this.listaDeAdicionais = new ArrayList<>();
        carregarAdicionaisDisponiveis();
        if (Boolean.TRUE.equals(produto.getPermitirAdicionais())) {
            this.passoWizard = 4;
        } else {
            this.passoWizard = 5;
        }
    }

    /**
     * Removing an add-on is always allowed, even at the limit; only adding one is checked against
     * the limit.
     */
    public void toggleAdicional(VendaProdutoAdicional adicional) {
        if (listaDeAdicionais.contains(adicional)) {
            listaDeAdicionais.remove(adicional);
        } else {
            if (isLimiteAdicionaisAtingido()) {
                FacesUtils.addErrorDialog("Limite de adicionais atingido (" + produtoSelecionadoFiltro.getQuantidadeAdicionais() + ")");
                return;
            }
            listaDeAdicionais.add(adicional);
        }
    }

    /**
     * Returns the product's flag as stored, while exibirAdicional also requires an unsaved sale.
     */
    public Boolean exibirAdicionais() {
        return produtoSelecionadoFiltro != null ? produtoSelecionadoFiltro.getPermitirAdicionais() : false;
    }

    /**
     * Registers the composed item and returns to product selection for the next one.
     */
    public void adicionarItemEContinuar() {
        registrarLancamentoDoItem();
        this.passoWizard = 3;
    }

    public void avancarParaFinalizacao() {
        if (!itensPedido.isEmpty()) {
            this.passoWizard = 6;
        } else {
            FacesUtils.addErrorMessage("Adicione itens ao pedido.");
        }
    }

    public void avancarParaObservacao() {
        this.passoWizard = 5;
    }

    /**
     * Expects produtoSelecionadoFiltro to be set, as it is while on step 5, to decide whether step
     * 4 applies.
     */
    public void voltarParaAdicionais() {
        if (Boolean.TRUE.equals(produtoSelecionadoFiltro.getPermitirAdicionais())) {
            this.passoWizard = 4;
        } else {
            this.passoWizard = 3;
        }
    }

    public void voltarDoPagamento() {
        this.passoWizard = 3;
    }

    /**
     * The order matters. limpar first empties the buffers, including the payment list. criar then
     * attaches the logged-in user to the sale and loads payments. Categories, order notes and
     * payments are loaded last, so the payment list is fetched twice.
     */
    @PostConstruct
    public void init() {
        limpar();
        parametro = new ParametroSistema();
        parametro.ler();
        this.passoWizard = 1;
        criar();
        categorias = categoriaRepository.listarTodas();
        listaInformacoesPedido = informacaoPedidoRepository.listarTodas();
        listaDePagamentos = pagamentoRepository.findAll();
        log.info("DeliveryBean Init (@PostConstruct): Carregou {} categorias, {} infos, {} pagamentos.",
                Optional.ofNullable(categorias).map(List::size).orElse(0),
                Optional.ofNullable(listaInformacoesPedido).map(List::size).orElse(0),
                Optional.ofNullable(listaDePagamentos).map(List::size).orElse(0));
    }

    /**
     * Sums the buffered items' totals to two places with HALF_DOWN, so 10.005 gives 10.00 and
     * 10.006 gives 10.01. As a side effect it stores the result in the sale's totalProcessado.
     */
    public BigDecimal totalDaVenda() {
        BigDecimal total = itensPedido.stream()
                .map(VendaProduto::getTotalItem)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(2, RoundingMode.HALF_DOWN);
        if (venda != null) {
            venda.setTotalProcessado(total);
        }
        return total;
    }

    /**
     * Recreates the sale if a previous save left it null, and sets its user only when a logged-in
     * user exists. Missing security only logs a warning.
     */
    public void criar() {
        log.info("criar() chamado. venda atual: {}", venda);
        if (venda == null) {
            log.warn("venda estava null, criando nova instância");
            venda = new Venda();
        }
        Optional.ofNullable(seguranca)
                .map(Seguranca::getUsuarioLogado)
                .ifPresent(
                        usuarioLogado -> {
                            venda.setUsuario(usuarioLogado.getUsuario());
                            log.info("Usuario setado: {}", usuarioLogado.getUsuario());
                        });
        if (seguranca == null || seguranca.getUsuarioLogado() == null) {
            log.warn("seguranca ou usuarioLogado está null");
        }
        listaDePagamentos = pagamentoRepository.findAll();
        log.info("criar() finalizado. venda: {}", venda);
    }

    /**
     * A null buffer counts as empty.
     */
    public boolean existeItemLancado() {
        return !Optional.ofNullable(itensPedido).orElse(Collections.emptyList()).isEmpty();
    }

    /**
     * Resets the buffers and the item being composed but leaves venda and passoWizard alone.
     */
    private void limpar() {
        itemSelecionado = new Produto();
        quantidade = 1.0;
        observacao = "";
        adicionalSelecionado = null;
        produtoSelecionadoFiltro = null;
        listaDeAdicionais = new ArrayList<>();
        listaDePagamentos = new ArrayList<>();
        itensPedido = new ArrayList<>();
    }

    /**
     * A blank term falls back to the ten best-selling products.
     */
    public List<Produto> completarBuscaDoItem(String descricao) {
        return StringUtils.isNotBlank(descricao) ? produtoRepository.produtosPorDescricaoOuCodigo(descricao) : produtoRepository.top10Vendas();
    }

    /**
     * When the product has an add-on group, results are limited to that group and to the product's
     * pizza-flavour setting; otherwise the name search covers all add-ons.
     */
    public List<VendaProdutoAdicional> completarBuscaDoAdicional(String nome) {
        if (produtoSelecionadoFiltro != null && produtoSelecionadoFiltro.getProdutoAdicionalGrupo() != null) {
            return adicionais.porNomeAndSaborPizzaAndGrupo(nome, produtoSelecionadoFiltro.getExibirAdicionalSaborPizza(), produtoSelecionadoFiltro.getProdutoAdicionalGrupo());
        }
        return adicionais.porNome(nome);
    }

    /**
     * Add-ons are offered only while the sale is unsaved (null id) and the selected product allows
     * them.
     */
    public Boolean exibirAdicional() {
        return Optional.ofNullable(produtoSelecionadoFiltro)
                .filter(p -> venda.getId() == null)
                .map(Produto::getPermitirAdicionais)
                .orElse(false);
    }

    public Boolean itemPesavel() {
        return Optional.ofNullable(produtoSelecionadoFiltro)
                .map(Produto::getProdutoPesavel)
                .orElse(false);
    }

    /**
     * The count is compared before adding, so with a limit of 3 and three already chosen the
     * add-on is refused and the pending selection is cleared. The check only runs when
     * itemSelecionado is set.
     */
    public void lancarAdicional() {
        if (itemSelecionado != null) {
            if (itemSelecionado.getLimitarAdicionais()) {
                if (listaDeAdicionais.size() >= itemSelecionado.getQuantidadeAdicionais()) {
                    FacesUtils.addSucessDialog("Quantidade de adicionais atingida");
                    adicionalSelecionado = null;
                } else {
                    registraLancamentoDoAdicional();
                }
            } else {
                registraLancamentoDoAdicional();
            }
        } else {
            adicionalSelecionado = null;
            FacesUtil.addInfoMessage("Selecione um produto");
        }
    }

    /**
     * Unlike toggleAdicional, this does not check whether the add-on is already listed, so the
     * same one can be added twice.
     */
    private void registraLancamentoDoAdicional() {
        if (adicionalSelecionado != null) {
            listaDeAdicionais.add(adicionalSelecionado);
            FacesUtils.addSucessMessage("Adicional registrado..");
            adicionalSelecionado = null;
        } else {
            FacesUtils.addErrorDialog("Adicional não selecionado");
        }
    }

    public void onProdutoSelecionado(SelectEvent event) {
        this.produtoSelecionadoFiltro = (Produto) event.getObject();
    }

    public List<String> getListaPrefixos() {
        return Arrays.asList("SEM", "COM", "POUCO", "MUITO", "BEM", "EXTRA");
    }

    /**
     * Choosing the active prefix again switches it off.
     */
    public void setPrefixo(String prefixo) {
        if (prefixo != null && prefixo.equals(this.prefixoObservacao)) {
            this.prefixoObservacao = null;
        } else {
            this.prefixoObservacao = prefixo;
        }
    }

    /**
     * An active prefix is prepended to the note text and then consumed, so "SEM" plus "CEBOLA"
     * toggles the entry "SEM CEBOLA". New entries are appended with ", ", which matches the split
     * pattern used to find them again.
     */
    public void toggleObservacao(InformacaoPedido info) {
        String texto = info.getDescricao();
        if (StringUtils.isNotBlank(this.prefixoObservacao)) {
            texto = this.prefixoObservacao + " " + texto;
            this.prefixoObservacao = null;
        }
        if (StringUtils.isBlank(this.observacao)) {
            this.observacao = texto;
        } else {
            // Whole entries only, so "CEBOLA" leaves "SEM CEBOLA" alone. The entry goes with its
            // separator: "A, B, C" without "B" becomes "A, C".
            if (Arrays.asList(this.observacao.split(",\\s*")).contains(texto)) {
                // For example, removing "B" from "A, B" matches ", B" before the end of the text
                // and leaves "A".
                this.observacao = this.observacao.replaceAll("(^|,\\s*)" + Pattern.quote(texto) + "(?=\\s*,|$)", "").replace(", ,", ",").trim();
                if (this.observacao.endsWith(",")) this.observacao = this.observacao.substring(0, this.observacao.length() - 1);
                if (this.observacao.startsWith(",")) this.observacao = this.observacao.substring(1);
            } else {
                this.observacao += ", " + texto;
            }
        }
    }

    /**
     * Adds the pending adicionalSelecionado to the current item's list and clears it, or shows an
     * error dialog when none is pending.
     */
    private void registrarAdicionalNoItem() {
        if (adicionalSelecionado != null) {
            listaDeAdicionais.add(adicionalSelecionado);
            FacesUtils.addSucessMessage("Adicionado");
            adicionalSelecionado = null;
        } else {
            FacesUtils.addErrorDialog("Adicional não selecionado");
        }
    }

    /**
     * List.remove drops only the first equal entry, so a duplicated add-on needs one call per
     * copy.
     */
    public void removerAdicional(VendaProdutoAdicional adicionalRemover) {
        if (adicionalRemover != null) {
            listaDeAdicionais.remove(adicionalRemover);
            FacesUtils.addSucessMessage("Adicional removido..");
        } else {
            FacesUtils.addErrorDialog("Nenhum adicional selecionado");
        }
    }

    /**
     * Builds a VendaProduto from the selected product, the quantity as a BigDecimal and the chosen
     * add-ons. It expects itemSelecionado and a logged-in user. Notes are stored in upper case.
     * The item goes only into the buffer, and the composing fields are then reset so the next
     * product starts fresh.
     */
    public void registrarLancamentoDoItem() {
        VendaProduto vendaProduto = new VendaProduto(
                venda,
                itemSelecionado,
                BigDecimal.valueOf(quantidade),
                Optional.ofNullable(listaDeAdicionais).orElse(Collections.emptyList()));
        vendaProduto.setUsuario(seguranca.getUsuarioLogado().getUsuario());
        if (StringUtils.isNotBlank(observacao)) {
            vendaProduto.setObservacao(observacao.toUpperCase());
        }
        // The sequence is taken from the sale at registration time, while the item is still only
        // in the buffer.
        vendaProduto.setSequenciaCupom(venda.sequencia());
        itensPedido.add(vendaProduto);
        log.debug("Item lançado: {}x {}", quantidade, itemSelecionado.getDescricao());
        FacesUtils.addSucessMessage("Pedido de Qtde " + quantidade + " \n" + itemSelecionado.getDescricao() + " realizado");
        resetaCamposLancamento();
    }

    private void resetaCamposLancamento() {
        itemSelecionado = null;
        adicionalSelecionado = null;
        produtoSelecionadoFiltro = null;
        quantidade = 1.0;
        observacao = "";
        listaDeAdicionais = new ArrayList<>();
    }

    public void aumentarQuantidade() {
        quantidade = quantidade + 1.0;
    }

    /**
     * The quantity being composed never drops below 1: at 1.0 the decrease is refused with a
     * message.
     */
    public void diminuirQuantidade() {
        if (quantidade > 1.0) {
            quantidade = quantidade - 1.0;
        } else {
            FacesUtils.addErrorMessage("Quantidade é menor ou igual a 1");
        }
    }

    /**
     * A delivery needs both a note or address and a payment. When they are present, the sale is
     * switched to the delivery model with table "0" and saved by gravar inside the transaction.
     */
    @Transactional
    public String registrarPedido() {
        if (StringUtils.isBlank(venda.getObservacao())) {
            FacesUtils.addErrorMessage("Informe a observação / endereço para entrega");
            return null;
        }
        if (pagamentoSelecionado != null) {
            venda.vendaModeloDelivery();
            venda.setNumeroMesa("0");
            log.info("Iniciando registro de venda Delivery. Usuário: {}", seguranca.getUsuarioLogado().getUsuario().getNome());
            return gravar();
        } else {
            FacesUtils.addErrorMessage("Selecione o pagamento");
        }
        // Stays on the page, keeping the items and the customer data.
        return null;
    }

    /**
     * Nulls the sale rather than creating one, so getVenda or criar supplies a new instance on
     * first use.
     */
    private void resetarDados() {
        venda = null;
        itemSelecionado = null;
        quantidade = 1.0;
        listaDeAdicionais = new ArrayList<>();
        itensPedido = new ArrayList<>();
        produtoSelecionadoFiltro = null;
        pagamentoSelecionado = null;
    }

    /**
     * removeIf drops every buffered item equal to itemRemover. The message is shown and
     * itemRemover cleared only when something was removed.
     */
    public void removerItem() throws NegocioException {
        if (itemRemover != null) {
            boolean removed = itensPedido.removeIf(vp -> vp.equals(itemRemover));
            if (removed) {
                FacesUtils.addSucessMessage(itemRemover.getProduto().getDescricao() + " removido com sucesso.");
                itemRemover = null;
                produtoSelecionadoFiltro = null;
            }
        } else {
            FacesUtils.addErrorDialog("Item a remover não informado(Nulo)");
        }
    }

    public void removerAdicional(){

    }

    /**
     * Live preview for the item being composed: (product price + sum of add-on values) × quantity,
     * skipping null add-on values. A price of 20 with add-ons of 3 and 2 at quantity 2 gives 50.
     * Nothing is written to the sale.
     */
    public BigDecimal getTotalItemAtual() {
        BigDecimal totalAdicionais = BigDecimal.ZERO;
        if (listaDeAdicionais != null && !listaDeAdicionais.isEmpty()) {
            totalAdicionais = listaDeAdicionais.stream()
                    .map(VendaProdutoAdicional::getValor)
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        BigDecimal precoProduto = (produtoSelecionadoFiltro != null) ? produtoSelecionadoFiltro.getPrecoVenda() : BigDecimal.ZERO;
        BigDecimal totalUnitario = precoProduto.add(totalAdicionais);
        return totalUnitario.multiply(BigDecimal.valueOf(quantidade));
    }

    /**
     * The item's total is recalculated right after the change so the order total reflects the new
     * quantity.
     */
    public void aumentarQuantidadeItem(VendaProduto item) {
        if (item != null) {
            item.setQuantidade(item.getQuantidade().add(BigDecimal.ONE));
            item.calcularTotal();
        }
    }

    /**
     * A quantity that would reach zero or below removes the item through removerItem, e.g. 1
     * becomes 0 and is removed, while 2.5 becomes 1.5 and stays.
     */
    public void diminuirQuantidadeItem(VendaProduto item) throws NegocioException {
        if (item != null) {
            BigDecimal novaQtd = item.getQuantidade().subtract(BigDecimal.ONE);
            if (novaQtd.compareTo(BigDecimal.ZERO) <= 0) {
                this.itemRemover = item;
                removerItem();
            } else {
                item.setQuantidade(novaQtd);
                item.calcularTotal();
            }
        }
    }
}

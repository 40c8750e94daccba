/*
 * Backs the mobile order screens for a table or tab: it opens a Comanda by its number, builds a
 * cart of VendaProduto items through a four-step wizard or through quick add and remove buttons,
 * and then saves, numbers and prints that cart against the open Venda. All working state lives in
 * the bean. venda and comanda identify the target sale, itensPedido is the unsaved cart, and
 * produtoSelecionado, listaDeAdicionais, quantidade and observacao describe the item being built.
 * A typical flow is abrir or carregarVendaPelaUrl to obtain the sale, then selecionarCategoria or
 * abrirBuscaGlobal, selecionarProdutoWizard and confirmarPedido. registrarPedido rechecks the
 * sale's state in the repository before lancarPedido saves and prints.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.InformacaoPedido;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.modelo.comanda.TipoPagamento;
import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.modelo.comanda.VendaProdutoVendaProdutoAdicional;
import com.galrinia.mobile.repositorio.EmpresaRepository;
import com.galrinia.mobile.repositorio.InformacaoPedidoRepository;
import com.galrinia.mobile.repositorio.PagamentoRepository;
import com.galrinia.mobile.repositorio.ProdutoCategoriaRepository;
import com.galrinia.mobile.repositorio.ProdutoRepository;
import com.galrinia.mobile.repositorio.VendaProdutoRepository;
import com.galrinia.mobile.repositorio.VendaRepository;
import com.galrinia.mobile.repositorio.comanda.ComandaRepository;
import com.galrinia.mobile.repositorio.comanda.ProdutoAdicionaisRepository;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.GerenciadorImpressao;
import com.galrinia.mobile.servico.MesaServico;
import com.galrinia.mobile.servico.NegocioException;
import com.galrinia.mobile.servico.VendaServico;
import com.galrinia.mobile.util.BuscaProdutoUtil;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;
import com.galrinia.mobile.util.pedido.agrupado.ImprimirPedidoAgrupado;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.primefaces.event.SelectEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kept per view, so the cart, the wizard step and the item being built survive the postbacks of
 * one page. It is Serializable because view-scoped state can be stored between requests.
 */
@Named
@ViewScoped
public class ComandaBean implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(ComandaBean.class);
    private static final long serialVersionUID = 1L;

    /**
     * The table or tab being opened or served. abrir, carregarVendaPelaUrl or the view sets it,
     * and limpar never clears it.
     */
    private Comanda comanda;
    /**
     * Open sale that the cart is launched into. Every new cart item points at it, and resetarDados
     * sets it to null after a successful launch.
     */
    private Venda venda;

    /**
     * Source of the logged user for abrir and for every new cart item; those paths dereference it
     * without further checks except in abrir.
     */
    @Inject private Seguranca seguranca;
    @Inject private MesaServico mesaServico;
    @Inject private VendaServico vendaServico;
    @Inject private VendaRepository vendaRepository;
    @Inject private EmpresaRepository empresaRepository;
    @Inject private ComandaRepository comandaRepository;
    @Inject private ProdutoAdicionaisRepository adicionais;
    @Inject private PagamentoRepository pagamentoRepository;
    @Inject private ProdutoRepository produtoRepository;
    @Inject private VendaProdutoRepository vendaProdutoRepository;
    @Inject private GerenciadorImpressao gerenciadorImpressao;
    @Inject private ProdutoCategoriaRepository categoriaRepository;
    @Inject private InformacaoPedidoRepository informacaoPedidoRepository;

    /**
     * Written as a side effect of vendaFechada(); it is true only when the reloaded sale's estado
     * is FECHADA.
     */
    private boolean vendaFechada = false;

    /**
     * Reentry guard for registrarPedido: while it is true, a second submission returns null at
     * once. The finally block always clears it again.
     */
    private boolean isRegistrando = false;

    /**
     * Chosen by the view before removerItem runs, and cleared after the removal.
     */
    private VendaProduto itemRemover;
    /**
     * Read by reimprimirPedido; reimprimirItem fills it just before delegating.
     */
    private VendaProduto itemReimprimir;
    private VendaProdutoAdicional adicionalRemover;

    /**
     * Product of the item being built or edited. confirmarPedido and the adicional limit checks
     * read it, and confirmarPedido sets it to null afterwards.
     */
    private Produto produtoSelecionado;
    /**
     * Product that drives adicional lookups and the pesavel and adicionais flags.
     * completarBuscaDoAdicional dereferences it, so it must be set before that call.
     */
    private Produto produtoSelecionadoFiltro;
    /**
     * Quantity of the item being built. The minus button never lowers it below 1, and it is
     * converted with BigDecimal.valueOf when the item is created.
     */
    private Double quantidade = 1.0;
    private String observacao;
    /**
     * Cart of items that are not yet saved. Only lancarPedido persists them; limpar, novoPedido
     * and resetarDados discard them.
     */
    private List<VendaProduto> itensPedido = new ArrayList<>();
    private List<VendaProdutoAdicional> listaDeAdicionais = new ArrayList<>();
    private List<TipoPagamento> listaDePagamentos = new ArrayList<>();
    private VendaProdutoAdicional adicionalSelecionado;
    private TipoPagamento pagamentoSelecionado;
    private List<Venda> mesasOcupadas;

    /**
     * Wizard position: 1 is categories, 2 is the product list, 3 is adicionais (shown only when
     * the product allows them), and 4 is confirmation.
     */
    private int passoWizard = 1;
    private ProdutoCategoria categoriaSelecionada;
    private List<ProdutoCategoria> listaCategorias;
    private List<Produto> listaProdutosPorCategoria;
    /**
     * Remembers whether step 3 was shown, so voltarPasso knows whether to skip back over it.
     */
    private boolean produtoTemAdicionais = false;
    private boolean exibindoHistorico = false;
    private List<VendaProduto> historicoItens = new ArrayList<>();
    /**
     * Non-null while an existing cart item is being edited. In that case confirmarPedido updates
     * the item in place instead of creating a new one.
     */
    private VendaProduto itemEdicao;
    private List<InformacaoPedido> listaInformacoesPedido;
    /**
     * One-shot prefix such as SEM or EXTRA. toggleObservacao applies it to the next tag it adds,
     * then resets it.
     */
    private String prefixoObservacao;
    private String termoBusca;
    private List<VendaProdutoAdicional> adicionaisDisponiveis = new ArrayList<>();
    /**
     * Bound from the request; carregarVendaPelaUrl uses it to load the sale.
     */
    private Long vendaId;
    private String numeroMesaInput;
    /**
     * Optional id from the request; prepararAbertura turns it into a number to prefill
     * numeroMesaInput.
     */
    private Long comandaIdParam;

    /**
     * Flips the history panel. The sale is reloaded and its items copied newest first only when
     * the panel opens; closing it does no work. The sort compares ids in descending order and
     * counts a null id as 0, so ids 5, null, 9 come out as 9, 5, null. Any failure is logged and
     * leaves an empty history instead of propagating.
     */
    public void toggleHistorico() {
        this.exibindoHistorico = !this.exibindoHistorico;
        if (this.exibindoHistorico) {
            try {
                if (this.venda != null && this.venda.getId() != null) {
                    // Recarrega venda do repositório para garantir dados atualizados
                    this.venda = vendaRepository.peloId(this.venda.getId());
                    
                    // The reloaded sale is dereferenced without a null check, so an id that is no
                    // longer found throws, and the catch below handles it.
                    if (this.venda.getItens() != null) {
                        this.historicoItens = this.venda.getItens().stream()
                            .sorted((i1, i2) -> {
                                Long id1 = i1.getId() != null ? i1.getId().longValue() : 0L;
                                Long id2 = i2.getId() != null ? i2.getId().longValue() : 0L;
                                return id2.compareTo(id1);
                            }) // Mais recente primeiro
                            .collect(Collectors.toList());
                            
                        for (VendaProduto item : this.historicoItens) {
                            if (item.getVendaProdutoAdicionalList() != null) {
                                item.getVendaProdutoAdicionalList().size(); // Força inicialização
                            }
                        }
                    } else {
                         // Sem itens na venda: lista vazia
                         this.historicoItens = new ArrayList<>();
                    }
                }
            } catch (Exception e) {
                log.error("Erro ao carregar historico de itens da venda", e);
                this.historicoItens = new ArrayList<>();
            }
        }
    }

    public String getPrefixoObservacao() {
        return prefixoObservacao;
    }

    public void setPrefixoObservacao(String prefixoObservacao) {
        this.prefixoObservacao = prefixoObservacao;
    }

    /**
     * Clicking the current prefix again clears it; any other value, including null, replaces it.
     * Example: with SEM selected, setPrefixo("SEM") gives null and setPrefixo("COM") gives COM.
     */
    public void setPrefixo(String prefixo) {
        if (prefixo != null && prefixo.equals(this.prefixoObservacao)) {
            // Se clicar no que já está selecionado, desmarca (toggle)
            this.prefixoObservacao = null;
        } else {
            this.prefixoObservacao = prefixo;
        }
    }
    
    // Método auxiliar para exibir a lista de prefixos permitidos
    public List<String> getListaPrefixos() {
        // Same six prefixes that toggleObservacao strips when it removes a tag; the two lists must
        // be kept in step.
        return Arrays.asList("SEM", "COM", "POUCO", "MUITO", "BEM", "EXTRA");
    }

    /**
     * Loads the sale only on the initial GET, and only when vendaId differs from the sale already
     * held, so postbacks keep the in-memory sale and cart. The comanda is taken from the loaded
     * sale. If the id is unknown, venda becomes null and comanda keeps its old value.
     */
    public void carregarVendaPelaUrl() {
        if (!FacesContext.getCurrentInstance().isPostback()) {
            if (vendaId != null && (venda == null || !venda.getId().equals(vendaId))) {
                this.venda = vendaRepository.peloId(vendaId);
                if (this.venda != null) {
                    this.comanda = this.venda.getComanda();
                }
            }
        }
    }

    /**
     * Lists every adicional for the current filter product by searching with an empty name. With
     * no product the list is emptied instead, which also keeps completarBuscaDoAdicional from
     * being called without its required product.
     */
    public void carregarAdicionaisDisponiveis() {
        if (produtoSelecionadoFiltro != null) {
            this.adicionaisDisponiveis = completarBuscaDoAdicional("");
        } else {
            this.adicionaisDisponiveis = new ArrayList<>();
        }
    }

    /**
     * Clicking a selected adicional removes it. Clicking an unselected one adds it, unless the
     * product's limit is already reached; then an error dialog shows the limit and nothing
     * changes. Membership relies on VendaProdutoAdicional.equals.
     */
    public void toggleAdicional(VendaProdutoAdicional adicional) {
        if (listaDeAdicionais.contains(adicional)) {
            listaDeAdicionais.remove(adicional);
        } else {
            // Verifica limite antes de adicionar
            if (isLimiteAdicionaisAtingido()) {
                 FacesUtils.addErrorDialog("Limite de adicionais atingido (" + getLimiteAdicionais() + ")");
                 return;
            }
            listaDeAdicionais.add(adicional);
        }
    }

    /**
     * Only products with limitarAdicionais set to TRUE have a limit. Example: a limit of 2 with
     * two adicionais chosen gives true. If quantidadeAdicionais is null, the limit reads as 0, so
     * every further addition is refused.
     */
    public boolean isLimiteAdicionaisAtingido() {
        if (produtoSelecionado != null && Boolean.TRUE.equals(produtoSelecionado.getLimitarAdicionais())) {
            int limite = getLimiteAdicionais();
            return listaDeAdicionais.size() >= limite;
        }
        return false;
    }

    /**
     * Returns 0 when there is no product or no configured quantity, and isLimiteAdicionaisAtingido
     * treats that as a limit of zero.
     */
    public int getLimiteAdicionais() {
        if (produtoSelecionado != null && produtoSelecionado.getQuantidadeAdicionais() != null) {
            return produtoSelecionado.getQuantidadeAdicionais();
        }
        return 0;
    }

    public boolean isAdicionalSelecionado(VendaProdutoAdicional adicional) {
        return listaDeAdicionais.contains(adicional);
    }

    /**
     * Runs after injection each time the bean is created. On the first request it makes sure
     * comanda exists and restarts the wizard, while the three lookup lists are reloaded every
     * time. The quantities map is rebuilt from the cart, keyed by product id. When several cart
     * items share a product, the last one's quantity wins.
     */
    @PostConstruct
    public void inicializar() {
        if (FacesUtil.isNotPostback()) {
            comanda = Optional.ofNullable(comanda).orElseGet(Comanda::new);
            passoWizard = 1;
        }
        mesasOcupadas = vendaRepository.mesasAbertas();
        listaCategorias = categoriaRepository.listarTodas();
        listaInformacoesPedido = informacaoPedidoRepository.listarTodas();
        // Recupera quantidades existentes ao recarregar
        if (itensPedido != null) {
            itensPedido.forEach(item -> {
                if (item.getProduto() != null && item.getQuantidade() != null) {
                    quantidades.put(item.getProduto().getId(), item.getQuantidade());
                }
            });
        }
    }

    /**
     * Resets the working fields. The field initializers for editandoIds and quantidades run before
     * this body, wherever they sit in the source.
     */
    public ComandaBean() {
        limpar();
    }

    /**
     * Ids of products whose quantity input is currently open for typing.
     */
    private Set<Long> editandoIds = new HashSet<>();
    /**
     * Maps a product id to its typed quantity. It is bound to the manual quantity inputs and read
     * back by atualizarQuantidadeManual.
     */
    private Map<Long, BigDecimal> quantidades = new HashMap<>();

    public void habilitarEdicao(Produto produto) {
        editandoIds.add(produto.getId());
    }

    /**
     * Applies the typed quantity first, then closes the input. isEditando keeps showing the input
     * for as long as the cart quantity is zero.
     */
    public void confirmarEdicao(Produto produto) {
        atualizarQuantidadeManual(produto);
        editandoIds.remove(produto.getId());
    }

    /**
     * Shows the input both for products not in the cart at all (summed quantity 0) and for
     * products explicitly being edited.
     */
    public boolean isEditando(Produto produto) {
        // Apenas retorna se está no Set de edição ativa OU se está zerado
        BigDecimal qtd = getQuantidadeItem(produto);
        return qtd.compareTo(BigDecimal.ZERO) == 0 || editandoIds.contains(produto.getId());
    }

    /**
     * Runs on the initial GET only. It turns the comanda id from the request into that comanda's
     * number for the open form. An unknown id, or a comanda without a number, leaves the input
     * untouched.
     */
    public void prepararAbertura() {
        if (!FacesContext.getCurrentInstance().isPostback()) {
            if (comandaIdParam != null) {
                Comanda c = comandaRepository.peloId(comandaIdParam);
                if (c != null && c.getNumero() != null) {
                    this.numeroMesaInput = c.getNumero().toString();
                }
            }
        }
    }

    /**
     * Opens a table or tab by number and creates its sale. The number comes from numeroMesaInput,
     * or from comanda's own number when the input is blank. The text is parsed as an Integer and
     * matched exactly. The request is refused if a sale is already open for that comanda.
     * Otherwise the comanda is flagged active and saved, then the new Venda is saved. The method
     * returns null to stay on the page after any error, or a redirect that carries the new sale
     * id.
     */
    public String abrir() {
        if (numeroMesaInput == null || numeroMesaInput.trim().isEmpty()) {
             if (comanda == null || comanda.getNumero() == null) {
                FacesUtils.addErrorMessage("Informe o número da mesa!");
                return null;
             } else {
                 numeroMesaInput = comanda.getNumero().toString();
             }
        }

        // Example: "12" parses to 12, while "12a" or a value beyond the int range ends with the
        // Número inválido message.
        Integer num = null;
        try {
            num = Integer.parseInt(numeroMesaInput);
        } catch(NumberFormatException e) {
            FacesUtils.addErrorMessage("Número inválido!");
            return null;
        }

        Comanda c = null;
        try {
            // Busca a comanda com o número exato
            List<Comanda> candidatos = comandaRepository.mesasPorNumero(String.valueOf(num));
            Integer numeroBusca = num;
            c = candidatos.stream()
                          .filter(cand -> cand.getNumero() != null && cand.getNumero().equals(numeroBusca))
                          .findFirst()
                          .orElse(null);
        } catch(Exception e) {
            log.error("Erro ao buscar a comanda {}", num, e);
            FacesUtils.addErrorMessage("Erro ao buscar a comanda: " + e.getMessage());
            return null;
        }

        if (c == null) {
             // The label comes from system parameters, so the message reads Mesa or whatever label
             // is configured.
             String rotulo = getRotulo();
             FacesUtils.addErrorMessage(rotulo + " " + num + " não existe!");
             return null;
        }

        comanda = c;
        
        // Verifica se já está aberta
        if (!vendaRepository.mesasAbertasPorNumero(comanda).isEmpty()) {
             FacesUtils.addErrorMessage("Comanda " + num + " já está Aberta!");
             FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
             return "/comanda/ComandaAbertas.xhtml?faces-redirect=true";
        }

        // Inicia e Abre com o usuário logado
        Usuario usuario = null;
        // Guards against both a missing security bean and a missing login before the user is
        // dereferenced.
        if (seguranca != null && seguranca.getUsuarioLogado() != null) {
            usuario = seguranca.getUsuarioLogado().getUsuario();
        }
        
        if (usuario == null) {
             FacesUtils.addErrorMessage("Usuário não logado/identificado.");
             return null;
        }

        // The comanda is flagged active in memory before the save below, so the save persists that
        // flag.
        venda = new Venda(usuario, comanda);
        comanda.setAtiva(true);

        try {
            mesaServico.salvar(comanda);
            // The returned instance replaces the local one, so venda.getId() in the redirect is
            // the id held after saving.
            venda = vendaServico.salvar(venda);
            
            FacesUtils.addSucessMessage("Comanda " + num + " aberta...");
            FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
            return "/comanda/ComandaPedido.xhtml?faces-redirect=true&venda=" + venda.getId();
        } catch (Exception e) {
            log.error("Erro ao abrir comanda {}", num, e);
            FacesUtils.addErrorMessage("Erro ao abrir: " + e.getMessage());
            return null;
        }
    }

    /**
     * Resets the wizard and cart to a fresh state. It leaves venda, comanda, quantidades and
     * editandoIds as they are. produtoSelecionado becomes an empty Produto rather than null; its
     * id is null, so lancarAdicional treats it as no product chosen.
     */
    private void limpar() {
        produtoSelecionado = new Produto();
        quantidade = 1.0;
        observacao = "";
        adicionalSelecionado = null;
        produtoSelecionadoFiltro = null;
        listaDeAdicionais = new ArrayList<>();
        listaDePagamentos = new ArrayList<>();
        itensPedido = new ArrayList<>();
        isRegistrando = false;
        passoWizard = 1;
        categoriaSelecionada = null;
        listaProdutosPorCategoria = new ArrayList<>();
        itemEdicao = null;
    }

    /**
     * A blank text returns the ten best sellers; any other text looks products up by description
     * or code.
     */
    public List<Produto> completarBuscaDoItem(String descricao) {
        return StringUtils.isNotBlank(descricao) ? produtoRepository.produtosPorDescricaoOuCodigo(descricao) : produtoRepository.top10Vendas();
    }

    /**
     * Needs produtoSelecionadoFiltro to be non-null. When the product has an adicional group, the
     * search is narrowed to that group and to the product's exibirAdicionalSaborPizza flag, which
     * defaults to false when absent. Without a group, it searches by name alone.
     */
    public List<VendaProdutoAdicional> completarBuscaDoAdicional(String nome) {
        return Optional.ofNullable(produtoSelecionadoFiltro.getProdutoAdicionalGrupo())
            .map(grupo -> adicionais.porNomeAndSaborPizzaAndGrupo(nome, Optional.ofNullable(produtoSelecionadoFiltro).map(Produto::getExibirAdicionalSaborPizza).orElse(false), grupo))
            .orElseGet(()-> adicionais.porNome(nome));
    }

    /**
     * Returns false when no filter product is set; otherwise it passes through the product's own
     * flag. exibirAdicionais below follows the same rule.
     */
    public Boolean produtoPesavel() {
        return produtoSelecionadoFiltro != null ? produtoSelecionadoFiltro.getProdutoPesavel() : false;
    }

    public Boolean exibirAdicionais(){
        return produtoSelecionadoFiltro != null ? produtoSelecionadoFiltro.getPermitirAdicionais() : false;
    }

    /**
     * Adds adicionalSelecionado to the current item, unless the product limits adicionais and the
     * count already reaches quantidadeAdicionais. A null quantidadeAdicionais skips the limit
     * here, unlike in toggleAdicional. Example: a limit of 3 with three chosen shows the dialog
     * and clears the selection. Without a product id, it only prompts, and only when no adicional
     * was selected.
     */
    public void lancarAdicional() {
        if (produtoSelecionado != null && produtoSelecionado.getId() != null) {
             if (Boolean.TRUE.equals(produtoSelecionado.getLimitarAdicionais()) && produtoSelecionado.getQuantidadeAdicionais() != null
                     && listaDeAdicionais.size() >= produtoSelecionado.getQuantidadeAdicionais().intValue()) {
                FacesUtils.addSucessDialog("Quantidade de adicionais atingida");
                adicionalSelecionado = null;
            } else {
                registrarAdicionalNoItem();
            }
        } else {
             if (adicionalSelecionado == null) {
                  FacesUtil.addInfoMessage("Selecione um produto");
             }
        }
    }

    /**
     * Does no limit check itself, so callers must decide first. A null selection shows an error
     * and leaves the list unchanged.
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
     * Sets only the filter product; produtoSelecionado is left as it was.
     */
    public void onProdutoSelecionado(SelectEvent event) {
        produtoSelecionadoFiltro = (Produto) event.getObject();
    }

    /**
     * Removes the first element equal to adicionalRemover, then clears the selection.
     */
    public void removerAdicional() {
        if (adicionalRemover != null) {
            listaDeAdicionais.remove(adicionalRemover);
            FacesUtils.addSucessMessage("Adicional removido..");
            adicionalRemover = null;
        } else {
            FacesUtils.addErrorDialog("Nenhum adicional selecionado");
        }
    }

    /**
     * Either updates the item under edit or appends a new item to the cart, then resets all item
     * fields. In edit mode, the item's adicional list is cleared and refilled from
     * listaDeAdicionais. The description, unit value and total are then recomputed, with the total
     * last.
     */
    public void confirmarPedido() {
        if (itemEdicao != null) {
            // Modo Edição: Atualiza o item existente
            itemEdicao.setQuantidade(BigDecimal.valueOf(quantidade));
            // Observations are stored upper-cased, and a null observation becomes an empty string.
            itemEdicao.setObservacao(observacao != null ? observacao.toUpperCase() : "");
            
            // Atualiza adicionais
            if (itemEdicao.getVendaProdutoAdicionalList() == null) {
                itemEdicao.setVendaProdutoAdicionalList(new ArrayList<>());
            } else {
                itemEdicao.getVendaProdutoAdicionalList().clear();
            }
            if (listaDeAdicionais != null) {
                listaDeAdicionais.forEach(itemEdicao::adicionarAdicional);
            }
            
            itemEdicao.montarDescricao();
            itemEdicao.processarValor(); // Recalcula preço unitário se adicionais mudaram
            itemEdicao.calcularTotal();
            
            FacesUtils.addSucessMessage("Item atualizado com sucesso!");
            itemEdicao = null; // Finaliza edição
        } else {
            // Modo Criação: Adiciona novo item
            VendaProduto vendaProduto = new VendaProduto(
                venda,
                produtoSelecionado,
                BigDecimal.valueOf(quantidade),
                Optional.ofNullable(listaDeAdicionais).orElse(Collections.emptyList())
            );
            // Requires a logged user, because the security chain is dereferenced without a check.
            vendaProduto.setUsuario(seguranca.getUsuarioLogado().getUsuario());
            Optional.ofNullable(observacao).ifPresent(o -> vendaProduto.setObservacao(o.toUpperCase()));
            // The coupon sequence is taken from venda.sequencia() at confirmation time, before
            // anything is saved.
            vendaProduto.setSequenciaCupom(venda.sequencia());
            itensPedido.add(vendaProduto);
            // %.2f follows the default locale, so a quantity of 2.0 may show as 2,00 or as 2.00.
            FacesUtils.addSucessMessage(String.format("Pedido de Qtde %.2f \n %s realizado", quantidade, produtoSelecionado.getDescricao()));
        }

        // produtoSelecionado becomes null here, not an empty Produto, so getTotalItemAtual uses a
        // price of 0 until another product is picked.
        produtoSelecionado = null;
        adicionalSelecionado = null;
        produtoSelecionadoFiltro = null;
        quantidade = 1.0;
        observacao = "";
        listaDeAdicionais = new ArrayList<>();
    }

    /**
     * Reducing to the second element returns the last matching cart item, which is the most
     * recently added one for this product. Its quantity, observation and adicionais are loaded
     * into the item fields, and the wizard jumps to step 4. The adicionais go into a new list, so
     * toggling them does not touch the item until confirmarPedido runs. With no matching item, a
     * new selection starts instead.
     */
    public void editarUltimoItem(Produto produto) {
        // Encontra o último item adicionado deste produto
        Optional<VendaProduto> ultimoItem = itensPedido.stream()
                .filter(i -> i.getProduto().getId().equals(produto.getId()))
                .reduce((first, second) -> second);

        if (ultimoItem.isPresent()) {
            itemEdicao = ultimoItem.get();
            
            // Carrega dados para os campos de edição
            this.produtoSelecionado = produto;
            this.produtoSelecionadoFiltro = produto; // Necessário para listar adicionais
            this.quantidade = itemEdicao.getQuantidade().doubleValue();
            this.observacao = itemEdicao.getObservacao();
            
            // Carrega adicionais (cópia)
            this.listaDeAdicionais = itemEdicao.getVendaProdutoAdicionalList().stream()
                    .map(VendaProdutoVendaProdutoAdicional::getVendaProdutoAdicional)
                    .collect(Collectors.toList());
            
            this.produtoTemAdicionais = Boolean.TRUE.equals(produto.getPermitirAdicionais());
            this.passoWizard = 4; // Vai direto para a tela de confirmação/carrinho
        } else {
            // Se não tem item para editar, apenas seleciona para novo lançamento
            selecionarProdutoWizard(produto);
        }
    }

    /**
     * Entry point that launches the cart. It reloads the sale first. A FECHADA sale, a sale in any
     * estado other than ANDAMENTO, or no sale at all redirects to the open list, with an error
     * kept across the redirect. Only ANDAMENTO goes on to processarPedidoValidado. The
     * isRegistrando flag makes a repeated submission during processing return null.
     */
    @Transactional
    public String registrarPedido() {
        if (isRegistrando) return null;
        
        try {
            isRegistrando = true;
            // Called both for its result and for its side effect of setting vendaFechada, which
            // the next line reads.
            Venda vdValidar = vendaFechada();
            if (vendaFechada) {
                FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
                FacesUtils.addErrorMessage("A venda já está fechada");
                return "/comanda/ComandaAbertas.xhtml?faces-redirect=true";
            }

            if (vdValidar != null) {
                if (vdValidar.getEstado().equals("ANDAMENTO")) {
                    return processarPedidoValidado();
                } else {
                    FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
                    FacesUtils.addErrorMessage("A venda já está fechada");
                    return "/comanda/ComandaAbertas.xhtml?faces-redirect=true";
                }
            }
            
            FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
            FacesUtils.addErrorMessage("Venda não encontrada ou inválida.");
            return "/comanda/ComandaAbertas.xhtml?faces-redirect=true";
        } finally {
            isRegistrando = false;
        }
    }

    public void aumentarQuantidade() {
        quantidade = quantidade + 1.0;
    }

    public void diminuirQuantidade() {
        if (quantidade > 1.0) {
            quantidade = quantidade - 1.0;
        } else {
            FacesUtils.addErrorMessage("Quantidade é menor ou igual a 1");
        }
    }

    public void aumentarQuantidadeItem(VendaProduto item) {
        if (item.getQuantidade() == null) {
            item.setQuantidade(BigDecimal.ONE);
        } else {
            item.setQuantidade(item.getQuantidade().add(BigDecimal.ONE));
        }
        item.calcularTotal();
    }

    public void diminuirQuantidadeItem(VendaProduto item) {
        if (item.getQuantidade() == null) return;
        BigDecimal novaQtd = item.getQuantidade().subtract(BigDecimal.ONE);
        if (novaQtd.compareTo(BigDecimal.ZERO) <= 0) {
            // Se ficar zero ou menos, remove do carrinho
            itensPedido.remove(item);
            FacesUtils.addSucessMessage("Item removido.");
        } else {
            item.setQuantidade(novaQtd);
            item.calcularTotal();
        }
    }

    /**
     * Checks the in-memory sale's comanda, not the reloaded one. A missing comanda, or one whose
     * ativa flag is false, redirects with an error.
     */
    private String processarPedidoValidado() {
        if(venda.getComanda() == null) {
            FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
            FacesUtils.addErrorMessage("Operação não localizou a mesa<br/>Tente novamente!");
            return "/comanda/ComandaAbertas.xhtml?faces-redirect=true";
        }

        if (venda.getComanda().getAtiva()) {
            return lancarPedido();
        } else {
            FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
            FacesUtils.addErrorMessage("Mesa já foi finalizada");
            return "/comanda/ComandaAbertas.xhtml?faces-redirect=true";
        }
    }

    /**
     * Sets the item and then delegates, because reimprimirPedido reads itemReimprimir.
     */
    public void reimprimirItem(VendaProduto item) {
        this.itemReimprimir = item;
        reimprimirPedido();
    }

    /**
     * Sends one item back to the print queue, with a trailing true argument that the first print
     * in lancarPedido does not pass. A null order number counts as 0. When grouped printing is on,
     * an item with number 0 is saved again. An item not yet marked impressoPedido is saved. The
     * company record is saved when the number is 0. The company is fetched twice: once for that
     * final save and once for the grouped flag.
     */
    public void reimprimirPedido() {
        int numeroPedido = Optional.ofNullable(itemReimprimir.getNumeroPedido()).orElse(0);
        Empresa empresa = empresaRepository.pegarEmpresa();
        // A null observation is replaced with an empty string before printing.
        if (itemReimprimir.getObservacao() == null) itemReimprimir.setObservacao("");

        List<VendaProduto> itensReimprimir = Collections.singletonList(itemReimprimir);
        String printerType = determinarTipoImpressora(itemReimprimir);

        gerenciadorImpressao.imprimirPedido(itensReimprimir, venda, printerType, true);

        if (empresaRepository.pegarEmpresa().getVendaMobilePedidoImprimirAgrupadoPorCategoria() && numeroPedido == 0) {
            itensReimprimir.forEach(item -> vendaProdutoRepository.salvar(item));
        }
        if (!Boolean.TRUE.equals(itemReimprimir.getImpressoPedido())) {
            vendaProdutoRepository.salvar(itemReimprimir);
        }
        if (numeroPedido == 0) {
            empresaRepository.salvar(empresa);
        }

        FacesUtils.addSucessMessage("Pedido enviado para reimpressão (Fila)..");
    }

    /**
     * Requires a sale with at least one launched item; items still in the cart do not count.
     */
    public void imprimirPrevia() {
        if (venda != null) {
            if (venda.getItens() == null || venda.getItens().isEmpty()) {
                FacesUtils.addErrorMessage("A " + getRotulo() + " não tem itens lançados ainda.");
                return;
            }
            // Envia para a fila do gerenciador de impressão
            gerenciadorImpressao.imprimirPrevia(venda);
            FacesUtils.addSucessMessage("Prévia enviada para impressão.");
        } else {
            FacesUtils.addErrorMessage("Nenhuma venda selecionada para prévia.");
        }
    }

    /**
     * The first matching flag wins. A product marked for both bar and kitchen prints to BAR, and a
     * product with no flag goes to CUPOM.
     */
    private String determinarTipoImpressora(VendaProduto item) {
        if (item.getProduto().getImprimirNoBar()) return "BAR";
        if (item.getProduto().getImprimirNaCozinha()) return "COZINHA";
        if (item.getProduto().getImprimirNoDelivery()) return "DELIVERY";
        return "CUPOM";
    }

    /**
     * Saves and prints the whole cart as one order. The company counter is advanced once and its
     * value is stamped on every item, so three items launched together all carry the same order
     * number. Each item then gets the logged user, is attached to the sale and is saved, followed
     * by the company counter and the sale total. Printing is either grouped by category for the
     * whole batch, or one job per item on the printer chosen by determinarTipoImpressora. An empty
     * cart only adds an error. Both paths redirect to the open list.
     */
    private String lancarPedido() {
        if (!itensPedido.isEmpty()) {
            Empresa empresa = empresaRepository.pegarEmpresa();
            boolean incrementouGeral = false;
            boolean incrementouCozinha = false;
            int numeroPedidoGeral = 0;
            int numeroPedidoCozinha = 0;

            // Usa o mesmo número para todos os itens do lote
            empresa.incrementaPedido();
            int numeroPedidoUnificado = empresa.getContadorPedido();
            
            for (VendaProduto item : itensPedido) {
                 // The number is stamped before the loop below saves each item, so the saved items
                 // carry it.
                 item.setNumeroPedido(numeroPedidoUnificado);
            }

            itensPedido.forEach(item -> {
                item.setUsuario(seguranca.getUsuarioLogado().getUsuario());
                venda.adicionarItem(item);
                vendaProdutoRepository.salvar(item);
            });
            
            empresaRepository.salvar(empresa);
            // Saved after every item has been attached to the sale.
            vendaRepository.salvarTotal(venda);
            
            if (empresa.getVendaMobilePedidoImprimirAgrupadoPorCategoria()) {
                 new ImprimirPedidoAgrupado().imprimir(empresa, itensPedido, venda);
            } else {
                 itensPedido.forEach(item -> {
                     String type = determinarTipoImpressora(item);
                     gerenciadorImpressao.imprimirPedido(Collections.singletonList(item), venda, type);
                 });
            }
            
            FacesUtils.addSucessMessage("Pedido lançado com sucesso!");
            // Runs only after printing, because printing still reads itensPedido and venda.
            resetarDados();
        } else {
            FacesUtils.addErrorMessage("Não existes itens para ser lançados..");
        }
        
        // Keeps the messages alive across the redirect returned below.
        FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
        return "/comanda/ComandaAbertas.xhtml?faces-redirect=true";
    }

    /**
     * Clears the sale as well as the cart, unlike limpar, so anything that later needs venda must
     * load it again.
     */
    private void resetarDados() {
        venda = null;
        produtoSelecionado = null;
        quantidade = 1.0;
        listaDeAdicionais = new ArrayList<>();
        itensPedido = new ArrayList<>();
        produtoSelecionadoFiltro = null;
        pagamentoSelecionado = null;
    }

    /**
     * Reloads the sale by id and records whether its estado is FECHADA. It returns the reloaded
     * sale. It returns null when the bean holds no saved sale or the id is no longer found, and
     * both of those cases leave vendaFechada false.
     */
    private Venda vendaFechada() {
        if (venda != null && venda.getId() != null) {
             Venda registroValidar = vendaRepository.peloId(venda.getId());
             if (registroValidar != null) {
                 vendaFechada = "FECHADA".equals(registroValidar.getEstado());
             } else {
                 vendaFechada = false;
             }
             return registroValidar;
        }
        vendaFechada = false;
        return null;
    }

    /**
     * Drops the chosen cart item (the first equal element), then clears the selection and the
     * filter product. Nothing happens when itemRemover is null. Only the unsaved cart is affected.
     */
    public void removerItem() throws NegocioException {
        Optional.ofNullable(itemRemover).ifPresent(item -> {
            itensPedido.remove(item);
            FacesUtils.addSucessMessage(item.getProduto().getDescricao() + " removido com sucesso..");
            itemRemover = null;
            produtoSelecionadoFiltro = null;
        });
    }
    
    // Seleciona categoria e avança para a lista de produtos (Passo 2)
    public void selecionarCategoria(ProdutoCategoria categoria) {
        this.categoriaSelecionada = categoria;
        this.termoBusca = ""; // Limpa busca ao entrar em categoria
        // Products are fetched from the repository each time a category is opened.
        this.listaProdutosPorCategoria = produtoRepository.produtosPorCategoria(categoria.getId());
        this.passoWizard = 2;
    }

    /**
     * Global search starts with no category and shows the five best sellers until a term is typed.
     */
    public void abrirBuscaGlobal() {
        this.categoriaSelecionada = null;
        this.termoBusca = "";
        this.listaProdutosPorCategoria = produtoRepository.topNVendas(5);
        this.passoWizard = 2;
    }

    /**
     * Picks a base list, then narrows it by the term with BuscaProdutoUtil.filtrar. The base is
     * the selected category, the top five when there is neither a category nor a term, or every
     * active product when a term is typed without a category.
     */
    public void pesquisar() {
        List<Produto> base;
        if (categoriaSelecionada != null) {
            base = produtoRepository.produtosPorCategoria(categoriaSelecionada.getId());
        } else if (StringUtils.isBlank(termoBusca)) {
            base = produtoRepository.topNVendas(5);
        } else {
            base = produtoRepository.todosAtivos();
        }
        listaProdutosPorCategoria = BuscaProdutoUtil.filtrar(base, termoBusca);
    }

    /**
     * Clears the term and reruns pesquisar, so the list returns to the category list or the top
     * five.
     */
    public void limparBusca() {
        this.termoBusca = "";
        pesquisar();
    }

    /**
     * Toggles an InformacaoPedido tag in the comma-separated observation. Every prefixed form (SEM
     * X, COM X and so on) and the bare tag are searched without regard to case. Any form found is
     * removed together with its adjoining comma. If no form was found, the tag is appended, with
     * the pending prefix when one is set.
     */
    public void toggleObservacao(InformacaoPedido info) {
        if (observacao == null) {
            observacao = "";
        }
        
        String tag = info.getDescricao().trim();
        
        // Prefixos conhecidos que podem acompanhar a tag
        List<String> prefixes = Arrays.asList("SEM", "COM", "POUCO", "MUITO", "BEM", "EXTRA");
        
        // Variações da tag a verificar na observação (com prefixo primeiro, depois sem)
        List<String> tagsToCheck = new ArrayList<>();
        // Prefixed forms are checked first. Removing the bare tag first from "SEM CEBOLA" would
        // leave "SEM " behind.
        for (String p : prefixes) {
            tagsToCheck.add(p + " " + tag);
        }
        tagsToCheck.add(tag);

        boolean removed = false;
        String currentObs = observacao;
        
        // Tenta remover qualquer variação existente
        for (String t : tagsToCheck) {
             // Example: observation "SEM CEBOLA, BACON" with tag CEBOLA. SEM CEBOLA matches, ",
             // SEM CEBOLA" is absent, and "SEM CEBOLA, " is removed, leaving "BACON".
             if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(currentObs, t)) {
                 // Remove a tag junto com as vírgulas circundantes
                 // Sem diferenciar maiusculas, como a verificacao acima.
                 currentObs = org.apache.commons.lang3.StringUtils.replaceIgnoreCase(currentObs, ", " + t, "");
                 // After the leading-comma form, the trailing-comma form and then the bare tag are
                 // removed. A tag in the middle, at the start or standing alone therefore
                 // disappears with at most one comma.
                 currentObs = org.apache.commons.lang3.StringUtils.replaceIgnoreCase(currentObs, t + ", ", "");
                 currentObs = org.apache.commons.lang3.StringUtils.replaceIgnoreCase(currentObs, t, "");
                 removed = true;
             }
        }
        
        // Se não removeu nada (ou seja, não estava marcado), então ADICIONA
        if (!removed) {
            // Example: observation BACON, prefix POUCO and tag SAL give "BACON, POUCO SAL", and
            // the prefix is cleared for the next click.
            String toAdd = tag;
            
            // Aplica prefixo se houver selecionado
            if (this.prefixoObservacao != null && !this.prefixoObservacao.isEmpty()) {
                toAdd = this.prefixoObservacao + " " + tag;
                this.prefixoObservacao = null; // Reseta após usar
            }
            
            // A separator is added only when there is text and that text does not already end in a
            // comma.
            if (!currentObs.isEmpty() && !currentObs.trim().endsWith(",")) {
                currentObs += ", ";
            }
            currentObs += toAdd;
        }
        
        // Limpeza final para evitar vírgulas duplas ou nos extremos
        currentObs = currentObs.trim();
        // Example: "A, , B" becomes "A, B", and a comma left at either end by a removal is cut
        // off.
        currentObs = currentObs.replaceAll(",\\s*,", ","); // Remove vírgulas duplas
        currentObs = currentObs.replaceAll("^,|,$", ""); // Remove vírgulas nas pontas
        currentObs = currentObs.replaceAll("\\s+", " "); // Remove espaços duplicados em geral
        
        observacao = currentObs.trim();
    }

    // Seleciona produto e define próximo passo
    public void selecionarProdutoWizard(Produto produto) {
        // Starts a fresh item for the chosen product and discards any adicionais or observation
        // from a previous pick. Products that allow adicionais go to step 3 with their adicionais
        // loaded; all others skip straight to step 4.
        this.produtoSelecionado = produto;
        this.produtoSelecionadoFiltro = produto; // Para completar busca adicional
        this.quantidade = 1.0;
        this.listaDeAdicionais = new ArrayList<>();
        this.observacao = "";
        
        if (Boolean.TRUE.equals(produto.getPermitirAdicionais())) {
            this.passoWizard = 3;
            this.produtoTemAdicionais = true;
            carregarAdicionaisDisponiveis();
        } else {
            this.passoWizard = 4;
            this.produtoTemAdicionais = false;
        }
    }

    // Volta passo
    public void voltarPasso() {
        // Example: at step 4, a product without adicionais returns to step 2, since step 3 was
        // skipped, while one with adicionais returns to 3. Reaching step 1 clears the search term
        // and the category. At step 1, nothing changes.
        if (passoWizard > 1) {
            if (passoWizard == 4 && !produtoTemAdicionais) {
                 // Se não tem adicionais e estava na tela 4, volta para 2 (lista de produtos), pois pulou a 3
                 this.passoWizard = 2;
            } else {
                 this.passoWizard--;
            }
            
            if (this.passoWizard == 1) {
                 this.termoBusca = ""; // Reset busca
                 this.categoriaSelecionada = null;
            }
        }
    }
    
    // Método auxiliar para o botão "Avançar" do passo 3
    public void avancarParaObservacao() {
        // Does not check the adicional count here; limits are enforced only as each adicional is
        // added.
        this.passoWizard = 4;
    }

    // Adiciona item e volta para seleção (Passo 2) para continuar pedindo
    public void adicionarItemEContinuar() {
        // Category and product list stay as they were, so the user carries on in the same list. An
        // item under edit is also finished by this call.
        confirmarPedido();
        this.passoWizard = 2; // Volta para a lista de produtos da categoria atual
    }

    // Inicia novo pedido do zero (Passo 1) limpando tudo
    public void novoPedido() {
        // Also clears the cart, so any unsaved items are discarded.
        limpar();
        this.passoWizard = 1;
    }

    // Adiciona item ao carrinho imediatamente (Sem Wizard)
    public void adicionarItemRapido(Produto produto) {
        // Always appends a separate one-unit item at the product's sale price, even when an item
        // for the same product already exists. getQuantidadeItem then sums those items, and the
        // sum is copied into quantidades for the input.
        if (this.itensPedido == null) {
            this.itensPedido = new ArrayList<>();
        }
        
        // Sempre adiciona um novo item
        VendaProduto novoItem = new VendaProduto();
        novoItem.setProduto(produto);
        novoItem.setQuantidade(BigDecimal.ONE);
        novoItem.setVenda(venda);
        novoItem.setUsuario(seguranca.getUsuarioLogado().getUsuario());
        novoItem.setValor(produto.getPrecoVenda());
        novoItem.setDescricao(produto.getDescricao());
        novoItem.calcularTotal();
        
        this.itensPedido.add(novoItem);
        this.quantidades.put(produto.getId(), getQuantidadeItem(produto));
    }
    
    // Remove item do carrinho imediatamente
    public void removerItemRapido(Produto produto) {
        // Walks the cart backwards and takes the newest item of this product that has no
        // adicionais, so items built with adicionais in the wizard are never touched here.
        // Example: a quantity of 3 becomes 2, and a quantity of 1 removes the item. The quantities
        // map is refreshed only when an item was found.
        if (this.itensPedido == null) return;
        
        VendaProduto itemExistente = null;
        // Percorre de trás para frente para pegar o último adicionado (LIFO)
        for (int i = this.itensPedido.size() - 1; i >= 0; i--) {
            VendaProduto vp = this.itensPedido.get(i);
            // Verifica se é do mesmo produto E se não tem adicionais
            if (vp.getProduto().equals(produto) && (vp.getVendaProdutoAdicionalList() == null || vp.getVendaProdutoAdicionalList().isEmpty())) {
                itemExistente = vp;
                break;
            }
        }

        if (itemExistente != null) {
            if (itemExistente.getQuantidade().compareTo(BigDecimal.ONE) > 0) {
                itemExistente.setQuantidade(itemExistente.getQuantidade().subtract(BigDecimal.ONE));
                itemExistente.calcularTotal();
            } else {
                itensPedido.remove(itemExistente);
            }
            // Atualiza o mapa de quantidades para refletir a remoção (zero ou decremento)
            quantidades.put(produto.getId(), getQuantidadeItem(produto));
        }
    }
    
    // Obtém quantidade atual de um produto no carrinho (para ícones ou UI)
    public BigDecimal getQuantidadeItem(Produto produto) {
        // Sums every cart item of the product, with or without adicionais, using Produto.equals.
        // Example: items of 1 and 2 give 3, and no items give 0.
        if (this.itensPedido == null) return BigDecimal.ZERO;
        return this.itensPedido.stream()
                .filter(vp -> vp.getProduto().equals(produto))
                .map(VendaProduto::getQuantidade)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // Permite definir quantidade diretamente (input)
    public void atualizarQuantidadeManual(Produto produto) {
        // Valor informado na tela, vinculado ao mapa de quantidades pelo id do produto
        Object rawValue = quantidades.get(produto.getId());
        // Generics are erased, so the value the view stored may arrive as a BigDecimal, a String
        // or another Number, and each is converted. A String accepts a decimal comma, so "1,5"
        // becomes 1.5, and an unparsable String counts as 0.
        BigDecimal novaQtd = BigDecimal.ZERO;
        
        if (rawValue instanceof BigDecimal) {
            novaQtd = (BigDecimal) rawValue;
        } else if (rawValue instanceof String) {
            try { 
                String strVal = ((String) rawValue).replace(",", ".");
                novaQtd = new BigDecimal(strVal); 
            } catch(Exception e) { novaQtd = BigDecimal.ZERO; }
        } else if (rawValue instanceof Number) {
             // Goes through new BigDecimal(double), so a value such as 0.1 carries its full binary
             // expansion.
             novaQtd = new BigDecimal(((Number) rawValue).doubleValue());
        }

        // Remove itens existentes deste produto para evitar duplicidade ou inconsistência
        if (this.itensPedido != null) {
             // Every cart item of this product without adicionais is replaced by at most one item
             // carrying the typed quantity, and a zero or negative value just removes them. Items
             // with adicionais are kept and are still counted by getQuantidadeItem.
             this.itensPedido.removeIf(vp -> vp.getProduto().equals(produto) && 
                (vp.getVendaProdutoAdicionalList() == null || vp.getVendaProdutoAdicionalList().isEmpty())
             );
        }

        if (novaQtd != null && novaQtd.compareTo(BigDecimal.ZERO) > 0) {
             VendaProduto novoItem = new VendaProduto();
             novoItem.setProduto(produto);
             novoItem.setQuantidade(novaQtd);
             novoItem.setVenda(venda);
             novoItem.setUsuario(seguranca.getUsuarioLogado().getUsuario());
             novoItem.setValor(produto.getPrecoVenda());
             novoItem.setDescricao(produto.getDescricao());
             novoItem.calcularTotal();
             
             this.itensPedido.add(novoItem);
        }
    }

    /**
     * Sums item totals and skips items whose total is null; an empty or missing cart gives 0.
     */
    public BigDecimal getTotalCarrinho() {
        if (this.itensPedido == null || this.itensPedido.isEmpty()) return BigDecimal.ZERO;
        return this.itensPedido.stream()
                .map(VendaProduto::getTotal)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Returns a sorted copy for display. Names are compared with accents stripped and case
     * ignored, so "Água" sorts among the names that start with a.
     */
    public List<VendaProdutoAdicional> getListaDeAdicionaisOrdenada() {
        if (this.listaDeAdicionais == null) return new ArrayList<>();
        return this.listaDeAdicionais.stream()
                .sorted((a1, a2) -> org.apache.commons.lang3.StringUtils.stripAccents(a1.getNome()).compareToIgnoreCase(org.apache.commons.lang3.StringUtils.stripAccents(a2.getNome())))
                .collect(Collectors.toList());
    }

    /**
     * Preview price of the item being built: (sale price + the sum of the non-null adicional
     * values) × quantidade. Example: price 10.00, adicionais 2.00 and 1.50, and quantity 2 give
     * 27.00. With no product, the price counts as 0.
     */
    public BigDecimal getTotalItemAtual() {
        BigDecimal totalAdicionais = BigDecimal.ZERO;
        if (this.listaDeAdicionais != null && !this.listaDeAdicionais.isEmpty()) {
            totalAdicionais = this.listaDeAdicionais.stream()
                    .map(VendaProdutoAdicional::getValor)
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        
        BigDecimal precoProduto = (this.produtoSelecionado != null) ? this.produtoSelecionado.getPrecoVenda() : BigDecimal.ZERO;
        BigDecimal totalUnitario = precoProduto.add(totalAdicionais);
        
        return totalUnitario.multiply(BigDecimal.valueOf(quantidade));
    }

    /**
     * Resets the wizard and cart before returning to the list, but leaves venda in place.
     */
    public String voltarParaMesa() {
        limpar(); // Garante estado inicial para próxima mesa
        return "/comanda/ComandaAbertas.xhtml?faces-redirect=true";
    }
    
    // Getter para exibir itens já lançados na mesa
    public List<VendaProduto> getItensJaLancados() {
        // Shows the sale's saved items newest first by id, counting null ids as 0. It uses the
        // sale as held in memory and, unlike toggleHistorico, does not reload it.
        if (this.venda != null && this.venda.getItens() != null) {
            return this.venda.getItens().stream()
                    .sorted((i1, i2) -> {
                        Long id1 = i1.getId() != null ? i1.getId().longValue() : 0L;
                        Long id2 = i2.getId() != null ? i2.getId().longValue() : 0L;
                        return id2.compareTo(id1);
                    }) 
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
    
    /**
     * Reads the system parameters on every call. A missing or empty tipoRotulo falls back to Mesa.
     */
    public String getRotulo() {
        ParametroSistema p = new ParametroSistema();
        p.ler();
        String r = p.getTipoRotulo();
        return (r == null || r.isEmpty()) ? "Mesa" : r;
    }

    /**
     * Only a label equal to Comanda, ignoring case, gives Comandas; every other label, custom ones
     * included, gives Mesas.
     */
    public String getRotuloPlural() {
        String r = getRotulo();
        if ("Comanda".equalsIgnoreCase(r)) return "Comandas";
        return "Mesas";
    }

    public Comanda getComanda() { return comanda; }
    public void setComanda(Comanda comanda) { this.comanda = comanda; }
    public Venda getVenda() { return venda; }
    public void setVenda(Venda venda) { this.venda = venda; }
    /**
     * Read-only for the view; only registrarPedido and limpar change the flag.
     */
    public boolean isRegistrando() { return isRegistrando; }
    public VendaProduto getItemRemover() { return itemRemover; }
    public void setItemRemover(VendaProduto itemRemover) { this.itemRemover = itemRemover; }
    public VendaProduto getItemReimprimir() { return itemReimprimir; }
    public void setItemReimprimir(VendaProduto itemReimprimir) { this.itemReimprimir = itemReimprimir; }
    public VendaProdutoAdicional getAdicionalRemover() { return adicionalRemover; }
    public void setAdicionalRemover(VendaProdutoAdicional adicionalRemover) { this.adicionalRemover = adicionalRemover; }
    public Produto getProdutoSelecionado() { return produtoSelecionado; }
    public void setProdutoSelecionado(Produto produtoSelecionado) { this.produtoSelecionado = produtoSelecionado; }
    public Produto getProdutoSelecionadoFiltro() { return produtoSelecionadoFiltro; }
    public void setProdutoSelecionadoFiltro(Produto produtoSelecionadoFiltro) { this.produtoSelecionadoFiltro = produtoSelecionadoFiltro; }
    public Double getQuantidade() { return quantidade; }
    public void setQuantidade(Double quantidade) { this.quantidade = quantidade; }
    public String getObservacao() { return observacao; }
    public void setObservacao(String observacao) { this.observacao = observacao; }
    public List<VendaProduto> getItensPedido() { return itensPedido; }
    public void setItensPedido(List<VendaProduto> itensPedido) { this.itensPedido = itensPedido; }
    public List<VendaProdutoAdicional> getListaDeAdicionais() { return listaDeAdicionais; }
    public void setListaDeAdicionais(List<VendaProdutoAdicional> listaDeAdicionais) { this.listaDeAdicionais = listaDeAdicionais; }
    public List<TipoPagamento> getListaDePagamentos() { return listaDePagamentos; }
    public void setListaDePagamentos(List<TipoPagamento> listaDePagamentos) { this.listaDePagamentos = listaDePagamentos; }
    public VendaProdutoAdicional getAdicionalSelecionado() { return adicionalSelecionado; }
    public void setAdicionalSelecionado(VendaProdutoAdicional adicionalSelecionado) { this.adicionalSelecionado = adicionalSelecionado; }
    public TipoPagamento getPagamentoSelecionado() { return pagamentoSelecionado; }
    public void setPagamentoSelecionado(TipoPagamento pagamentoSelecionado) { this.pagamentoSelecionado = pagamentoSelecionado; }
    /**
     * Filled by inicializar and has no setter.
     */
    public List<Venda> getMesasOcupadas() { return mesasOcupadas; }
    
    // Getters/Setters do Wizard
    public int getPassoWizard() { return passoWizard; }
    public void setPassoWizard(int passoWizard) { this.passoWizard = passoWizard; }
    public ProdutoCategoria getCategoriaSelecionada() { return categoriaSelecionada; }
    public void setCategoriaSelecionada(ProdutoCategoria categoriaSelecionada) { this.categoriaSelecionada = categoriaSelecionada; }
    public List<ProdutoCategoria> getListaCategorias() { return listaCategorias; }
    public void setListaCategorias(List<ProdutoCategoria> listaCategorias) { this.listaCategorias = listaCategorias; }
    public List<Produto> getListaProdutosPorCategoria() { return listaProdutosPorCategoria; }
    public void setListaProdutosPorCategoria(List<Produto> listaProdutosPorCategoria) { this.listaProdutosPorCategoria = listaProdutosPorCategoria; }
    public boolean isProdutoTemAdicionais() { return produtoTemAdicionais; }
    public void setProdutoTemAdicionais(boolean produtoTemAdicionais) { this.produtoTemAdicionais = produtoTemAdicionais; }
    
    public boolean isExibindoHistorico() { return exibindoHistorico; }
    public void setExibindoHistorico(boolean exibindoHistorico) { this.exibindoHistorico = exibindoHistorico; }

    public List<VendaProduto> getHistoricoItens() { return historicoItens; }
    public void setHistoricoItens(List<VendaProduto> historicoItens) { this.historicoItens = historicoItens; }
    
    public VendaProduto getItemEdicao() { return itemEdicao; }
    public void setItemEdicao(VendaProduto itemEdicao) { this.itemEdicao = itemEdicao; }
    
    public List<InformacaoPedido> getListaInformacoesPedido() { return listaInformacoesPedido; }
    public void setListaInformacoesPedido(List<InformacaoPedido> listaInformacoesPedido) { this.listaInformacoesPedido = listaInformacoesPedido; }

    public String getTermoBusca() { return termoBusca; }
    public void setTermoBusca(String termoBusca) { this.termoBusca = termoBusca; }

    public List<VendaProdutoAdicional> getAdicionaisDisponiveis() { return adicionaisDisponiveis; }
    public void setAdicionaisDisponiveis(List<VendaProdutoAdicional> adicionaisDisponiveis) { this.adicionaisDisponiveis = adicionaisDisponiveis; }

    public Long getVendaId() { return vendaId; }
    public void setVendaId(Long vendaId) { this.vendaId = vendaId; }

    public String getNumeroMesaInput() { return numeroMesaInput; }
    public void setNumeroMesaInput(String numeroMesaInput) { this.numeroMesaInput = numeroMesaInput; }

    public Long getComandaIdParam() { return comandaIdParam; }
    public void setComandaIdParam(Long comandaIdParam) { this.comandaIdParam = comandaIdParam; }

    /**
     * Exposes the live map, so the view writes typed quantities straight into it for
     * atualizarQuantidadeManual.
     */
    public Map<Long, BigDecimal> getQuantidades() { return quantidades; }
}

/*
 * Models a sale as a JPA entity mapped to the venda table, linked to the user who opened it, an
 * optional user who checked its items and an optional comanda. Items and payments are owned child
 * rows that save and delete with the sale. Adding or removing an item always recomputes total and
 * totalProcessado from the item list. Several methods turn that state into display text: a table
 * label, an order title and a label plus currency amount.
 */
package com.galrinia.mobile.modelo;

import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.modelo.comanda.TipoPagamento;
import com.galrinia.mobile.modelo.comanda.VendaPagamento;
import com.galrinia.mobile.modelo.comanda.VendaPagamentoParcial;
import com.galrinia.mobile.util.DataUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "venda")
@EqualsAndHashCode
public class Venda implements Serializable {
    /**
     * With allocationSize 1, each insert takes exactly one new value from seq_venda, so ids follow
     * the database sequence with no preallocated blocks.
     */
    @Id
    @SequenceGenerator(name = "seq_venda", sequenceName = "seq_venda", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_venda")
    @Column(name = "id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "idusuario")
    private Usuario usuario;

    @ManyToOne
    @JoinColumn(name = "idusuario_verificacao_item_entrega")
    private Usuario usuarioVerificador;

    @ManyToOne
    @JoinColumn(name = "idmesa")
    private Comanda comanda;

    @Column(name = "mesa")
    private String numeroMesa;

    @Column(name = "descricao")
    private String descricao;

    @Column(name = "dt_venda")
    @Builder.Default
    private Date dataVenda = new Date();

    @Column(name = "tipo_venda")
    @Builder.Default
    private String tipo = "COMANDA";

    @Column(name = "local_venda")
    @Builder.Default
    private String local = "MOBILE";

    @Column(name = "estado_venda")
    @Builder.Default
    private String estado = "ANDAMENTO";

    @Column(name = "OPERACAO_COMANDA")
    private String operacaoComanda;

    @Column(name = "valor_total")
    @Builder.Default
    private BigDecimal total = BigDecimal.ZERO;

    @Column(name = "valor_total_processado")
    @Builder.Default
    private BigDecimal totalProcessado = BigDecimal.ZERO;

    @Column(name = "IDVENDA_MESA_COMANDA_UNIR")
    private Long vendaMesaComandaUnir;

    @Column(name = "venda_externa")
    @Builder.Default
    private Boolean vendaExterna = Boolean.FALSE;

    @Column(name = "venda_externa_finalizada")
    @Builder.Default
    private Boolean vendaExternaFinalizada = Boolean.FALSE;

    @Column(name = "venda_externa_confirmada")
    @Builder.Default
    private Boolean vendaExternaConfirmada = Boolean.FALSE;

    /**
     * DATE keeps only the calendar day, so the time part of this value is lost when stored.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "venda_externa_data_entrega")
    @Builder.Default
    private Date vendaExternaDataEntrega = new Date();

    @Column(name = "observacao_venda_externa")
    private String observacaoVendaExterna;

    @Column(name = "observacao")
    private String observacao;

    @Column(name = "entrega_imediata")
    @Builder.Default
    private Boolean entregaImediata = Boolean.FALSE;

    @Column(name = "verificado_itens_entrega")
    @Builder.Default
    private Boolean verificadoItensEntrega = Boolean.FALSE;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "data_hora_conferencia_item")
    @Builder.Default
    private Date dataHoraConferenciaItem = new Date();

    /**
     * Removing an item from this list deletes its row on flush because of orphanRemoval. The list
     * is left out of equals, hashCode and toString, so comparing or printing a sale never loads
     * it.
     */
    @OneToMany(mappedBy = "venda", orphanRemoval = true, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Builder.Default
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<VendaProduto> itens = new ArrayList<>();

    @OneToMany(mappedBy = "venda", orphanRemoval = true, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Builder.Default
    @ToString.Exclude
    private List<VendaPagamento> pagamentos = new ArrayList<>();

    /**
     * There is no cascade, so saving a sale does not save these partial payments. The venda field
     * on each partial payment owns the link.
     */
    @OneToMany(mappedBy = "venda", fetch = FetchType.LAZY)
    @Builder.Default
    @ToString.Exclude
    private List<VendaPagamentoParcial> pagamentosParciais = new ArrayList<>();

    @Column(name = "modo_deliver")
    @Builder.Default
    private Boolean modoDeliver = Boolean.FALSE;

    @Column(name = "numero_delivery")
    @Builder.Default
    private Integer numeroDelivery = 0;

    @Column(name = "imprimir_no_delivery_na_cozinha")
    @Builder.Default
    private Boolean imprimirNoDeliveryNaCozinha = Boolean.FALSE;

    @Column(name = "delivery_impresso")
    @Builder.Default
    private Boolean deliveryImpresso = Boolean.FALSE;

    /**
     * Throws NullPointerException when comanda is null, because numeroDaMesa is called on it.
     * descricao stays null here, since null is passed as the name.
     */
    public Venda(final Usuario usuario, final Comanda comanda) {
        // The comanda-less constructor sets the defaults that a hand-written constructor skips.
        this(usuario, (String) null);
        this.comanda = comanda;
        this.numeroMesa = comanda.numeroDaMesa();
    }

    public Venda(final Usuario usuario, final String nomeMesa) {
        this.usuario = usuario;
        this.comanda = null;
        this.numeroMesa = nomeMesa;
        this.descricao = nomeMesa;
        this.tipo = "COMANDA";
        this.local = "MOBILE";
        this.estado = "ANDAMENTO";
        this.dataVenda = new Date();
        this.dataHoraConferenciaItem = new Date();
        this.total = BigDecimal.ZERO;
        this.totalProcessado = BigDecimal.ZERO;
        this.modoDeliver = false;
        this.numeroDelivery = 0;
        this.vendaExterna = false;
        this.vendaExternaFinalizada = false;
        this.vendaExternaConfirmada = false;
        this.entregaImediata = false;
        this.verificadoItensEntrega = false;
        this.itens = new ArrayList<>();
        this.pagamentos = new ArrayList<>();
    }

    /**
     * The comanda takes priority over the stored number. Otherwise the number is trimmed, so "  12
     * " gives "12", and a null or blank number gives "?".
     */
    public String getNomeDaComanda() {
        if (this.comanda != null) {
            return this.comanda.numeroDaMesa();
        }
        if (this.numeroMesa != null && !this.numeroMesa.trim().isEmpty()) {
            return this.numeroMesa.trim();
        }
        return "?";
    }

    /**
     * The back-reference is set even when the item is rejected as a duplicate. The total is
     * recomputed in either case.
     */
    public void adicionarItem(final VendaProduto item) {
        item.setVenda(this);
        if (itemPermiteLancar(item)) {
            this.itens.add(item);
        }
        calcularTotal();
    }

    public void removerItem(final VendaProduto itemRemover) {
        Iterator<VendaProduto> interator = this.itens.iterator();

        while (interator.hasNext()) {
            VendaProduto objeto = interator.next();
            // Matches by equals and removes only the first equal item.
            if (objeto.equals(itemRemover)) {
                interator.remove();
                break;
            }
        }
        calcularTotal();
    }

    /**
     * A new list replaces the old one, so any earlier payment is dropped and the sale holds
     * exactly one payment afterwards.
     */
    public void adicionarPagamento(final TipoPagamento pagamento) {
        VendaPagamento vendaPagamento = new VendaPagamento();
        vendaPagamento.setTipoPagamento(pagamento);
        vendaPagamento.setVenda(this);
        this.pagamentos = new ArrayList<>();
        this.pagamentos.add(vendaPagamento);
    }

    public void removerPagamento() {
        this.pagamentos = new ArrayList<>();
    }

    public void trocarMesa(final Comanda comandaSelecionada) {
        this.comanda = comandaSelecionada;
        // Same label rule as the constructor: the number, else the description.
        this.numeroMesa = comandaSelecionada.numeroDaMesa();
    }

    /**
     * Only the other sale's id and the UNIR marker are recorded. A null venda throws, and an
     * unsaved one stores a null id.
     */
    public void unirMesa(final Venda venda) {
        this.operacaoComanda = "UNIR";
        this.vendaMesaComandaUnir = venda.getId();
    }

    /**
     * Sums getTotalItem, not the getTotal used by calcularTotal. It rounds to two places with
     * HALF_DOWN, so 10.125 gives 10.12 and 10.126 gives 10.13.
     */
    public BigDecimal totalDaVenda() {
        return this.itens.stream()
                .map(VendaProduto::getTotalItem)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(2, RoundingMode.HALF_DOWN);
    }

    public void vendaModeloDelivery() {
        this.modoDeliver = true;
    }

    public String dataOperacao() {
        return DataUtil.asString(this.dataVenda);
    }

    /**
     * A sale counts as delivery if either the flag is true or it has a positive delivery number. A
     * null flag counts as false.
     */
    public boolean ehDelivery() {
        return Boolean.TRUE.equals(this.modoDeliver) || (this.numeroDelivery != null && this.numeroDelivery > 0);
    }

    public String tituloPedido() {
        return Boolean.TRUE.equals(this.imprimirNoDeliveryNaCozinha) ? "Ped. Cozinha N\u00ba " + this.numeroDelivery : "Pedido N\u00ba " + this.numeroDelivery;
    }

    /**
     * Uses totalProcessado, which calcularTotal keeps equal to total. The br tag puts the label
     * and the amount on separate lines when rendered as HTML.
     */
    public String numeroMesaTotal() {
        return getNomeDaComanda() + "<br/>" + converteMoeda(totalProcessado);
    }

    /**
     * The currency sign in the pattern is replaced by the default locale's symbol, so 1234.5
     * formats as "$ 1,234.50" under a US locale. A null value makes format throw, and the catch
     * then returns the formatted zero instead.
     */
    private String converteMoeda(final BigDecimal valor) {
        NumberFormat nf = new DecimalFormat("\u00a4 #,###,##0.00");
        String valorFormatado = "0";
        try {
            valorFormatado = nf.format(valor);
        } catch (Exception e) {
            valorFormatado = nf.format(BigDecimal.ZERO);
        }
        return valorFormatado;
    }

    // An item is rejected when one with the same coupon sequence and launch time is already present
    private boolean itemPermiteLancar(final VendaProduto itemValidar) {
        return Optional.ofNullable(this.itens).orElse(Collections.emptyList()).stream().noneMatch(i -> Objects.equals(i.getSequenciaCupom(), itemValidar.getSequenciaCupom()) && Objects.equals(i.getDataHoraLancamento(), itemValidar.getDataHoraLancamento()));
    }

    /**
     * An empty list yields 0.00. totalProcessado is overwritten with the same value, so any other
     * processed amount is replaced on each item change.
     */
    public void calcularTotal() {
        this.total = this.itens.stream()
                .map(VendaProduto::getTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(2, RoundingMode.HALF_DOWN);
        this.totalProcessado = this.total;
    }

    /**
     * The next sequence is one past the current item count: an empty or null list gives 1, and
     * three items give 4.
     */
    public Integer sequencia() {
        return Optional.ofNullable(this.itens).orElse(Collections.emptyList()).size() + 1;
    }

    /**
     * JPA runs this before insert and before update. It only fills a missing sale date and never
     * changes one that is already set.
     */
    @PrePersist
    @PreUpdate
    public void prePersist() {
        if (this.dataVenda == null) {
            this.dataVenda = new Date();
        }
    }
}

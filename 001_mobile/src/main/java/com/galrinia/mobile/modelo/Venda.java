/*
 * JPA entity for a sale or table ticket started on the mobile app, linked to the creating user, an
 * optional client and a table, and owning its product items and payments. Items and payments
 * cascade with orphan removal, so entries dropped from either list are deleted when the sale is
 * saved. Totals are summed from the items. Delivery items are checked one by one by product code
 * and quantity, or all at once. Helper methods build the display text for the client, the order
 * title and the table with its processed total.
 */
package com.galrinia.mobile.modelo;

import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.modelo.comanda.TipoPagamento;
import com.galrinia.mobile.modelo.comanda.VendaPagamento;
import com.galrinia.mobile.servico.NegocioException;
import com.galrinia.mobile.util.DataUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates accessors for every field plus the no-argument constructor JPA needs; it skips
 * the getter for total because getTotal is written by hand.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "venda")
public class Venda implements Serializable {
  
  /**
   * With allocationSize 1 each insert takes the next value of seq_venda. The id stays null until
   * the sale is persisted, and getVendaSalva relies on that.
   */
  @Id
  @SequenceGenerator(name = "seq_venda", sequenceName = "seq_venda", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_venda")
  @Column(name = "id")
  private Long id;

  //usuario que criou a venda
  @ManyToOne
  @JoinColumn(name = "idusuario")
  private Usuario usuario;
  
  // usuário que verificou os itens da entrega
  @ManyToOne
  @JoinColumn(name = "idusuario_verificacao_item_entrega")
  private Usuario usuarioVerificador;
  
  @ManyToOne
  @JoinColumn(name = "idcliente")
  private Cliente cliente;
  
  @ManyToOne
  @JoinColumn(name = "idmesa")
  private Mesa mesa;

  /**
   * Text copy of the table number, filled by the constructor and trocarMesa so it stays in step
   * with mesa.
   */
  @Column(name = "mesa")
  private String numeroMesa;
  
  @Column(name = "descricao")
  private String descricao;
  
  @Column(name = "dt_venda")
  private Date dataVenda = new Date();
  
  /**
   * New sales start as COMANDA, MOBILE and ANDAMENTO unless these are changed before saving.
   */
  @Column(name = "tipo_venda")
  private String tipo = "COMANDA";
  
  @Column(name = "local_venda")
  private String local = "MOBILE";
  
  @Column(name = "estado_venda")
  private String estado = "ANDAMENTO";
  
  @Column(name = "OPERACAO_COMANDA")
  private String operacaoComanda;
  
  /**
   * Stored total, separate from the value totalDaVenda computes from the items; getTotal returns
   * it rounded.
   */
  @Column(name = "valor_total")
  private BigDecimal total = BigDecimal.ZERO;
  
  @Column(name = "valor_total_processado")
  private BigDecimal totalProcessado = BigDecimal.ZERO;
  
  /**
   * Id of another sale, set only by unirMesa together with operacaoComanda "UNIR".
   */
  @Column(name = "IDVENDA_MESA_COMANDA_UNIR")
  private Long vendaMesaComandaUnir;
  
  @Column(name = "venda_externa")
  private Boolean vendaExterna = false;
  
  @Column(name = "venda_externa_finalizada")
  private Boolean vendaExternaFinalizada = false;
  
  @Column(name = "venda_externa_confirmada")
  private Boolean vendaExternaConfirmada = false;
  
  /**
   * Only the date part is persisted; the time of day is dropped.
   */
  @Temporal(TemporalType.DATE)
  @Column(name = "venda_externa_data_entrega")
  private Date vendaExternaDataEntrega = new Date();

  @Column(name = "observacao_venda_externa")
  private String observacaoVendaExterna;
  
  @Column(name = "observacao")
  private String observacao;

  @Column(name = "entrega_imediata")
  private Boolean entregaImediata = false;
  
  @Column(name = "verificado_itens_entrega")
  private Boolean verificadoItensEntrega = false;
  
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "data_hora_conferencia_item")
  private Date dataHoraConferenciaItem = new Date();
  
  // itens da venda
  @OneToMany(mappedBy = "venda", orphanRemoval = true, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  private List<VendaProduto> itens = new ArrayList<>();
  
  /**
   * mappedBy makes VendaPagamento.venda the owning side, so each payment must point back to this
   * sale.
   */
  @OneToMany(mappedBy = "venda", orphanRemoval = true, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  private List<VendaPagamento> pagamentos = new ArrayList<>();

  @Column(name = "modo_deliver")
  private Boolean modoDeliver = false;
 
  @Column(name = "numero_delivery")
  private Integer numeroDelivery = 0;
  
  @Column(name = "imprimir_no_delivery_na_cozinha")
  private Boolean imprimirNoDeliveryNaCozinha = false;
  
  @Column(name = "delivery_impresso")
  private Boolean deliveryImpresso = false;
  
  /**
   * mesa must be non-null, since its number is read at once.
   */
  public Venda(Usuario usuario, Mesa mesa) {
    this.usuario = usuario;
    this.mesa = mesa;
    this.numeroMesa = String.valueOf(mesa.getNumero());
  }
  
  // total arredondado com duas casas decimais
  public BigDecimal getTotal() {
    // HALF_DOWN rounds ties down, so 10.125 becomes 10.12 and 10.126 becomes 10.13.
    return this.total.setScale(2, RoundingMode.HALF_DOWN);
  }
  
  public void trocarMesa(Mesa mesaSelecionada) {
    this.mesa = mesaSelecionada;
    this.numeroMesa = mesaSelecionada.getNumero().toString();
  }
  
  public void unirMesa(Venda venda) {
    this.operacaoComanda = "UNIR";
    // Stores only the other sale's id, so that sale should already be persisted or the link is
    // null.
    this.vendaMesaComandaUnir = venda.getId();
  }
  
  public void adicionarItem(VendaProduto item) {
    // The back-reference is set because the item owns the foreign key; without it the row would be
    // saved with no sale.
    item.setVenda(this);
    getItens().add(item);

  }
  
  public void removerItem(VendaProduto itemRemover) {
    // Removes only the first element that VendaProduto.equals matches; if none match, the list is
    // unchanged.
    Iterator<VendaProduto> interator = itens.iterator();
    while (interator.hasNext()) {
      VendaProduto objeto = interator.next();
      if (objeto.equals(itemRemover)) {
        interator.remove();
        break;
      }
    }
  }
  
  public BigDecimal totalDaVenda() {
    // Adds getTotalItem of every item, cancelled ones included. An empty list gives 0.00, and
    // 3.335 plus 1.00 gives 4.335, which rounds to 4.33.
    return this
        .itens.stream()
        .map(i -> i.getTotalItem())
        .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_DOWN);
  }
  
  public void verificarItensVendaTotal() {
    // Marks every item and the sale as verified and stamps the time, but leaves usuarioVerificador
    // untouched.
    this.itens.stream().forEach(item -> {
      item.setVerificadoItemEntrega(true);
    });
    this.verificadoItensEntrega = true;
    this.dataHoraConferenciaItem = new Date();
  }

  public void removerVerificacaoItensVendaTotal() {
    this.itens.stream().forEach(item -> {
      item.setVerificadoItemEntrega(false);
    });
    
    this.verificadoItensEntrega = false;
    this.usuarioVerificador = null;
    this.dataHoraConferenciaItem = null;
  }

  public void adicionarPagamento(TipoPagamento pagamento) {
    VendaPagamento vendaPagamento = new VendaPagamento();
    vendaPagamento.setTipoPagamento(pagamento);
    // The value is fixed at the current item total, so items added later do not change it.
    vendaPagamento.setValor(totalDaVenda());
    vendaPagamento.setVenda(this);
    // Replacing the list keeps a single payment, so any earlier payment choice is discarded.
    this.pagamentos = new ArrayList<>();
    this.pagamentos.add(vendaPagamento);
  }
  
  /**
   * usando na remoção da forma de pagamento
   */
  public void removerPagamento() {
    this.pagamentos = new ArrayList<>();
  }
  
  @Transient
  public boolean getVendaSalva() {
    return this.id != null;
  }

  public void verificarItem(String codigo, BigDecimal quantidade) {
    // Looks only at unverified items and stops at the first one with the matching code. compareTo
    // treats 2 and 2.00 as equal. A mismatch throws and leaves the item unverified, and an unknown
    // code does nothing. The sale-level flag is not set here.
    for (VendaProduto vp : this.itens.stream().filter(vp1 -> !vp1.getVerificadoItemEntrega()).collect(Collectors.toList())) {
      if (vp.getProduto().getCodigo().equals(codigo)) {
        if (vp.getQuantidade().compareTo(quantidade) != 0) {
          throw new NegocioException("Quantidade informada diferente da quantidade comprada");
        } else {
          vp.setVerificadoItemEntrega(true);
          break;
        }
      }
    }
  }

  // quantidade de itens ainda não verificados
  public long quantidadeItensPendenteVerificacao() {
    return this.itens.stream().filter(vp -> !vp.getVerificadoItemEntrega()).count();
  }
  
  // quantidade de itens verificados e não cancelados
  public long quantidadeItensVerificado() {
    // Cancelled items are left out here, while the pending count includes them.
    return this.itens.stream().filter(vp -> vp.getVerificadoItemEntrega() && !vp.getCancelado()).count();
  }
  
  public List<VendaProduto> itensVerificados() {
    return this.itens.stream().filter(vp -> vp.getVerificadoItemEntrega() && !vp.getCancelado()).collect(Collectors.toList());
  }
  
  public List<VendaProduto> itensPendenteVerificacao() {
    return this.itens.stream().filter(vp -> !vp.getVerificadoItemEntrega()).collect(Collectors.toList());
  }
  
  public String clienteVenda() {
    if (this.cliente != null) {
      return this.cliente.getNomeFantasia();
    }
    // With no client and modoDeliver true, this gives "CONSUMIDOR FINAL *DELIVERY MOBILE*".
    return "CONSUMIDOR FINAL" + (modoDeliver ? " *DELIVERY MOBILE*" : "");
  }

  public void vendaModeloDelivery() {
    this.modoDeliver = true;
  }

  public String dataOperacao() {
    return DataUtil.asString(dataVenda);
  }
  
  public String tituloPedido() {
    // With numeroDelivery 7, this gives "Ped. Cozinha Nº 7" when the order is printed in the
    // kitchen, otherwise "Pedido Nº 7".
    return imprimirNoDeliveryNaCozinha ? "Ped. Cozinha Nº " +  String.valueOf(this.numeroDelivery) : "Pedido Nº " + String.valueOf(this.numeroDelivery);
  }

  public String nomeClienteVenda() {
    // Falls back to the free-text descricao, which may be null.
    return cliente != null ? cliente.getNomeFantasia() : descricao;
  }

  public String numeroMesaTotal() {
    // Shows totalProcessado, not total, with an HTML line break between the table number and the
    // amount.
    return mesa.numeroDaMesa() + "<br/>" + converteMoeda(totalProcessado);
  }
  
  private String converteMoeda(BigDecimal valor) {
    // The ¤ sign is replaced by the currency symbol of the default locale.
    NumberFormat nf = new DecimalFormat("¤ #,###,##0.00");
    String valorFormatado = "0";
    try {
      valorFormatado = nf.format(valor);
    } catch (Exception e) {
      // Any failure while formatting, such as a null value, yields zero in the same format.
      valorFormatado = nf.format(BigDecimal.ZERO);
    }
    return valorFormatado;
  }

}

/*
 * JPA entity for one product line of a sale, holding its quantity, unit price, total and the
 * add-ons attached to it. Each constructor copies the product's price, attaches any add-ons and
 * then recomputes the price. Adding or removing an add-on rebuilds the description, and that
 * triggers processarValor, which sets the unit price and then the total through calcularTotal. The
 * unit price therefore depends on both the product and the current add-on list.
 */
package com.galrinia.mobile.modelo;

import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.modelo.comanda.VendaProdutoVendaProdutoAdicional;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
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
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "venda_produto")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"venda", "usuario", "vendaProdutoAdicionalList"})
public class VendaProduto implements Serializable {

    private static final long serialVersionUID = 1L;

    // With allocationSize 1, each new row takes the next sequence value directly.
    @Id
    @SequenceGenerator(name = "seq_venda_produto", sequenceName = "seq_venda_produto", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_venda_produto")
    @Column(name = "id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "idproduto")
    private Produto produto;

    @Column(name = "descricao")
    private String descricao;

    @ManyToOne
    @JoinColumn(name = "idvenda")
    private Venda venda;

    // Scale 3 allows fractional quantities such as 0.250.
    @Builder.Default
    @Column(name = "quantidade", nullable = false, precision = 10, scale = 3)
    private BigDecimal quantidade = BigDecimal.ZERO;

    // Unit price of the product plus its billed add-ons. processarValor recomputes it from the
    // product, so a value set directly does not survive the next recalculation.
    @Builder.Default
    @Column(name = "preco_unidade", nullable = false, precision = 10, scale = 2)
    private BigDecimal valor = BigDecimal.ZERO;

    // Unit price times quantity, kept in step by calcularTotal.
    @Builder.Default
    @Column(name = "valor_total", nullable = false, precision = 10, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;

    @ManyToOne
    @JoinColumn(name = "idoperador")
    private Usuario usuario;

    @Builder.Default
    @Column(name = "cancelado")
    private Boolean cancelado = Boolean.FALSE;

    @Builder.Default
    @Column(name = "verificado_item_entrega")
    private Boolean verificadoItemEntrega = Boolean.FALSE;

    @Builder.Default
    @Column(name = "impresso_pedido")
    private Boolean impressoPedido = Boolean.FALSE;

    @Builder.Default
    @Column(name = "observacao")
    private String observacao = "";

    @Builder.Default
    @Column(name = "data_hora_lancamento")
    private Date dataHoraLancamento = new Date();
    
    // The link entity owns the relation through vendaProduto. Links added here are saved with this
    // item, and links removed are deleted on the next flush.
    @Builder.Default
    @OneToMany(mappedBy = "vendaProduto", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VendaProdutoVendaProdutoAdicional> vendaProdutoAdicionalList = new ArrayList<>();
    
    @Builder.Default
    @Column(name = "numero_pedido")
    private Integer numeroPedido = 0;

    @Builder.Default
    @Column(name = "sequencia_cupom")
    private Integer sequenciaCupom = 0;

    @Transient
    private ProdutoCategoria categoria;
    
    // This constructor leaves descricao unset. processarValor fills in both valor and total.
    public VendaProduto(Venda venda, Produto produto, BigDecimal quantidade) {
        this.venda = venda;
        this.produto = produto;
        this.quantidade = quantidade;
        this.valor = produto.getPrecoVenda();
        dataHoraLancamento = new Date();
        
        processarValor();
    }

    public VendaProduto(Venda venda, Produto produto, BigDecimal quantidade, List<VendaProdutoAdicional> adicionais) {
        this.venda = venda;
        this.produto = produto;
        this.quantidade = quantidade;
        this.valor = produto.getPrecoVenda();
        dataHoraLancamento = new Date();
        
        // A null list counts as empty. Each add-on rebuilds the description and the price as it is
        // attached.
        Optional.ofNullable(adicionais).orElse(Collections.emptyList()).forEach(this::adicionarAdicional);
        
        // This only applies when no add-on was attached, because montarDescricao already set the
        // description otherwise.
        if (StringUtils.isBlank(this.descricao)) {
            this.descricao = produto.getDescricao();
        }
        
        processarValor();
    }
    
    public VendaProduto(Venda venda, Produto produto, BigDecimal quantidade, String observacao) {
        this.venda = venda;
        this.produto = produto;
        this.quantidade = quantidade;
        this.valor = produto.getPrecoVenda();
        this.observacao = observacao;
        this.dataHoraLancamento = new Date();
        
        if (StringUtils.isBlank(this.descricao)) {
            this.descricao = produto.getDescricao();
        }
        
        processarValor();
    }

    public VendaProduto(Venda venda, Produto produto, BigDecimal quantidade, String observacao, List<VendaProdutoAdicional> adicionais) {
        this.venda = venda;
        this.produto = produto;
        this.quantidade = quantidade;
        this.valor = produto.getPrecoVenda();
        this.observacao = observacao;
        this.dataHoraLancamento = new Date();
        
        if (adicionais != null) {
            adicionais.forEach(this::adicionarAdicional);
        }
        
        // When add-ons were given, the last adicionarAdicional call has already built the
        // description and price, so only the empty case needs them here.
        if (Optional.ofNullable(adicionais).orElse(Collections.emptyList()).isEmpty()) {
            this.descricao = produto.getDescricao();
            processarValor();
        }
    }
    
    // The getter derives the category from the product and ignores the transient field.
    public ProdutoCategoria getCategoria() {
        return produto != null ? produto.getProdutoCategoria() : null;
    }

    @Transient
    public BigDecimal getTotalItem() {
        // Computed on demand and not stored. It uses the same rounding as calcularTotal.
        return quantidade.multiply(valor).setScale(2, RoundingMode.HALF_DOWN);
    }

    public void adicionarAdicional(VendaProdutoAdicional adicional) {
        // The list may be null on objects built by these hand-written constructors, so it is
        // created before the first link is attached.
        if (vendaProdutoAdicionalList == null) {
            vendaProdutoAdicionalList = new ArrayList<>();
        }
        
        VendaProdutoVendaProdutoAdicional vendaProdutoAdicional = new VendaProdutoVendaProdutoAdicional();
        vendaProdutoAdicional.setVendaProduto(this);
        vendaProdutoAdicional.setVendaProdutoAdicional(adicional);
        vendaProdutoAdicionalList.add(vendaProdutoAdicional);
        montarDescricao();
    }

    // A new link with the same item and add-on is built as the lookup key. Removal therefore
    // depends on that class's equality.
    public void remover(VendaProdutoAdicional adicional) {

        VendaProdutoVendaProdutoAdicional vendaProdutoAdicional = new VendaProdutoVendaProdutoAdicional();
        vendaProdutoAdicional.setVendaProduto(this);
        vendaProdutoAdicional.setVendaProdutoAdicional(adicional);

        if (vendaProdutoAdicionalList.contains(vendaProdutoAdicional)) {
            vendaProdutoAdicionalList.remove(vendaProdutoAdicional);
        }

        montarDescricao();
    }

    // This method expects the add-on list to exist. For example, product "Burger" with add-ons
    // Bacon and Cheese gives "Burger * Bacon * Cheese *".
    public void montarDescricao() {
        descricao = "";

        if (produto != null) {
            descricao = produto.getDescricao();
        }

        vendaProdutoAdicionalList.forEach(adicional -> {
            descricao += " * " + adicional.getVendaProdutoAdicional().getNome();
        });

        if (!vendaProdutoAdicionalList.isEmpty()) {
            descricao += " *";
        }
        
        processarValor();
    }
    
    // Without a product, valor and total keep their current values.
    public void processarValor() {
        if(produto == null) {
            return;
        }

        valor = produto.getPrecoVenda();
        if(vendaProdutoAdicionalList != null) {
            int i=1;
            // Only the free add-ons count positions, so charged add-ons use up no free slot. With
            // quantidadeAdicionais 1 and the list [charged, free, free], the third add-on is billed.
            for (VendaProdutoVendaProdutoAdicional adicional : vendaProdutoAdicionalList) {
                if (adicional.getVendaProdutoAdicional().getCobrado()) {
                    valor = valor.add(adicional.getValor());
                } else {
                    // only the first free add-ons allowed by the product are not charged
                    int quantidadeGratis = Optional.ofNullable(produto.getQuantidadeAdicionais()).orElse(0);
                    if(i > quantidadeGratis) {
                        valor = valor.add(adicional.getValor());
                    }
                    i++;
                }
            }
        }

        // For example, a price of 20.00 with allowance 1 and free add-ons at 3.00 and 3.00, plus
        // one charged add-on at 5.00, gives 20.00 + 5.00 + 3.00 = 28.00.
        valor = valor.setScale(2, RoundingMode.HALF_DOWN);
        calcularTotal();
    }

    @PrePersist
    @PreUpdate
    public void forceCanceladoFalse() {
        // Every insert and update writes false, overwriting any true value set before saving.
        this.cancelado = Boolean.FALSE;
    }

    public void calcularTotal() {
        // HALF_DOWN drops an exact half. For example, 12.50 × 0.333 = 4.1625, which becomes 4.16.
        total = valor.multiply(quantidade).setScale(2, RoundingMode.HALF_DOWN);
    }
    
}

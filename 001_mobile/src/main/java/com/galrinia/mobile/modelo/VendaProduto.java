/*
 * Models one item of a sale. It ties a product, a quantity, a unit price and a stored total to a
 * Venda, with optional extras attached through VendaProdutoVendaProdutoAdicional link entities.
 * The constructors copy the product's sale price as the unit price and attach extras through
 * adicionarAdicional. Adding or removing an extra calls montarDescricao, which rebuilds the
 * description and then calls processarValor. processarValor reprices the unit from the product
 * price plus every extra beyond the product's free allowance. The stored total changes only
 * through calcularTotal or setTotal, so it must be recalculated after pricing changes.
 */
package com.galrinia.mobile.modelo;

import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicional;
import com.galrinia.mobile.modelo.comanda.VendaProdutoVendaProdutoAdicional;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import javax.persistence.Transient;

@Entity
@Table(name = "venda_produto")
public class VendaProduto implements Serializable {
	private static final long serialVersionUID = 1L;
	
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
	
	@Column(name = "quantidade", nullable = false, precision = 10, scale = 3)
	private BigDecimal quantidade= BigDecimal.ZERO;
	
	@Column(name = "preco_unidade", nullable = false, precision = 10, scale = 2)
	private BigDecimal valor=BigDecimal.ZERO;
	
	@Column(name = "valor_total", nullable = false, precision = 10, scale = 2)
	private BigDecimal total = BigDecimal.ZERO;
	
	@ManyToOne
	@JoinColumn(name = "idoperador")
	private Usuario usuario;
		
	@Column(name = "cancelado")
	private Boolean cancelado = false;
	
	@Column(name = "verificado_item_entrega")
	private Boolean verificadoItemEntrega = false;
	
	@Column(name="impresso_pedido")
	private Boolean impressoPedido=false;
	
	@Column(name = "observacao")
	private String observacao="";

	@Column(name = "data_hora_lancamento")
	private Date dataHoraLancamento= new Date();

	/**
	 * Starts as an empty list so extras can be added before any setter runs; orphanRemoval deletes
	 * a link row once it leaves this list and the change is flushed.
	 */
	@OneToMany(mappedBy = "vendaProduto", fetch = FetchType.LAZY,
			cascade = CascadeType.ALL, orphanRemoval = true)
	private List<VendaProdutoVendaProdutoAdicional> vendaProdutoAdicionalList=new ArrayList<>();
	
	@Column(name="numero_pedido")
	private Integer numeroPedido=0;
	
	@Column(name="sequencia_cupom")
	private Integer sequenciaCupom;
	
	@Transient
	private ProdutoCategoria categoria;
	
	public VendaProduto() {
		super();
	}
	
	public VendaProduto(Venda venda, Produto produto, BigDecimal quantidade) {
		super();
		this.venda = venda;
		this.produto = produto;
		this.quantidade = quantidade;
		// The product must be non-null. Its current price is copied here, so later price changes
		// on the product show up only after processarValor runs.
		this.valor=produto.getPrecoVenda();
	}
	
	public VendaProduto(Venda venda, Produto produto, BigDecimal quantidade,List<VendaProdutoAdicional> adicionais) {
		super();
		this.venda = venda;
		this.produto = produto;
		this.quantidade = quantidade;
		this.valor=produto.getPrecoVenda();
		adicionais.forEach(adicional->{
			// Each call rebuilds the description and reprices, so after the loop valor includes
			// the charged extras.
			adicionarAdicional(adicional);
		});
		if(adicionais.isEmpty()) {
			// With no extras montarDescricao never runs, so the description is copied here; the
			// other constructors leave descricao null unless an extra is added.
			this.descricao=produto.getDescricao();	
		}
		
	}
	public VendaProduto(Venda venda, Produto produto, BigDecimal quantidade, String observacao) {
		super();
		this.venda = venda;
		this.produto = produto;
		this.quantidade = quantidade;
		this.valor=produto.getPrecoVenda();
		this.observacao=observacao;
	}
	
	public VendaProduto(Venda venda, Produto produto, BigDecimal quantidade, String observacao,List<VendaProdutoAdicional> adicionais) {
		super();
		this.venda = venda;
		this.produto = produto;
		this.quantidade = quantidade;
		this.valor=produto.getPrecoVenda();
		this.observacao=observacao;
		adicionais.forEach(adicional->{
			adicionarAdicional(adicional);
		});
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getNumeroPedido() {
		return numeroPedido;
	}

	public void setNumeroPedido(Integer numeroPedido) {
		this.numeroPedido = numeroPedido;
	}

	public Date getDataHoraLancamento() {
		return dataHoraLancamento;
	}

	public void setDataHoraLancamento(Date dataHoraLancamento) {
		this.dataHoraLancamento = dataHoraLancamento;
	}

	public Boolean getImpressoPedido() {
		return impressoPedido;
	}

	public void setImpressoPedido(Boolean impressoPedido) {
		this.impressoPedido = impressoPedido;
	}

	public List<VendaProdutoVendaProdutoAdicional> getVendaProdutoAdicionalList() {
		return vendaProdutoAdicionalList;
	}

	public void setVendaProdutoAdicionalList(List<VendaProdutoVendaProdutoAdicional> vendaProdutoAdicionalList) {
		this.vendaProdutoAdicionalList = vendaProdutoAdicionalList;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public Produto getProduto() {
		return produto;
	}

	public void setProduto(Produto produto) {
		this.produto = produto;
	}

	public Venda getVenda() {
		return venda;
	}

	public void setVenda(Venda venda) {
		this.venda = venda;
	}

	public BigDecimal getQuantidade() {
		// Rounds HALF_UP to two places on each read without changing the field: a stored 0.125 is
		// returned as 0.13.
		return quantidade.setScale(2, RoundingMode.HALF_UP);
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getValor() {
		// HALF_DOWN sends an exact tie toward zero, so a stored 2.345 is read as 2.34, while 2.346
		// becomes 2.35.
		return valor.setScale(2, RoundingMode.HALF_DOWN);
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public Boolean getCancelado() {
		return cancelado;
	}

	public void setCancelado(Boolean cancelado) {
		this.cancelado = cancelado;
	}

	public Boolean getVerificadoItemEntrega() {
		return verificadoItemEntrega;
	}

	public void setVerificadoItemEntrega(Boolean verificadoItemEntrega) {
		this.verificadoItemEntrega = verificadoItemEntrega;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public ProdutoCategoria getCategoria() {
		// Read through the product on every call, so a null product throws NullPointerException.
		return produto.getProdutoCategoria();
	}

	public void setCategoria(ProdutoCategoria categoria) {
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public Integer getSequenciaCupom() {
		return sequenciaCupom;
	}

	public void setSequenciaCupom(Integer sequenciaCupom) {
		this.sequenciaCupom = sequenciaCupom;
	}

	@Transient
	public BigDecimal getTotalItem(){
		// Uses the unrounded fields: quantidade 1.5 times valor 3.33 gives 4.995, which HALF_DOWN
		// rounds to 4.99.
		return quantidade.multiply(this.valor).
				setScale(2,RoundingMode.HALF_DOWN);
	}

	public void adicionarAdicional(VendaProdutoAdicional adicional){
		VendaProdutoVendaProdutoAdicional vendaProdutoAdicional=new VendaProdutoVendaProdutoAdicional();
		vendaProdutoAdicional.setVendaProduto(this);
		vendaProdutoAdicional.setVendaProdutoAdicional(adicional);
		this.vendaProdutoAdicionalList.add(vendaProdutoAdicional);
		// Rebuilding the description also reprices the item.
		montarDescricao();
	}
	
	public void remover(VendaProdutoAdicional adicional){
		VendaProdutoVendaProdutoAdicional vendaProdutoAdicional=new VendaProdutoVendaProdutoAdicional();
		vendaProdutoAdicional.setVendaProduto(this);
		vendaProdutoAdicional.setVendaProdutoAdicional(adicional);
		// List.contains and remove compare with equals, so a stored link is removed only when its
		// class treats this new instance as equal to it.
		if(this.vendaProdutoAdicionalList.contains(vendaProdutoAdicional)){
			this.vendaProdutoAdicionalList.remove(vendaProdutoAdicional);
		}
		// Runs even when nothing was removed, so the description and price are rebuilt either way.
		montarDescricao();

	}
	
	public void montarDescricao(){
		
		this.descricao="";
		// Example: product Pizza with extras Bacon and Queijo yields "Pizza * Bacon * Queijo *";
		// with no extras the result is just "Pizza".
		this.descricao=this.produto.getDescricao();
		
		this.vendaProdutoAdicionalList.forEach(adicional->{
				this.descricao+=" * "+ adicional.getVendaProdutoAdicional().getNome();
		});
		
		if(!this.vendaProdutoAdicionalList.isEmpty()){
			this.descricao+=" *";
		}
		
		processarValor();
	
		
	}
	
	public void processarValor(){
		// Starts from the base price each time so repeated calls do not add the extras twice.
		this.valor=this.produto.getPrecoVenda();
		// Counts uncharged extras in list order against the product's free allowance.
		int i=1;
		for(VendaProdutoVendaProdutoAdicional adicional:this.vendaProdutoAdicionalList){
			// getCobrado is unboxed, so a null flag throws NullPointerException.
			if(adicional.getVendaProdutoAdicional().getCobrado()) {
				this.valor=this.valor.add(adicional.getValor());
			}else {
				// Only the first free extras allowed by the product are not charged.
				if(i>this.produto.getQuantidadeAdicionais().intValue())
				this.valor=this.valor.add(adicional.getValor());
				// Only free extras advance the counter. Example: with an allowance of 2 and three
				// uncharged extras at 1.50 each, the first two add nothing and the third adds
				// 1.50. Charged extras always add and never use up the allowance.
				i++;
			}
			
		}
	
		
	}
	
	public void calcularTotal(){
		// Not rounded: a quantity of scale 3 times a price of scale 2 gives scale 5, for example
		// 2.000 × 10.50 = 21.00000.
		this.total=this.valor.multiply(this.quantidade);
	}

}

/*
 * Maps a product row of table produto with JPA: its code, description, sale price, display and
 * printing flags, category, additional group and an owned stock record. Lombok supplies the
 * accessors, and two helpers build short text labels from the description and the price.
 */
package com.galrinia.mobile.modelo;

import com.galrinia.mobile.modelo.comanda.VendaProdutoAdicionalGrupo;
import com.galrinia.mobile.util.ArquivoUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@lombok.Data
@Entity
@Table(name = "produto")
public class Produto implements Serializable{
    private static final long serialVersionUID = 1L;

    @Id
    @SequenceGenerator(name = "seq_produto", sequenceName = "seq_produto", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq_produto")
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "codigo")
    private String codigo;
    @Column(name = "descricao")
    private String descricao;
    @Column(name = "imprimir_pedido")
    private Boolean imprimirPedido = false;
    @Column(name = "ativo")
    private Boolean ativo = false;

    @Column(name = "preco_venda", nullable = false, precision = 10, scale = 2)
    private BigDecimal precoVenda = BigDecimal.ZERO;

    /**
     * Produto holds the idproduto_estoque key. Saving or merging a product cascades to its stock,
     * which loads eagerly, and dropping the reference deletes the orphaned stock row.
     */
    @OneToOne(
            cascade = {CascadeType.MERGE, CascadeType.PERSIST},
            orphanRemoval = true, targetEntity = ProdutoEstoque.class,
            fetch = FetchType.EAGER
    )
    @JoinColumn(
            name = "idproduto_estoque"
    )
    private ProdutoEstoque produtoEstoque;
    @Column(name = "endereco_foto_diretorio")
    private String enderecoFoto;
    @Column(name = "adicionais_gratis")
    private Integer quantidadeAdicionais = 0;
    @Column(name = "permitir_adicionais")
    public Boolean permitirAdicionais = false;
    @Column(name = "exbir_adicional_sabor_pizza")
    public Boolean exibirAdicionalSaborPizza = false;
    @Column(name = "exibir_no_mobile")
    public Boolean exibirNoMobile = false;
    @Column(name = "imprimir_na_cozinha")
    public Boolean imprimirNaCozinha = false;
    @Column(name = "imprimir_no_delivery")
    public Boolean imprimirNoDelivery = false;
    @Column(name = "imprimir_no_bar")
    public Boolean imprimirNoBar = false;
    @Column(name = "imprimir_ficha_separada")
    private Boolean imprimirFichaSeparada = false;
    @Column(name = "produto_pesavel")
    private Boolean produtoPesavel = false;

    @ManyToOne
    @JoinColumn(name = "idvenda_produto_adicional_grupo")
    private VendaProdutoAdicionalGrupo produtoAdicionalGrupo;
    @ManyToOne
    @JoinColumn(name = "idproduto_categoria")
    private ProdutoCategoria produtoCategoria;
    @Column(name = "limitar_adicionais")
    private Boolean limitarAdicionais=true;

    @Transient
    public Boolean getExisteFoto() {
        return ArquivoUtil.arquivoExiste(enderecoFoto);
    }


    // Descrição limitada a 20 caracteres, seguida do preço de venda
    @Transient
    public String getDescricaoPreco() {
        // Descriptions of up to 20 characters stay whole and longer ones keep their first 20, so a
        // 25-character name shows 20. The price rounds HALF_DOWN, so 10.005 becomes 10.00. A null
        // description or price throws NullPointerException.
        return ((descricao.length() > 15 ? descricao.substring(0, descricao.length() < 21 ? descricao.length() : 20) : descricao) + " R$ " + precoVenda.setScale(2, RoundingMode.HALF_DOWN).toString());
    }
    
    public String descricaoAutocomplete(){
        // A description over 30 characters is cut to its first 30 and joined by " - R$ ". For id
        // 7, "Pizza" and 25.5 the result is "7 - Pizza R$ 25.50". Rounding here is HALF_UP, unlike
        // the label above.
        if(descricao.length()>30){
            return id+" - "+descricao.substring(0,30) + " - R$ " + precoVenda.setScale(2, RoundingMode.HALF_UP).toString();
        }else{
            return id+" - "+descricao + " R$ " + precoVenda.setScale(2, RoundingMode.HALF_UP).toString();
        }
    }

}

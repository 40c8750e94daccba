package com.galrinia.mobile.api.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

public final class CatalogoDto {

    private CatalogoDto() {}

    /** Categoria com ao menos um produto visível no app. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Categoria {
        private Long id;
        private String descricao;
    }

    /** Produto do catálogo com as regras de adicionais. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Produto {
        private Long id;
        private String codigo;
        private String descricao;
        private BigDecimal preco;
        private boolean permitirAdicionais;
        private boolean limitarAdicionais;
        private int adicionaisGratis;     // adicionais sem custo
        private boolean pesavel;          // aceita quantidade fracionada
        private boolean pizza;            // escolhe sabores de pizza
        private boolean temFoto;
        private Long categoriaId;
    }

    /** Adicional que pode ir junto do produto. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Adicional {
        private Long id;
        private String nome;
        private BigDecimal valor;
        private boolean cobrado;          // cobrado mesmo dentro da cota grátis
    }

    /** Observação pronta do pedido. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Informacao {
        private Long id;
        private String descricao;
    }

    /** Modos de adição (SEM, COM...) e as observações prontas. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Observacoes {
        private List<String> prefixos;
        private List<Informacao> informacoes;
    }

    /** Forma de pagamento. */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Pagamento {
        private Long id;
        private String nome;
    }
}

package com.galrinia.mobile.modelo.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Objects;

/**
 * Política de taxa (gorjeta / taxa de serviço) do garçom, lida da
 * configuração da empresa em
 * {@link com.galrinia.mobile.repositorio.EmpresaRepository#taxaGarcom()}.
 *
 * Imutável.
 */
public final class TaxaGarcom implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final BigDecimal CEM = new BigDecimal("100");

    /** Instância sem política de taxa — DESLIGA-se taxa de garçom. */
    public static final TaxaGarcom DESLIGADA =
            new TaxaGarcom(Boolean.FALSE, BigDecimal.ZERO, Boolean.FALSE);

    private final boolean cobrar;
    private final BigDecimal percentual;
    private final boolean exibirNoItem;

    public TaxaGarcom(Boolean cobrar, BigDecimal percentual, Boolean exibirNoItem) {
        this.cobrar = Boolean.TRUE.equals(cobrar);
        this.percentual = percentual == null ? BigDecimal.ZERO : percentual;
        this.exibirNoItem = Boolean.TRUE.equals(exibirNoItem);
    }

    /** {@code true} só se cobrar=true com percentual positivo. */
    public boolean isAtiva() {
        return cobrar && percentual.signum() > 0;
    }

    public BigDecimal getPercentual() {
        return percentual;
    }

    public boolean isExibirNoItem() {
        return exibirNoItem;
    }

    /**
     * Taxa de UM item: base truncada em 6 casas, multiplicada pelo
     * percentual e dividida por 100, truncando o resultado em 6 casas.
     */
    public BigDecimal taxaDoItem(BigDecimal totalItem) {
        if (totalItem == null || percentual.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        return totalItem.setScale(6, RoundingMode.DOWN)
                .multiply(percentual)
                .divide(CEM, 6, RoundingMode.DOWN);
    }

    /** Soma das taxas item a item, ignorando totais nulos. */
    public BigDecimal taxaDosItens(Collection<BigDecimal> totaisDosItens) {
        if (totaisDosItens == null) {
            return BigDecimal.ZERO;
        }
        return totaisDosItens.stream()
                .filter(Objects::nonNull)
                .map(this::taxaDoItem)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Percentual em pt-BR: "10%", "10,5%". */
    public String percentualFormatado() {
        return percentual.stripTrailingZeros().toPlainString()
                .replace('.', ',') + "%";
    }
}

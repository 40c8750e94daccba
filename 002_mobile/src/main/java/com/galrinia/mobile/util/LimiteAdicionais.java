package com.galrinia.mobile.util;

import com.galrinia.mobile.modelo.Produto;

/**
 * Regra unica do limite de adicionais por produto.
 */
public final class LimiteAdicionais {

	private LimiteAdicionais() {
	}

	/**
	 * Quantos adicionais o produto aceita no maximo.
	 *
	 * @return 0 quando nao ha limite (flag desligada ou quantidade vazia/negativa)
	 */
	public static int maximo(Produto produto) {
		if (produto == null || !Boolean.TRUE.equals(produto.getLimitarAdicionais())) {
			return 0;
		}
		Integer quantidade = produto.getQuantidadeAdicionais();
		// With the flag on, a quantity of 0 also means no limit.
		return (quantidade == null || quantidade < 0) ? 0 : quantidade;
	}

	/**
	 * Se a quantidade ja escolhida alcancou o limite do produto.
	 * Sem limite configurado, nunca e atingido.
	 */
	public static boolean atingido(Produto produto, int jaEscolhidos) {
		int maximo = maximo(produto);
		// With a maximum of 3, three chosen already counts as reached, which blocks a fourth.
		return maximo > 0 && jaEscolhidos >= maximo;
	}
}

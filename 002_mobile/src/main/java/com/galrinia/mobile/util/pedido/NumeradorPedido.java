package com.galrinia.mobile.util.pedido;

import com.galrinia.mobile.modelo.ModoContadorPedido;
import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.modelo.VendaProduto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agrupa os itens da venda em cupons de impressao e decide qual numero cada
 * um vai carregar.
 *
 * <p>Cada cupom recebe um numero da chave de contador correspondente, e esse
 * numero e gravado em todos os itens do cupom.
 *
 * <p>Toda a logica aqui e pura: recebe itens e uma {@link SequenciaPedido}.
 */
public final class NumeradorPedido {

	private static final Logger log = LoggerFactory.getLogger(NumeradorPedido.class);

	/** Chave do contador unico usado fora dos modos por impressora e por categoria. */
	public static final String CHAVE_GERAL = "GERAL";
	private static final String CHAVE_SEM_CATEGORIA = "SEM_CATEGORIA";

	private NumeradorPedido() {
	}

	/**
	 * Um cupom: a chave do contador que o numera e os itens que saem nele.
	 */
	public static class Cupom {
		private final String chaveContador;
		private final List<VendaProduto> itens;

		public String getChaveContador() {
			return chaveContador;
		}

		public List<VendaProduto> getItens() {
			return itens;
		}

		public Cupom(final String chaveContador, final List<VendaProduto> itens) {
			this.chaveContador = chaveContador;
			this.itens = itens;
		}
	}

	/**
	 * Monta a lista de cupons, na ordem em que o primeiro item de cada um aparece.
	 *
	 * @param itens                os itens da venda, ja na ordem do pedido
	 * @param agrupadoPorCategoria se a PROPRIA venda pediu impressao agrupada
	 * @param modo                 global — decide a CHAVE do contador de cada cupom
	 *                             (nulo vale como PADRAO). A chave vem do primeiro
	 *                             item do cupom; cupons diferentes podem
	 *                             compartilhar o mesmo contador.
	 */
	public static List<Cupom> montarCupons(List<VendaProduto> itens, boolean agrupadoPorCategoria, ModoContadorPedido modo) {
		List<Cupom> cupons = new ArrayList<>();
		if (itens == null || itens.isEmpty()) {
			return cupons;
		}
		// From here on modo is never null, so the switch in chaveDoContador never gets null.
		ModoContadorPedido modoEfetivo = modo != null ? modo : ModoContadorPedido.PADRAO;
		// Kept in insertion order, so the cupons follow the order in which each one's first item
		// appears.
		Map<String, Cupom> porChaveDeCupom = new LinkedHashMap<>();
		for (int i = 0; i < itens.size(); i++) {
			VendaProduto item = itens.get(i);
			// The cupom key and the counter key are different things. In IMPRESSORA mode with
			// three ungrouped items, two for the kitchen, you get three cupons keyed COZINHA,
			// COZINHA, BAR. The two COZINHA cupons get consecutive numbers.
			String chaveCupom = chaveDoCupom(item, i, agrupadoPorCategoria, modoEfetivo);
			Cupom cupom = porChaveDeCupom.get(chaveCupom);
			if (cupom == null) {
				// The counter key comes only from the cupom's first item. Later items with another
				// destination or category still share that number. In LANCAMENTO the whole sale
				// uses the first item's key.
				cupom = new Cupom(chaveDoContador(item, agrupadoPorCategoria, modoEfetivo), new ArrayList<>());
				porChaveDeCupom.put(chaveCupom, cupom);
				cupons.add(cupom);
			}
			cupom.getItens().add(item);
		}
		return cupons;
	}

	/**
	 * As chaves que a sequencia precisa reservar, na mesma ordem dos cupons.
	 */
	public static List<String> chavesDeContador(List<Cupom> cupons) {
		List<String> chaves = new ArrayList<>();
		for (Cupom cupom : cupons) {
			chaves.add(cupom.getChaveContador());
		}
		return chaves;
	}

	/**
	 * Grava os numeros em TODOS os itens do cupom. Com uma lista nula ou menor
	 * que a de cupons, os cupons sem numero simplesmente nao recebem, e a venda
	 * segue sem travar.
	 */
	public static void aplicar(List<Cupom> cupons, List<Integer> numeros) {
		if (numeros == null || numeros.size() < cupons.size()) {
			log.error("Reserva de numeros incompleta: {} cupons, {} numeros — itens seguem sem numeracao nova",
				cupons.size(), numeros == null ? 0 : numeros.size());
		}
		for (int i = 0; i < cupons.size(); i++) {
			// Stops at the first cupom without a number. Every cupom after it is left unnumbered
			// too.
			if (numeros == null || i >= numeros.size()) {
				return;
			}
			Integer numero = numeros.get(i);
			// A null number skips only this cupom.
			if (numero == null) {
				continue;
			}
			for (VendaProduto item : cupons.get(i).getItens()) {
				// Overwrites any number the item already had.
				item.setNumeroPedido(numero);
			}
		}
	}

	/**
	 * Atalho: monta os cupons, reserva numeros e grava em todos os itens da
	 * venda. Devolve os numeros reservados (vazio se nao havia nada a numerar).
	 */
	public static List<Integer> numerar(List<VendaProduto> itens, boolean agrupadoPorCategoria,
										ModoContadorPedido modo, SequenciaPedido sequencia) {
		List<Cupom> cupons = montarCupons(itens, agrupadoPorCategoria, modo);
		// With no cupons nothing is reserved, so no counter is used up.
		if (cupons.isEmpty()) {
			return new ArrayList<>();
		}
		// The numbers must line up index by index with the cupons, one per key, in order.
		List<Integer> numeros = sequencia.reservar(chavesDeContador(cupons));
		aplicar(cupons, numeros);
		return numeros;
	}

	/**
	 * Define os limites do cupom: itens com a mesma chave caem no mesmo cupom.
	 * Em LANCAMENTO todos os itens formam um cupom so; fora dele, itens de
	 * categoria agrupada se juntam por categoria e os demais ficam um por cupom.
	 */
	private static String chaveDoCupom(VendaProduto item, int indice, boolean agrupadoPorCategoria, ModoContadorPedido modo) {
		if (modo == ModoContadorPedido.LANCAMENTO) {
			return "LANCAMENTO";
		}
		if (DestinoImpressao.saiEmCupomDeCategoria(item, agrupadoPorCategoria)) {
			// "CAT:" keeps category cupons apart from "ITEM:" cupons. Items whose category has no
			// id share "CAT:SEM_CATEGORIA".
			return "CAT:" + idCategoria(item);
		}
		// Uses the index, so two lines of the same product still get separate cupons.
		return "ITEM:" + indice;
	}

	/**
	 * O contador (a SEQUENCIA) obedece ao modo global.
	 */
	private static String chaveDoContador(VendaProduto item, boolean agrupadoPorCategoria, ModoContadorPedido modo) {
		switch (modo) {
			case IMPRESSORA:
				return DestinoImpressao.doItem(item, agrupadoPorCategoria);
			case CATEGORIA:
				// "CAT_" is the counter key, and it differs from the "CAT:" cupom key. Category 12
				// gives cupom "CAT:12" and counter "CAT_12".
				return "CAT_" + idCategoria(item);
			case ITEM:
			// LANCAMENTO lands here as well and uses the GERAL counter.
			default:
				return CHAVE_GERAL;
		}
	}

	private static String idCategoria(VendaProduto item) {
		ProdutoCategoria categoria = item != null ? item.getCategoria() : null;
		return categoria != null && categoria.getId() != null
			? String.valueOf(categoria.getId())
			: CHAVE_SEM_CATEGORIA;
	}
}

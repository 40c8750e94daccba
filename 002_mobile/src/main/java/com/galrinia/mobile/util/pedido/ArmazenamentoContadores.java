package com.galrinia.mobile.util.pedido;

import com.galrinia.mobile.util.ArquivoPropriedades;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guarda os contadores de pedido num arquivo de properties, para que
 * sobrevivam ao restart.
 *
 * <p><b>Virada de caixa.</b> O caixa de referencia e gravado junto dos
 * contadores, dentro do mesmo arquivo. A cada reserva, esse valor e comparado
 * com o caixa atual: se mudou, zera tudo e recomeca do 1. Assim o numero do
 * pedido refere-se ao caixa.
 *
 * <p>Toda a operacao e serializada por um {@link #LOCK} estatico. Cada reserva
 * le o arquivo, atualiza e regrava por inteiro.
 */
public class ArmazenamentoContadores implements SequenciaPedido {

	private static final Logger log = LoggerFactory.getLogger(ArmazenamentoContadores.class);

	/** Prefixo de cada contador dentro do arquivo de properties. */
	public static final String PREFIXO = "contador.pedido.";
	/** Guarda o id do caixa dono da contagem atual. */
	public static final String CHAVE_CAIXA = "contador.caixa_referencia";

	private static final String COMENTARIO = "Configurações GalriNia Mobile - User Overrides";
	/**
	 * Static, so it is shared by every instance, even ones on different files. It only serializes
	 * within this JVM.
	 */
	private static final Object LOCK = new Object();

	private final File arquivo;

	public ArmazenamentoContadores(File arquivo) {
		this.arquivo = arquivo;
	}

	/**
	 * Numeros reservados e se houve virada de caixa antes da reserva.
	 */
	public static class Reserva {
		private final List<Integer> numeros;
		private final boolean zerou;

		public List<Integer> getNumeros() {
			return numeros;
		}

		public boolean isZerou() {
			return zerou;
		}

		public Reserva(final List<Integer> numeros, final boolean zerou) {
			this.numeros = numeros;
			this.zerou = zerou;
		}
	}

	@Override
	public List<Integer> reservar(List<String> chaves) {
		// A null caixa means no change of caixa is ever detected. The counters just keep growing.
		return reservar(null, chaves).getNumeros();
	}

	/**
	 * Reserva dentro do caixa informado, zerando antes se o caixa mudou.
	 *
	 * @param idCaixa aberto no momento da reserva
	 */
	public Reserva reservar(Long idCaixa, List<String> chaves) {
		synchronized (LOCK) {
			// Read, increment and write all happen under the lock. If the lock were released in
			// between, two reservations could get the same number.
			Properties props = ArquivoPropriedades.ler(arquivo);
			// The caixa change is applied before incrementing, so the first number after a change
			// is 1.
			boolean zerou = aplicarViradaDeCaixa(props, idCaixa);

			List<Integer> numeros = new ArrayList<>();
			if (chaves != null) {
				// Repeated keys increment once each. With GERAL=4, ["GERAL","GERAL"] returns [5,
				// 6].
				for (String chave : chaves) {
					// A missing key counts as 0, so its first reservation is 1.
					int atual = valor(props, PREFIXO + chave);
					int proximo = atual + 1;
					props.setProperty(PREFIXO + chave, String.valueOf(proximo));
					numeros.add(proximo);
				}
			}
			// A write failure is only logged. The numbers still go back to the caller, while the
			// file keeps the previous values.
			gravar(props);
			return new Reserva(numeros, zerou);
		}
	}

	/**
	 * Anota no arquivo qual e o caixa atual, zerando os contadores se ele mudou
	 * desde a ultima vez. So grava se zerou ou se o caixa ainda nao estava anotado.
	 *
	 * @return true se houve virada de caixa (e os contadores foram zerados)
	 */
	public boolean sincronizarCaixa(Long idCaixa) {
		synchronized (LOCK) {
			Properties props = ArquivoPropriedades.ler(arquivo);
			// Checked before aplicarViradaDeCaixa, which already notes the caixa in props.
			boolean anotar = precisaAnotar(props, idCaixa);
			boolean zerou = aplicarViradaDeCaixa(props, idCaixa);
			// Skips the write when nothing changed, so calling this repeatedly does not rewrite
			// the file.
			if (zerou || anotar) {
				gravar(props);
			}
			return zerou;
		}
	}

	/**
	 * Zera todos os contadores e, se informado, anota o caixa como novo dono.
	 */
	public void zerar(Long idCaixa) {
		synchronized (LOCK) {
			Properties props = ArquivoPropriedades.ler(arquivo);
			limparContadores(props);
			// A null caixa clears the counters but keeps the old reference.
			if (idCaixa != null) {
				props.setProperty(CHAVE_CAIXA, String.valueOf(idCaixa));
			}
			gravar(props);
		}
		log.info("Contadores de pedido zerados (caixa de referencia: {})", idCaixa);
	}

	/**
	 * O caixa dono da contagem atual, se algum ja foi registrado.
	 */
	public Long caixaReferencia() {
		synchronized (LOCK) {
			return caixaReferencia(ArquivoPropriedades.ler(arquivo));
		}
	}

	/**
	 * Snapshot dos contadores atuais, por chave, sem incrementar nada.
	 */
	public Map<String, Integer> valores() {
		Map<String, Integer> atuais = new LinkedHashMap<>();
		synchronized (LOCK) {
			Properties props = ArquivoPropriedades.ler(arquivo);
			for (String chave : chavesDeContador(props)) {
				// Keys are returned without the prefix and in sorted order.
				// "contador.pedido.GERAL" becomes "GERAL".
				atuais.put(chave.substring(PREFIXO.length()), valor(props, chave));
			}
		}
		return atuais;
	}

	/**
	 * Compara o caixa anotado com o atual e, se diferentes, zera os contadores e
	 * troca o dono. Nao grava o ARQUIVO: so devolve se a virada aconteceu, e
	 * quem chama decide gravar ({@link #reservar} sempre grava, {@link #sincronizarCaixa}
	 * so se zerou ou se precisou anotar o caixa).
	 */
	private boolean aplicarViradaDeCaixa(Properties props, Long idCaixa) {
		if (idCaixa == null) {
			// Sem caixa informado nao ha o que comparar: nao mexe em nada.
			return false;
		}
		Long referencia = caixaReferencia(props);
		// The first time a caixa is recorded, the existing counters are kept.
		if (referencia == null) {
			// Nenhum caixa anotado ainda: anota e segue com o que ja estiver ali.
			props.setProperty(CHAVE_CAIXA, String.valueOf(idCaixa));
			return false;
		}
		if (referencia.equals(idCaixa)) {
			return false;
		}
		log.info("Caixa mudou de {} para {} — zerando contadores de pedido",
			referencia, idCaixa);
		// The keys are removed rather than set to 0. valor reads a missing key as 0.
		limparContadores(props);
		props.setProperty(CHAVE_CAIXA, String.valueOf(idCaixa));
		return true;
	}

	/**
	 * Se o arquivo ainda nao tem o caixa atual anotado.
	 */
	private boolean precisaAnotar(Properties props, Long idCaixa) {
		return idCaixa != null && !String.valueOf(idCaixa).equals(props.getProperty(CHAVE_CAIXA));
	}

	private void limparContadores(Properties props) {
		for (String chave : chavesDeContador(props)) {
			props.remove(chave);
		}
	}

	private Long caixaReferencia(Properties props) {
		String valor = props.getProperty(CHAVE_CAIXA);
		// A blank or unparsable value counts as "no caixa recorded". The next caixa is then
		// recorded without clearing.
		if (valor == null || valor.trim().isEmpty()) {
			return null;
		}
		try {
			return Long.valueOf(valor.trim());
		} catch (NumberFormatException e) {
			log.warn("Valor invalido em {}: {}", CHAVE_CAIXA, valor);
			return null;
		}
	}

	/** So as chaves de contador, ordenadas. */
	private List<String> chavesDeContador(Properties props) {
		// Sorting is textual, so "CAT_10" comes before "CAT_2".
		TreeSet<String> chaves = new TreeSet<>();
		Enumeration<?> nomes = props.propertyNames();
		while (nomes.hasMoreElements()) {
			String nome = String.valueOf(nomes.nextElement());
			if (nome.startsWith(PREFIXO)) {
				chaves.add(nome);
			}
		}
		return new ArrayList<>(chaves);
	}

	private int valor(Properties props, String chave) {
		String bruto = props.getProperty(chave);
		if (bruto == null || bruto.trim().isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(bruto.trim());
		} catch (NumberFormatException e) {
			// Valor corrompido nao deve parar a venda: volta a contar do zero.
			log.warn("Contador invalido em {}: {} — recomecando do zero", chave, bruto);
			// Counting restarts from zero, so the next number handed out is 1.
			return 0;
		}
	}

	private void gravar(Properties props) {
		try {
			ArquivoPropriedades.gravar(arquivo, props, COMENTARIO);
		} catch (IOException e) {
			log.error("Erro gravando contadores em {}", arquivo.getAbsolutePath(), e);
		}
	}
}

package com.galrinia.mobile.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Controle de tentativas de login para frear forca-bruta. Por IP: apos
 * {@value #MAX_TENTATIVAS} falhas seguidas, bloqueia por {@value #BLOQUEIO_MS} ms.
 *
 * <p>O estado fica so em memoria, por origem; nao e defesa contra ataques
 * vindos de muitas origens diferentes.
 */
public final class BloqueioLoginService {

	/**
	 * Five failures in a row start the block, counted per origin key.
	 */
	static final int MAX_TENTATIVAS = 5;
	/**
	 * 5 * 60 * 1000 = 300000 ms, that is five minutes.
	 */
	static final long BLOQUEIO_MS = 5 * 60 * 1000L;

	private static final class Registro {
		int falhas;
		long bloqueadoAte; // epoch ms; 0 = livre
	}

	private static final Map<String, Registro> TENTATIVAS = new ConcurrentHashMap<>();

	/** Fonte de tempo, substituivel. */
	static LongSupplier relogio = System::currentTimeMillis;

	private BloqueioLoginService() {
	}

	/**
	 * Segundos restantes de bloqueio para esta origem; 0 == livre.
	 */
	public static long segundosBloqueado(final String origem) {
		final Registro r = TENTATIVAS.get(origem);
		if (r == null) {
			return 0;
		}
		// Locks the record so the failure count and the block deadline always change together.
		synchronized (r) {
			final long restanteMs = r.bloqueadoAte - relogio.getAsLong();
			if (restanteMs <= 0) {
				// bloqueio ja expirou: zera para nao acumular estado
				if (r.bloqueadoAte > 0) {
					// The counter goes back to zero only here, on a read after the block ends.
					// Without a read, falhas stays at 5 or more and the next failure blocks again
					// at once.
					r.falhas = 0;
					r.bloqueadoAte = 0;
				}
				return 0;
			}
			// Rounds up, so any remainder counts as a whole second: 1 ms gives 1 s, 1000 ms gives
			// 1 s, 1001 ms gives 2 s.
			return (restanteMs + 999) / 1000; // arredonda pra cima
		}
	}

	/**
	 * Registra uma falha de autenticacao. Ao atingir o limiar, inicia o
	 * bloqueio. Chamar UMA vez por tentativa falha.
	 */
	public static void registrarFalha(final String origem) {
		final Registro r = TENTATIVAS.computeIfAbsent(origem, k -> new Registro());
		synchronized (r) {
			r.falhas++;
			if (r.falhas >= MAX_TENTATIVAS) {
				// Every failure at or past the limit moves the deadline to now plus five minutes,
				// so failing during a block extends it.
				r.bloqueadoAte = relogio.getAsLong() + BLOQUEIO_MS;
			}
		}
	}

	/**
	 * Login valido: limpa o contador da origem.
	 */
	public static void registrarSucesso(final String origem) {
		TENTATIVAS.remove(origem);
	}

	/** Reinicia o estado de todas as origens. */
	static void limparTudo() {
		TENTATIVAS.clear();
	}
}

package com.galrinia.mobile.api.seguranca;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/* Sessões em memória do mobile. Cada login recebe um token aleatório
 * que o app manda em toda requisição: "Authorization: Bearer <token>".
 * As sessões se perdem ao reiniciar a API. */
@Component
public class SessaoService {

	/* chave: token gerado no login (string aleatória URL-safe). */
	private final Map<String, SessaoAtiva> sessoes = new ConcurrentHashMap<>();
	/**
	 * One instance is shared by all logins. SecureRandom can be used from several threads at once.
	 */
	private final SecureRandom aleatorio = new SecureRandom();

	/* Tempo máximo SEM uso antes de expirar. Lê de sj.sessao.horas;
	 * default 12 horas. */
	private final long validadeMs;

	public SessaoService(@Value("${sj.sessao.horas:12}") long horas) {
		// For example, 12 hours gives 43,200,000 ms. With 0, a session expires on the first later
		// millisecond.
		this.validadeMs = TimeUnit.HOURS.toMillis(horas);
	}

	/* Cria um token único para o usuário que acabou de logar.
	 * 32 bytes aleatórios = 256 bits de entropia.
	 * Estampa o instante de criação (último acesso) para o TTL contar
	 * desde o login. */
	public String abrir(SessaoAtiva sessao) {
		byte[] bytes = new byte[32];
		aleatorio.nextBytes(bytes);
		// 32 bytes give 43 characters without padding (256 / 6 rounded up). The URL-safe alphabet
		// keeps the token free of "+" and "/" inside the header.
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		// The session is stamped before it goes into the map, so validar never sees it without a
		// last-access time.
		sessao.tocar(System.currentTimeMillis());
		sessoes.put(token, sessao);
		return token;
	}

	/* Devolve a sessão do token, se existir e NÃO estiver expirada.
	 * Cada uso renova o "último acesso" (janela desliza enquanto o app
	 * trabalha). Expirou -> remove do mapa e devolve null. */
	public SessaoAtiva validar(String token) {
		// ConcurrentHashMap.get(null) throws, so null and empty are turned away here.
		if (token == null || token.isEmpty()) return null;
		SessaoAtiva s = sessoes.get(token);
		if (s == null) return null;
		long agora = System.currentTimeMillis();
		// The test is strictly greater, so a session idle for exactly validadeMs is still valid.
		if (agora - s.getUltimoAcesso() > validadeMs) {
			sessoes.remove(token);
			return null;
		}
		s.tocar(agora);
		return s;
	}

	/* Encerra explicitamente uma sessão. */
	public void encerrar(String token) {
		// ConcurrentHashMap.remove(null) throws, hence the check.
		if (token != null) sessoes.remove(token);
	}

	/* Remove todas as sessões. */
	public void encerrarTodas() { sessoes.clear(); }

	/* A cada 10 min varre e remove as expiradas, pra o mapa não crescer
	 * com sessões abandonadas. */
	@Scheduled(fixedDelay = 10 * 60 * 1000)
	public void limparExpiradas() {
		long agora = System.currentTimeMillis();
		// Same rule as validar, so the sweep never removes a session that validar would still
		// accept.
		sessoes.entrySet().removeIf(e -> agora - e.getValue().getUltimoAcesso() > validadeMs);
	}
}

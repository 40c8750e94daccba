package com.galrinia.mobile.api.seguranca;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

import lombok.Builder;
import lombok.Getter;

/* Usuario logado na sessao. E o "principal" do Authentication: fica
 * no SecurityContext em toda requisicao autenticada.
 * Guarda quem e o usuario e que funcoes tem. */
@Getter
public class SessaoAtiva {

	private final Long              usuarioId;
	private final String            nome;
	private final Set<String>       grupos;
	/**
	 * getAuthorities returns this same list, so the Authentication built by TokenFilter shares it.
	 */
	private final List<GrantedAuthority> autoridades;

	private final boolean garcom;
	private final boolean delivery;
	private final boolean admin;

	/* Flags por funcao:
	 *  - podeReimprimir
	 *  - podeCancelarDelivery / podeUnirMesa / podeTrocarMesa. */
	private final boolean podeReimprimir;
	private final boolean podeCancelarDelivery;
	private final boolean podeUnirMesa;
	private final boolean podeTrocarMesa;

	/* Ultimo uso da sessao, em millis (System.currentTimeMillis).
	 * volatile porque e lido e escrito por threads diferentes. Usado
	 * pelo SessaoService pra expirar sessao parada por muito tempo. */
	private volatile long ultimoAcesso;

	/**
	 * Every field is final except ultimoAcesso. SessaoService.abrir overwrites ultimoAcesso, so
	 * the value given here only counts for a session never passed to abrir.
	 */
	@Builder
	SessaoAtiva(final Long usuarioId, final String nome,
	                     final Set<String> grupos,
	                     final List<GrantedAuthority> autoridades,
	                     final boolean garcom, final boolean delivery,
	                     final boolean admin,
	                     final boolean podeReimprimir,
	                     final boolean podeCancelarDelivery,
	                     final boolean podeUnirMesa,
	                     final boolean podeTrocarMesa,
	                     final long ultimoAcesso) {
		// grupos and autoridades keep the references passed in. Later changes the caller makes to
		// those collections show up in the session.
		this.usuarioId               = usuarioId;
		this.nome                    = nome;
		this.grupos                  = grupos;
		this.autoridades             = autoridades;
		this.garcom                  = garcom;
		this.delivery                = delivery;
		this.admin                   = admin;
		this.podeReimprimir          = podeReimprimir;
		this.podeCancelarDelivery    = podeCancelarDelivery;
		this.podeUnirMesa            = podeUnirMesa;
		this.podeTrocarMesa          = podeTrocarMesa;
		this.ultimoAcesso            = ultimoAcesso;
	}

	/* Autoridades passadas ao Authentication pelo TokenFilter. */
	public Collection<GrantedAuthority> getAuthorities() { return autoridades; }

	/* Atualizado pelo SessaoService ao abrir e a cada validacao. */
	void tocar(long agora) { this.ultimoAcesso = agora; }
}

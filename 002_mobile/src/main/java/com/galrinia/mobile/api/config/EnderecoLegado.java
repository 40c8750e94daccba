package com.galrinia.mobile.api.config;

import org.apache.catalina.valves.rewrite.RewriteValve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Atende o endereco antigo (<code>/galrinia-mobile/</code>) reescrevendo as
 * requisicoes para os enderecos atuais.
 */
@Configuration
public class EnderecoLegado {

	private static final Logger log = LoggerFactory.getLogger(EnderecoLegado.class);

	/** Prefixo do endereco antigo. */
	public static final String PREFIXO = "/galrinia-mobile";

	/**
	 * Regras do RewriteValve: paginas .xhtml (com ou sem o prefixo antigo)
	 * voltam com 302 para a raiz correspondente, sem a query string; o
	 * service-worker e servido da raiz; o resto do prefixo antigo e
	 * reescrito para o endereco sem ele.
	 */
	static String regras() {
		StringBuilder r = new StringBuilder();

		// 1. Paginas .xhtml e service-worker, com e sem o prefixo antigo.
		for (String p : new String[] { PREFIXO, "" }) {
			// The prefix is escaped for the regex. The empty prefix gives the rules for root
			// paths.
			String q = p.isEmpty() ? "" : p.replace("/", "\\/").replace("-", "\\-");
			// For example, "/galrinia-mobile/a/b.xhtml?x=1" is redirected with 302 to
			// "/galrinia-mobile/", without "x=1". The next request then matches the root rule
			// below.
			r.append("RewriteRule ^").append(q).append("/.*\\.xhtml$ ").append(p)
					.append("/ [R=302,L,QSD]\n");
			r.append("RewriteRule ^").append(q)
					.append("/resources/service-worker\\.js$ /service-worker.js [L]\n");
		}

		// 2. Qualquer outro endereco com o prefixo antigo vai para o mesmo caminho sem ele.
		r.append("RewriteRule ^/galrinia\\-mobile/?$ / [L]\n");
		r.append("RewriteRule ^/galrinia\\-mobile(/.*)$ $1 [L]\n");

		return r.toString();
	}

	/**
	 * Coloca a valvula de reescrita no contexto do Tomcat. Se as regras forem
	 * invalidas, a valvula e retirada e o sistema sobe sem ela.
	 */
	@Bean
	public WebServerFactoryCustomizer<TomcatServletWebServerFactory> reescritaLegado() {
		return fabrica -> fabrica.addContextCustomizers(contexto -> {
			RewriteValve valvula = new RewriteValve();
			// The valve is added before it is configured, so it can be taken back out when the
			// rules fail to parse.
			contexto.getPipeline().addValve(valvula);
			try {
				valvula.setConfiguration(regras());
			} catch (Exception e) {
				contexto.getPipeline().removeValve(valvula);
				log.error("Enderecos antigos (/galrinia-mobile) desligados: regras invalidas", e);
			}
		});
	}
}

/*
 * Wires the data layer. A regex-restricted component scan picks up classes ending in "Repository"
 * in the repository package or its comanda subpackage, plus five named service classes. A single
 * ConexaoDinamica serves as the primary DataSource, and a startup runner tries to open its pool. A
 * failed connection only logs a warning; startup continues either way.
 */
package com.galrinia.mobile.api.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Primary;

/**
 * O dominio do sistema: repositorios, servicos escolhidos e o DataSource.
 */
@Configuration
@ComponentScan(
		basePackages = { "com.galrinia.mobile.repositorio", "com.galrinia.mobile.servico" },
		useDefaultFilters = false,
		includeFilters = @ComponentScan.Filter(
				type = FilterType.REGEX,
				pattern = { "com\\.galrinia\\.mobile\\.repositorio(\\.comanda)?\\.[A-Za-z]+Repository",
						"com\\.galrinia\\.mobile\\.servico\\.("
						+ "ContadorPedidoService|FilaImpressaoService|GerenciadorImpressao|"
						+ "MesaServico|VendaServico)" }
		)
)
public class DominioConfig {

	private static final Logger log = LoggerFactory.getLogger(DominioConfig.class);

	// Marked primary, so any injection point asking for a DataSource receives this one. Creating
	// it does not connect; the pool opens on conectar() or on the first getConnection().
	@Bean
	@Primary
	public ConexaoDinamica dataSource() {
		return new ConexaoDinamica();
	}

	/**
	 * Tenta conectar no banco ao subir; sem banco, o sistema sobe mesmo assim.
	 */
	@Bean
	public ApplicationRunner conectarNoBoot(ConexaoDinamica conexao) {
		// Runs once the context has started. A false result only logs the last error, and later
		// getConnection() calls retry the connection.
		return args -> {
			if (!conexao.conectar()) {
				log.warn("Subiu SEM banco: {}. O app vai abrir a tela de conexao.", conexao.getUltimoErro());
			}
		};
	}

}

package com.galrinia.mobile.util.jpa;

import com.galrinia.mobile.modelo.ParametroSistema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conexao direta ao PostgreSQL, sem o JPA/Hibernate subindo.
 *
 * <p>Esta classe usa o driver JDBC cru para testar uma conexao antes de
 * haver qualquer contexto de persistencia.
 */
public class ConexaoBanco {

	private static final Logger log = LoggerFactory.getLogger(ConexaoBanco.class);

	/**
	 * Tempo maximo, em segundos, esperando o servidor atender.
	 */
	private static final int TIMEOUT_SEGUNDOS = 5;

	/** SQL state do PostgreSQL para "database does not exist". */
	private static final String BANCO_INEXISTENTE = "3D000";

	/**
	 * Resultado do teste. A mensagem ja vem pronta pra mostrar na tela.
	 */
	public static class Resultado {

		private final boolean ok;
		private final String mensagem;
		private final boolean bancoInexistente;

		public static Resultado sucesso() {
			return new Resultado(true, "Conexao estabelecida com sucesso.", false);
		}

		public boolean isOk() {
			return ok;
		}

		public String getMensagem() {
			return mensagem;
		}

		public boolean isBancoInexistente() {
			return bancoInexistente;
		}

		public Resultado(final boolean ok, final String mensagem,
			final boolean bancoInexistente) {
			this.ok = ok;
			this.mensagem = mensagem;
			this.bancoInexistente = bancoInexistente;
		}
	}

	/**
	 * Monta a URL JDBC a partir dos campos do formulario.
	 */
	public static String montarUrl(String host, String porta, String banco) {
		return "jdbc:postgresql://" + host + ":" + porta + "/" + banco;
	}

	/**
	 * Testa a conexao. Nunca lanca: erro de rede, de login e de banco viram
	 * um {@link Resultado} que diz em portugues o que aconteceu.
	 */
	public static Resultado testar(String host, String porta, String banco,
		String usuario, String senha) {

		String url = montarUrl(host, porta, banco);

		try {
			// Registers the driver explicitly. A missing jar ends in the ClassNotFoundException
			// branch below.
			Class.forName("org.postgresql.Driver");
			// The login timeout is static on DriverManager. It applies to every later
			// getConnection in the JVM, not just this test.
			DriverManager.setLoginTimeout(TIMEOUT_SEGUNDOS);

			// The connection is closed right after the check. This only proves that the server
			// accepts the credentials.
			try (Connection conexao = DriverManager.getConnection(url, usuario, senha)) {

				if (conexao != null && !conexao.isClosed()) {
					log.info("Conexao OK em {}", url);
					return Resultado.sucesso();
				}

				return new Resultado(false, "Nao foi possivel abrir a conexao.", false);
			}

		} catch (ClassNotFoundException e) {
			log.error("Driver do PostgreSQL nao encontrado", e);
			return new Resultado(false, "Driver do PostgreSQL nao encontrado na aplicacao.", false);

		} catch (SQLException e) {
			return traduzir(e, url, banco);

		} catch (Exception e) {
			log.error("Erro inesperado testando {}", url, e);
			return new Resultado(false, "Erro inesperado: " + e.getMessage(), false);
		}
	}

	/**
	 * Acha o banco que responde, tentando os nomes em ordem.
	 *
	 * <p>Ordem dos candidatos:
	 * <ol>
	 *   <li>o configurado nos parametros, se preenchido;</li>
	 *   <li>{@code galrinia} e {@code pratico}.</li>
	 * </ol>
	 *
	 * <p>Duplicados entre as etapas sao ignorados.
	 *
	 * @return o nome do banco que respondeu, ou {@code null} se nenhum serve
	 */
	public static String resolverBanco(ParametroSistema parametros) {
		String host = parametros.getBancoHost();
		String porta = parametros.getBancoPorta();
		String usuario = parametros.getBancoUsuario();
		String senha = parametros.getBancoSenha();

		for (String candidato : candidatos(parametros.getBancoDados())) {

			Resultado resultado = testar(host, porta, candidato, usuario, senha);

			if (resultado.isOk()) {
				log.info("Banco resolvido: {}", candidato);
				return candidato;
			}

			// Only a missing database moves on to the next name. Any other failure stops the
			// search at once.
			if (!resultado.isBancoInexistente()) {
				// nao foi problema de NOME: host inalcancavel, senha errada,
				// servidor fora. Outro banco nao vai resolver nada.
				log.error("Conexao invalida em {}: {}", host, resultado.getMensagem());
				return null;
			}

			log.warn("Banco \"{}\" nao existe, tentando o proximo", candidato);
		}

		log.error("Nenhum banco candidato respondeu. Setup manual necessario.");
		return null;
	}

	/**
	 * Ordem de tentativa dos nomes de banco.
	 */
	private static List<String> candidatos(String configurado) {
		List<String> nomes = new ArrayList<>();
		// The configured name is trimmed. A configured "pratico" gives [pratico, galrinia], and
		// null gives [galrinia, pratico].
		if (configurado != null && !configurado.trim().isEmpty()) {
			nomes.add(configurado.trim());
		}
		// contains is case-sensitive, so a configured "GalriNia" still leads to trying "galrinia".
		if (!nomes.contains(ParametroSistema.BANCO_PADRAO)) {
			nomes.add(ParametroSistema.BANCO_PADRAO);
		}
		if (!nomes.contains(ParametroSistema.BANCO_ALTERNATIVO)) {
			nomes.add(ParametroSistema.BANCO_ALTERNATIVO);
		}
		return nomes;
	}

	private static Resultado traduzir(SQLException e, String url, String banco) {
		String estado = e.getSQLState();
		log.warn("Falha conectando em {} (SQLState={}): {}", url, estado, e.getMessage());

		// This is the only branch that sets bancoInexistente to true, and resolverBanco relies on
		// it to try the next name.
		if (BANCO_INEXISTENTE.equals(estado)) {
			return new Resultado(false, "O banco \"" + banco + "\" nao existe neste servidor.", true);
		}
		// 28P01 = senha invalida, 28000 = autorizacao invalida
		if ("28P01".equals(estado) || "28000".equals(estado)) {
			return new Resultado(false, "Usuario ou senha invalidos.", false);
		}
		// 08xxx = falha de conexao
		if (estado != null && estado.startsWith("08")) {
			return new Resultado(false,
				"Servidor nao respondeu. Confira endereco, porta e se o PostgreSQL esta ligado.", false);
		}
		// Any other state shows the driver's own message.
		return new Resultado(false, "Erro ao conectar: " + e.getMessage(), false);
	}
}

package com.galrinia.mobile.api.config;

import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.util.jpa.ConexaoBanco;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * O {@link javax.sql.DataSource} do sistema.
 *
 * Abre o pool de conexoes sob demanda, a partir dos parametros gravados. Sem
 * banco, a falha fica registrada em {@link #getUltimoErro()} e cada pedido de
 * conexao tenta conectar de novo.
 *
 * Depois de conectado, o pool fica aberto ate {@link #reconectar()} ou o
 * encerramento do contexto.
 */
public class ConexaoDinamica extends AbstractDataSource implements DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(ConexaoDinamica.class);

	private volatile HikariDataSource pool;
	private volatile String bancoConectado;
	private volatile String ultimoErro;

	/**
	 * Conexao pedida sem que haja banco conectado.
	 */
	public static class BancoNaoConfiguradoException extends SQLException {
		private static final long serialVersionUID = 1L;

		public BancoNaoConfiguradoException(String mensagem) {
			super(mensagem);
		}
	}

	public boolean isConectado() {
		return pool != null;
	}

	public String getBancoConectado() {
		return bancoConectado;
	}

	public String getUltimoErro() {
		return ultimoErro;
	}

	/**
	 * Le os parametros, resolve o banco e abre o pool. Nao faz nada se o pool
	 * ja estiver aberto.
	 */
	public synchronized boolean conectar() {
		// This check runs under the lock, so concurrent getConnection calls open only one pool.
		if (pool != null) {
			return true;
		}

		ParametroSistema parametros = new ParametroSistema();
		parametros.ler();

		String banco = ConexaoBanco.resolverBanco(parametros);
		if (banco == null) {
			ultimoErro = "Nao foi possivel conectar em nenhum banco. "
					+ "Configure a conexao.";
			log.error(ultimoErro);
			return false;
		}

		HikariConfig config = new HikariConfig();
		config.setPoolName("galrinia");
		config.setJdbcUrl(ConexaoBanco.montarUrl(
				parametros.getBancoHost(), parametros.getBancoPorta(), banco));
		config.setUsername(parametros.getBancoUsuario());
		config.setPassword(parametros.getBancoSenha());
		// Up to 30 connections and 5 kept idle. Waiting for a connection times out after 10 s, and
		// idle connections are dropped after 5 min.
		config.setMaximumPoolSize(30);
		config.setMinimumIdle(5);
		config.setConnectionTimeout(10_000);
		config.setIdleTimeout(300_000);

		try {
			// If the pool cannot be built, pool stays null, so the next getConnection tries to
			// connect again.
			pool = new HikariDataSource(config);
			bancoConectado = banco;
			ultimoErro = null;
			log.info("Pool de conexoes aberto em {}", config.getJdbcUrl());

			// Grava o banco resolvido quando ele difere do configurado.
			if (!banco.equals(parametros.getBancoDados())) {
				parametros.setBancoDados(banco);
				try {
					parametros.salvar();
				} catch (RuntimeException e) {
					// The pool is open either way; only the name is missing from the file.
					log.error("Falha ao gravar o banco {} no mobile.properties, seguindo conectado", banco, e);
				}
			}
			return true;
		} catch (Exception e) {
			ultimoErro = "Falha ao abrir o pool de conexoes: " + e.getMessage();
			log.error(ultimoErro, e);
			return false;
		}
	}

	/**
	 * Fecha o pool atual e tenta de novo com o que esta gravado.
	 */
	public synchronized boolean reconectar() {
		fechar();
		return conectar();
	}

	@Override
	public Connection getConnection() throws SQLException {
		// The volatile field is read once without the lock. The locked path is taken only when no
		// pool exists.
		HikariDataSource atual = pool;
		if (atual == null) {
			if (!conectar()) {
				throw new BancoNaoConfiguradoException(
						ultimoErro != null ? ultimoErro : "Banco de dados nao configurado.");
			}
			atual = pool;
		}
		return atual.getConnection();
	}

	@Override
	public Connection getConnection(String usuario, String senha) throws SQLException {
		// Ignora usuario e senha: o pool usa os da configuracao.
		return getConnection();
	}

	private synchronized void fechar() {
		if (pool != null) {
			try {
				pool.close();
			} catch (Exception e) {
				log.warn("Erro fechando pool anterior", e);
			}
			// Clearing these lets isConectado report false and makes the next getConnection
			// reconnect.
			pool = null;
			bancoConectado = null;
		}
	}

	@Override
	public void destroy() {
		fechar();
	}

}

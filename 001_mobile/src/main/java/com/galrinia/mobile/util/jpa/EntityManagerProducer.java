/*
 * Builds one JPA EntityManagerFactory for the MobilePU persistence unit when this
 * application-scoped bean is constructed, pointing it at a local PostgreSQL database whose name is
 * the first token of a config file, or the default when the file is absent, empty or unreadable.
 * Each request then gets its own EntityManager from create, which CDI closes through close when
 * the request ends, and fechar closes the factory on shutdown.
 */
package com.galrinia.mobile.util.jpa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Scanner;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

@ApplicationScoped
public class EntityManagerProducer {

	private EntityManagerFactory factory;

	public EntityManagerProducer() {
		String dbName = "galrinia";
		Path path = Paths.get("C:/opt/comanda.txt");
		
		System.out.println(">>> EntityManagerProducer: Inicializando...");
		System.out.println(">>> Checking config file: " + path.toAbsolutePath());

		if (Files.exists(path)) {
			System.out.println(">>> Config file found!");
			try (Scanner scanner = new Scanner(path.toFile())) {
				if (scanner.hasNext()) {
					// scanner.next returns only the first whitespace-delimited token, so a file
					// holding "loja1 extra" yields the database name loja1.
					dbName = scanner.next().trim();
					System.out.println(">>> Read DB name from file: " + dbName);
				} else {
					System.out.println(">>> Config file is empty.");
				}
			} catch (Exception e) {
				// On a read error the default name "galrinia" stays in use.
				System.out.println(">>> Error reading config file:");
				e.printStackTrace();
			}
		} else {
			System.out.println(">>> Config file NOT found at: " + path);
		}

		System.out.println(">>> FINAL DB Name: " + dbName);
		String jdbcUrl = "jdbc:postgresql://localhost:5432/" + dbName;
		System.out.println(">>> Connection URL: " + jdbcUrl);

		Properties props = new Properties();
		props.setProperty("javax.persistence.jdbc.url", jdbcUrl);
		// The same URL is given under both the standard JPA key and the Hibernate key, and these
		// runtime properties take precedence over the URL configured in the persistence unit.
		props.setProperty("hibernate.connection.url", jdbcUrl);

		factory = Persistence.createEntityManagerFactory("MobilePU", props);
	}

	@Produces
	@RequestScoped
	public EntityManager create() {
		return this.factory.createEntityManager();
	}

	public void close(@Disposes EntityManager manager) {
		manager.close();
	}

	/** Closes the factory and its connection pool when the application stops. */
	@PreDestroy
	public void fechar() {
		factory.close();
	}

}

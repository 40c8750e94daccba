/*
 * Reads Cidade records through an injected EntityManager, offering a direct lookup by id and a
 * case-insensitive substring search on the name.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Cidade;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Cidades implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(Cidades.class);
	@Inject
	private EntityManager manager;

	public Cidade peloId(Long id) {
		log.info("Buscando cidade com id[" + id + "]");
		return this.manager.find(Cidade.class, id);
	}

	public List<Cidade> porNome(String nome) {
		List<Cidade> cidades = new ArrayList<>();
		try {
			// The lowercased input is wrapped in wildcards, so "rio" matches any name containing
			// it in any case. Results come in reverse alphabetical order. nome must be non-null.
			cidades = this.manager
					.createQuery("from Cidade where  lower(nome) like :nomeFiltro order by nome desc", Cidade.class)
					.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%").getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
		}
		return cidades;

	}
}

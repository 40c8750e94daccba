/*
 * Looks up Cliente entities through an injected JPA EntityManager: by id, by partial name or
 * document, by exact document, or by a filter object. porNome and porCpfCnpj run JPQL that
 * lower-cases the column and wraps the lower-cased input in wildcards, giving a case-insensitive
 * contains match. filtrados unwraps the Hibernate Session and adds a Criteria restriction only for
 * each filter field that is set. peloCpfCnpj returns at most one client, or null.
 */
package com.galrinia.mobile.repositorio.forcavenda;

import com.galrinia.mobile.modelo.Cliente;
import com.galrinia.mobile.repositorio.filtro.ClienteFiltro;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class Clientes implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(Clientes.class);

	@Inject
	private EntityManager manager;

	/**
	 * find returns null when no row has this id.
	 */
	public Cliente peloId(Long id) {
		log.info("Buscando Cliente com id[" + id + "]");
		return manager.find(Cliente.class, id);
	}

	/**
	 * A null nome throws NullPointerException at toLowerCase, before any query runs.
	 */
	public List<Cliente> porNome(String nome) {
		List<Cliente> clientes = new ArrayList<>();
		try {
			// Example: nome "Bar" becomes the parameter "%bar%", which matches "Snack BAR
			// Central"; results come sorted by name, descending.
			clientes = manager
					.createQuery("from Cliente where  lower(nomeFantasia) like :nomeFiltro order by nomeFantasia desc",
							Cliente.class)
					.setParameter("nomeFiltro", "%" + nome.toLowerCase() + "%").getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
		}

		return clientes;
	}

	/**
	 * Blank or null criteria are skipped, so an empty filter returns every client, sorted by name
	 * ascending.
	 */
	public List<Cliente> filtrados(ClienteFiltro filtro) {
		Session session = manager.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Cliente.class);

		if (StringUtils.isNotBlank(filtro.getCpfCnpj())) {
			// ilike with MatchMode.ANYWHERE is a case-insensitive contains match, so "123" matches
			// any document holding those digits.
			criteria.add(Restrictions.ilike("cpfCnpj", filtro.getCpfCnpj(), MatchMode.ANYWHERE));
		}

		if (StringUtils.isNotBlank(filtro.getNomeFantasia())) {
			criteria.add(Restrictions.ilike("nomeFantasia", filtro.getNomeFantasia(), MatchMode.ANYWHERE));
		}

		if (filtro.getVendedor() != null) {
			// Compares the client's usuario association with the given vendedor entity.
			criteria.add(Restrictions.eq("usuario", filtro.getVendedor()));
		}

		List<Cliente> registros = criteria.addOrder(Order.asc("nomeFantasia")).list();

		return registros;
	}

	public List<Cliente> porCpfCnpj(String cpfCnpj) {
		List<Cliente> clientes = new ArrayList<>();
		try {
			clientes = manager
					.createQuery("from Cliente where  lower(cpfCnpj) like :cpfCnpjFiltro order by nomeFantasia desc",
							Cliente.class)
					.setParameter("cpfCnpjFiltro", "%" + cpfCnpj.toLowerCase() + "%").getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorMessage("Não foi encontrado nenhum registro com os dados informado");
		}

		return clientes;
	}

	/**
	 * Exact match against the lower-cased input; setMaxResults(1) keeps getSingleResult from
	 * failing when several rows match, and null is returned when none match.
	 */
	public Cliente peloCpfCnpj(String cpfCnpj) {
		Cliente cliente = null;
		try {
			cliente = manager.createQuery("from Cliente where cpfCnpj=:cpfCnpjFiltro", Cliente.class)
					.setMaxResults(1).setParameter("cpfCnpjFiltro", cpfCnpj.toLowerCase()).getSingleResult();
		} catch (NoResultException e) {
			System.out.println("Não foi encontrado nenhum registro com os dados informado");
		}

		return cliente;
	}
}

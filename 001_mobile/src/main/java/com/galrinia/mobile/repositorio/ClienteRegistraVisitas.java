/*
 * Stores customer visit records and counts how many a given user has registered since the start of
 * the current day.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.ClienteRegistroVisita;
import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;
import java.util.Date;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClienteRegistraVisitas implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ClienteRegistraVisitas.class);
	@Inject
	private EntityManager manager;

	public ClienteRegistroVisita peloId(Long id) {
		log.info("Buscando Mesa com id[" + id + "]");
		return this.manager.find(ClienteRegistroVisita.class, id);
	}

	@Transactional
	public void salvar(ClienteRegistroVisita objeto) {
		// merge copies the state into a managed instance that is discarded here, so the caller's
		// object does not become managed.
		this.manager.merge(objeto);
		log.info("ClienteRegistraVisita  salvo com sucesso...");

	}

	public Long quantidadeClientesVisitadosDoDia(Usuario usuario) {
			Long total = 0L;
			// Builds the start of today in the JVM's default time zone. The hour, minute and
			// second are zeroed, but the milliseconds of the current time are kept, so the cutoff
			// can sit a fraction of a second after midnight.
			Date dataFiltro = new Date();
			dataFiltro.setHours(0);
			dataFiltro.setMinutes(0);
			dataFiltro.setSeconds(0);

			// The JPQL count comes back as a Long and is cast directly.
			total = (Long) this.manager
					.createQuery("SELECT count(c) from ClienteRegistroVisita c where c.data>=:dataFiltro AND c.usuario=:usuarioFiltro")
					.setParameter("dataFiltro", dataFiltro)
					.setParameter("usuarioFiltro",usuario)
					.getSingleResult();

		
			return total;
	
	}
}

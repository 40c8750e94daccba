/*
 * Looks up Comanda records through an injected EntityManager, as a @Named request-scoped bean.
 * Text filters are case-insensitive substring matches wrapped in '%' on both sides. Two notions of
 * occupancy are used: the ativa flag on Comanda, and whether an in-progress non-delivery Venda
 * points at the Comanda. The 'livre' queries use the second notion and the 'ocupada' queries the
 * first, so their results need not be complementary.
 */
package com.galrinia.mobile.repositorio.comanda;

import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@RequestScoped
public class ComandaRepository implements Serializable{
	
	private static final Logger log = LoggerFactory.getLogger(ComandaRepository.class);
	
	private static final long serialVersionUID = 1L;
	
	@Inject
	private EntityManager manager;
	
	public Comanda peloId(Long id) {
		log.debug("Buscando Mesa com id[{}]", id);
		return manager.find(Comanda.class, id);
	}
	
	/**
	 * numero must be non-null; when nothing matches, an error dialog is queued through
	 * FacesUtils.addErrorDialog and null is returned.
	 */
	public Comanda mesaPorNumero(String numero) {
		try {
			return manager.createQuery("from Comanda where lower(numero) like :numeroFiltro", Comanda.class)
					.setParameter("numeroFiltro", "%"+numero.toLowerCase()+"%")
					.getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma comanda com os dados informado");
			return null;
		}
	}
	
	/**
	 * Filters on descricao, not on numero, and sorts by numero.
	 */
	public List<Comanda> mesasPorNumero(String descricao) {
		return manager.createQuery("from Comanda where upper(descricao) like :descricao order by numero", Comanda.class)
				.setParameter("descricao", "%" + descricao.toUpperCase() + "%")
				.getResultList();
	}
	
	public List<Comanda> mesasPorNumeroLivre(String descricao) {
		
		// A Comanda counts as free when no Venda in ANDAMENTO that is not a delivery references
		// it; a delivery Venda, or one in another estado, does not make it busy.
		return manager.createQuery(
                		"select c from Comanda c where upper(c.descricao) like :descricao " +
                		"and not exists (select v.id from Venda v where v.comanda = c " +
                		"     and v.estado = 'ANDAMENTO' " +
                		"     and (v.modoDeliver is null or v.modoDeliver = false)) " +
                		"order by c.numero",
                		Comanda.class)
					.setParameter("descricao", "%" + descricao.toUpperCase() + "%")
					.getResultList();
	}
	
	public List<Comanda> mesasPorNumeroOcupada(String descricao) {
		return manager.createQuery("from Comanda where upper(descricao) like :descricao "
				+ "AND ativa=true order by numero", Comanda.class)
				.setParameter("descricao", "%" + descricao.toUpperCase() + "%")
				.getResultList();
	}
	
	public List<Comanda> mesasLivres() {
		
		// Applies the same free rule as mesasPorNumeroLivre to every Comanda whose numero is above
		// zero, so zero and negative numbers never appear.
		return manager.createQuery(
					// Filtra Comandas com número positivo (c.numero > 0)
		            "select c from Comanda c where c.numero > 0 " +
		            // Garante que a Comanda (c) NÃO tem Venda de consumo ativo...
		            "and not exists (select v.id from Venda v where v.comanda = c " +
		            "     and v.estado = 'ANDAMENTO' " + 
		            "     and (v.modoDeliver is null or v.modoDeliver = false)) " +
		            "order by c.numero", 
		            Comanda.class)
				.getResultList();
	}
	
	/**
	 * Relies only on the ativa flag, so the result need not agree with the Venda-based free lists.
	 */
	public List<Comanda> mesasOcupadas(){
		return manager.createQuery("from Comanda where ativa=true order by numero", Comanda.class)
				.getResultList();
	}

}

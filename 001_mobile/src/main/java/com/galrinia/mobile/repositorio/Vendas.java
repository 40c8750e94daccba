/*
 * Reads and updates sales (Venda) through an injected JPA EntityManager, mostly with JPQL filters
 * on the sale's state, type, table, user and external-order flags. The list queries return empty
 * lists when nothing matches. Several single-result lookups return null instead and open an error
 * dialog through FacesUtils, so they assume a JSF request is active. Writes go through merge, a
 * native UPDATE of the totals, and the stored procedure comanda_unir_mesa. None of the methods
 * keep state between calls except the shared EntityManager.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.Mesa;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.ParameterMode;
import javax.persistence.StoredProcedureQuery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Vendas implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(Vendas.class);
	
	@Inject
	private EntityManager manager;
	
	public Venda peloId(Long id) {
		log.info("Buscando Venda com id["+id+"]");
		// EntityManager.find returns null when no row has this id.
		return manager.find(Venda.class, id);
	}
	
	/**
	 * Uses an inner join on itens, so a sale with no items is not found either. When nothing
	 * matches, the caller gets a blank new Venda rather than null.
	 */
	public Venda buscarVendaComItens(Long codigo) {
		Venda v = new Venda();
		try {
			v = (Venda) manager.createQuery("select v from Venda v JOIN v.itens i where v.id =:codigoFiltro")
					.setParameter("codigoFiltro", codigo)
					.getSingleResult();
		} catch (NoResultException e) {
		}
		return v;
	}
	
	@Transactional
	public int salvarTotal(Venda venda) {
		
		// Sums each item's total starting from zero, so a sale with no items stores 0. For
		// example, items of 10.50 and 4.25 give 14.75.
		BigDecimal total = venda.getItens().stream()
										  .map(VendaProduto::getTotalItem)
										  .reduce(BigDecimal.ZERO, BigDecimal::add);
		
		// Writes the same sum into both total columns and returns the number of rows updated,
		// which is 0 when the id does not exist. The BigDecimal's string form is placed directly
		// into the SQL, for example VALOR_TOTAL=14.75.
		return manager.createNativeQuery("UPDATE VENDA SET VALOR_TOTAL="+total+", VALOR_TOTAL_PROCESSADO="+total+" WHERE id="+venda.getId())
				      .executeUpdate();
	}
	
	public  Venda vendaPorMesa(String numeroMesa) {
		Venda venda = null;
		try {
			// This is a contains match, so "1" also matches tables "10" and "21". When more than
			// one sale matches, getSingleResult throws NonUniqueResultException, which this method
			// does not catch. When none matches, it shows a dialog and returns null.
			venda = manager.createQuery("from Venda where "+
										" lower(numeroMesa) ilike :numeroMesa", Venda.class)
										.setParameter("numeroMesa", "%" + numeroMesa.toLowerCase() + "%")
										.getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma venda com os dados informado");
		} 
		return venda;
	}
	
	public List<Venda> vendaPorMesaOcupada(String filtro) {
		List<Venda> vendas = new ArrayList<>();
		try {
			// Returns in-progress sales on active tables whose table number contains the filter,
			// case-insensitively, ordered by table number.
			vendas = manager.createQuery("from Venda where "+
										 " lower(numeroMesa) like :numeroMesa and mesa.ativa=true AND estado='ANDAMENTO' order BY mesa.numero", Venda.class)
							.setParameter("numeroMesa", "%" + filtro.toLowerCase() + "%")
							.getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma venda com os dados informado");
		} 
		return vendas;
	}
	
	public List<Venda> vendasDelivery() {
		List<Venda> vendas = new ArrayList<>();
		try {
			// Returns delivery-mode sales still in progress, oldest id first.
			vendas = manager.createQuery("from Venda where  modoDeliver=true AND estado='ANDAMENTO' order BY id ", Venda.class).getResultList();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma venda com os dados informado");
		} 
		return vendas;
	}
	
	public Venda vendaPorMesaOcupada(Mesa mesaSelecionada) {
		Venda venda = null;
		try {
			// Unlike the String overload, this one does not filter on estado; it matches any sale
			// whose table is this one and is active.
			venda = manager.createQuery("from Venda where mesa=:mesa and mesa.ativa=true", Venda.class)
										.setParameter("mesa", mesaSelecionada).getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma venda com os dados informado");
		} 
		return venda;
	}
	
	public Venda pedidosPendentes(Usuario usuario) {
		Venda venda = null;
		try {
			// Returns the user's one external order that is neither finalized nor confirmed.
			venda = manager.createQuery("from Venda where vendaExternaFinalizada=false and usuario=:usuarioFiltro  "+
										" AND vendaExternaConfirmada=false ", Venda.class)
										.setParameter("usuarioFiltro", usuario).getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhuma venda com os dados informado");
		} 
		return venda;
	}
	
	public List<Venda> listaDePedidosPendentes(Usuario usuario) {
		// Returns up to 50 of the same orders as pedidosPendentes, newest first.
		return manager.createQuery("from Venda where vendaExternaFinalizada=false AND usuario=:usuarioFiltro "+ 
									" AND vendaExternaConfirmada=false order by id desc ", Venda.class)
									.setMaxResults(50)
									.setParameter("usuarioFiltro", usuario)
									.getResultList();
	}
	
	public List<Venda> listaDeVendasPendeteConfirmacao() {
		// Returns closed sales from every user that were not delivered immediately and whose items
		// are not yet checked, oldest first, up to 50.
		return manager.createQuery("from Venda where estado='FECHADA' AND entregaImediata=false AND  verificadoItensEntrega=false order by id asc ", Venda.class)
						                                  .setMaxResults(50)
						                                  .getResultList();
	}
	
	public List<Venda> listaDeConfirmacaoPendentes(Usuario usuario) {
		// Uses the same filter as listaDeVendasPendeteConfirmacao, but only for one user and
		// newest first.
		return manager.createQuery("from Venda where estado='FECHADA' AND usuario=:usuarioFiltro AND verificadoItensEntrega=false AND entregaImediata=FALSE order by id DESC ", Venda.class)
				.setMaxResults(50)
				.setParameter("usuarioFiltro", usuario)
				.getResultList();
	}
	
	public List<Venda> listaDePedidosFinalizados(Usuario usuario) {
		return manager.createQuery("from Venda where vendaExternaFinalizada=true AND usuario=:usuarioFiltro   "+
									"AND vendaExternaConfirmada=false  order by id DESC ", Venda.class)
									.setMaxResults(50).setParameter("usuarioFiltro", usuario).getResultList();
	}
	
	public List<Venda> listaDePedidosRealizados(Usuario usuario) {
		return manager.createQuery("from Venda where  usuario=:usuarioFiltro order by id DESC ", Venda.class)
				                                   .setMaxResults(50)
				                                   .setParameter("usuarioFiltro", usuario)
				                                   .getResultList();
	}
	
	public List<Venda> vendasPorMesa(String numeroMesa) {
		// The order is by the numeroMesa string, so "10" sorts before "2". At most 10 rows are
		// returned.
		return manager.createQuery("from Venda where upper(numeroMesa) like :numeroMesa order by numeroMesa ", Venda.class)
				              .setMaxResults(10)
						.setParameter("numeroMesa", "%" + numeroMesa.toUpperCase() + "%")
						.getResultList();
	}	
	
	public List<Venda> mesasAbertas() {
		// Returns in-progress COMANDA and PDV sales for every table.
		return manager.createQuery("from Venda where (tipo='COMANDA' OR tipo='PDV') AND estado='ANDAMENTO' order by mesa.numero ", Venda.class).getResultList();
	}
	
	public List<Venda> mesasAbertasPorNumero(Mesa mesa) {
		return manager.createQuery("from Venda where (tipo='COMANDA' OR tipo='PDV') AND estado='ANDAMENTO' AND mesa=:mesaFiltro  order by mesa.numero ", Venda.class)
				      .setParameter("mesaFiltro", mesa)
				      .getResultList();
	}	
	
	public Long quantidadeVendasFinalizada(Usuario usuario) {
		Long  total = 0L;
		// Counts in-progress COMANDA sales that are external and finalized for the user. A JPQL
		// count returns a Long, which replaces the initial 0L.
		total = (Long) manager.createQuery("SELECT count(v) from Venda v where v.tipo='COMANDA' AND v.estado='ANDAMENTO' AND v.vendaExterna=true AND v.vendaExternaFinalizada=true AND v.usuario=:usuarioFiltro")
				  .setParameter("usuarioFiltro", usuario)
				      .getSingleResult();  
		return total;
	}
	
	public Long quantidadeVendasPendentes(Usuario usuario) {
		Long  total = 0L;
		total = (Long) manager.createQuery("SELECT count(v) from Venda v where  v.estado='ANDAMENTO' AND v.vendaExterna=true AND v.vendaExternaFinalizada=false AND v.usuario=:usuarioFiltro")
				  .setParameter("usuarioFiltro", usuario)
				      .getSingleResult();  
		return total;
	}
	
	public Long quantidadeVendasNaoConfirmadas() {
		Long  total = 0L;
		// Counts all rows matching the filter of listaDeVendasPendeteConfirmacao, so the count can
		// be higher than the 50 that list returns.
		total = (Long) manager.createQuery("SELECT count(v) from Venda v where  v.estado='FECHADA' AND v.entregaImediata=false AND v.verificadoItensEntrega=false")
				      .getSingleResult();  
		return total;
	}
	
	@Transactional
	public  void salvar(Venda objeto) {
		// merge copies the state onto a managed instance. The argument itself stays detached, so
		// later changes to it are not tracked unless salvar is called again.
		this.manager.merge(objeto);
		log.info("Venda "+objeto.toString()+" salvo com sucesso...");
	}
	
	@Transactional
	public  void unirMesas(Venda venda, Venda vendaUnir) {
		// Passes the two sale ids to the procedure in this order: ID_VENDA from venda, then
		// ID_VENDA_UNIR from vendaUnir.
		StoredProcedureQuery query = manager.createStoredProcedureQuery("comanda_unir_mesa")
		 	    .registerStoredProcedureParameter("ID_VENDA", Long.class, ParameterMode.IN)
		 	    .registerStoredProcedureParameter("ID_VENDA_UNIR", Long.class, ParameterMode.IN)
		 	    .setParameter("ID_VENDA", venda.getId())
		 	    .setParameter("ID_VENDA_UNIR", vendaUnir.getId());
		query.execute();
	}
}

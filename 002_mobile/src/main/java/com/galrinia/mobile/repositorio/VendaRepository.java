/*
 * Queries and updates Venda records over an injected EntityManager. Most methods are read-only
 * JPQL finders that filter on estado values such as 'ANDAMENTO' and 'FECHADA', on the linked
 * Comanda, on numeroMesa text or on the owning Usuario; where setMaxResults is used, lists are
 * capped at 50 or 10 rows. Single-row finders turn NoResultException into null or an empty Venda.
 * The writes are the @Transactional methods: merge to save, a native UPDATE for totals, a stored
 * procedure to join tables, and remove.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.ParameterMode;
import javax.persistence.StoredProcedureQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendaRepository implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(VendaRepository.class);
	
	private static final long serialVersionUID = 1L;

	@Inject
	private EntityManager manager;

	public Venda peloId(Long id) {
		return manager.find(Venda.class, id);
	}

	/**
	 * Busca uma Venda com seus itens carregados antecipadamente (JOIN FETCH).
	 * Retorna uma Venda nova quando nenhuma for encontrada.
	 */
	public Venda buscarVendaComItens(Long codigo) {
		try {
			// LEFT JOIN FETCH loads the itens collection in the same query, so it can be read
			// without another query; the left join still returns a Venda that has no items.
			return manager.createQuery("select v from Venda v LEFT JOIN FETCH v.itens i where v.id = :codigoFiltro", Venda.class)
					.setParameter("codigoFiltro", codigo)
					.getSingleResult();
		} catch (NoResultException e) {
			log.warn("Venda com itens não encontrada para o código: {}", codigo);
			// The placeholder is not persisted here, so callers get a non-null object even for an
			// unknown code.
			return new Venda();
		}
	}
	
	/**
	 * Recomputes the stored totals from the items as they are in the database, not from the
	 * in-memory list of venda. For example, items totalling 10.00 and 5.50 give 15.50, and no
	 * items give BigDecimal.ZERO. The same value goes to all three columns, and the return is the
	 * number of rows updated, which is 0 when no VENDA row has that id.
	 */
	@Transactional
	public int salvarTotal(Venda venda) {
		
	    // 1. Buscar os itens atuais da venda no banco
	    List<VendaProduto> itensAtuais = manager.createQuery("from VendaProduto vp where vp.venda.id = :idVenda", VendaProduto.class)
	            .setParameter("idVenda", venda.getId())
	            .getResultList();

	    // 2. Calcular o total somando getTotalItem() de cada item
	    BigDecimal total = itensAtuais.stream()
	            .map(VendaProduto::getTotalItem)
	            .reduce(BigDecimal.ZERO, BigDecimal::add);
	    
	    // A native UPDATE bypasses the persistence context, so a Venda already loaded in this
	    // EntityManager keeps its old totals until it is refreshed; JPA's executeUpdate also
	    // requires an active transaction.
	    return manager.createNativeQuery("UPDATE VENDA SET VALOR_TOTAL=:total, VALOR_TOTAL_PROCESSADO=:total, VALOR_LIQUIDO=:total WHERE id=:id")
				.setParameter("total", total)
				.setParameter("id", venda.getId())
				.executeUpdate();
	}

	/**
	 * Case-insensitive substring match, so "1" also matches "10" and "21". Only the first row is
	 * returned and there is no order by, so the database decides which match wins; numeroMesa must
	 * be non-null.
	 */
	public Venda vendaPorMesa(String numeroMesa) {
		try {
			return manager.createQuery("from Venda where lower(numeroMesa) like :numeroMesa", Venda.class)
					.setParameter("numeroMesa", "%" + numeroMesa.toLowerCase() + "%")
					.setMaxResults(1)
					.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}
	
	public List<Venda> vendaPorMesaOcupada(String filtro) {
		try {
			// The path comanda.ativa is an implicit inner join, so any Venda without a comanda is
			// left out; results are sorted by comanda number.
			return manager.createQuery("from Venda where lower(numeroMesa) like :numeroMesa "
					+ "and comanda.ativa=true AND estado='ANDAMENTO' order BY comanda.numero", Venda.class)
					.setParameter("numeroMesa", "%"+filtro.toLowerCase()+"%")
					.getResultList();
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}
	
	public List<Venda> vendasDelivery(){
		try {
			// The fetch joins load usuario, usuarioVerificador and comanda together with each
			// Venda in a single query.
			return manager.createQuery("select v from Venda v left join fetch v.usuario left join fetch v.usuarioVerificador left join fetch v.comanda where"
					+ " v.modoDeliver=true AND v.estado='ANDAMENTO' order BY v.id ", Venda.class)
					.getResultList();
		} catch (NoResultException e) {
			return Collections.emptyList();
		}
	}
	
	public Venda vendaPorMesaOcupada(Comanda comandaSelecionada) {
		try {
			return manager.createQuery("from Venda where comanda=:mesa "
					+ "and comanda.ativa=true", Venda.class)
					.setParameter("mesa", comandaSelecionada)
					.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}
	
	/**
	 * Returns one user's pending external orders, meaning those neither finalized nor confirmed,
	 * newest first and at most 50.
	 */
	public List<Venda> listaDePedidosPendentes(Usuario usuario) {
		return manager.createQuery("from Venda where vendaExternaFinalizada=false "
				+ "AND usuario=:usuarioFiltro "
				+ "AND vendaExternaConfirmada=false "
				+ "order by id desc ", Venda.class)
				.setMaxResults(50)
				.setParameter("usuarioFiltro", usuario)
				.getResultList();
	}
	
	/**
	 * Covers every user, unlike the methods around it, and lists the oldest closed sales first.
	 */
	public List<Venda> listaDeVendasPendeteConfirmacao(){
		return manager.createQuery("from Venda where estado='FECHADA' AND entregaImediata=false "
				+ "AND verificadoItensEntrega=false order by id asc ", Venda.class)
				.setMaxResults(50)
				.getResultList();
	}
	
	public List<Venda> listaDeConfirmacaoPendentes(Usuario usuario){
		return manager.createQuery("from Venda where estado='FECHADA' "
				+ "AND usuario=:usuarioFiltro "
				+ "AND verificadoItensEntrega=false "
				+ "AND entregaImediata=FALSE "
				+ "order by id DESC ", Venda.class)
				.setMaxResults(50)
				.setParameter("usuarioFiltro", usuario)
				.getResultList();
	}
	
	public List<Venda> listaDePedidosFinalizados(Usuario usuario){
		return manager.createQuery("from Venda where vendaExternaFinalizada=true "
				+ "AND usuario=:usuarioFiltro "
				+ "AND vendaExternaConfirmada=false "
				+ "order by id DESC ", Venda.class)
				.setMaxResults(50)
				.setParameter("usuarioFiltro", usuario)
				.getResultList();
	}
	
	public List<Venda> listaDePedidosRealizados(Usuario usuario){
		return manager.createQuery("from Venda where usuario=:usuarioFiltro "
				+ "order by id DESC ", Venda.class)
				.setMaxResults(50)
				.setParameter("usuarioFiltro", usuario)
				.getResultList();
	}
	
	/**
	 * Uppercase substring match capped at 10 rows; numeroMesa sorts as text, so "10" comes before
	 * "2".
	 */
	public List<Venda> vendasPorMesa(String numeroMesa) {
		return manager.createQuery("from Venda where upper(numeroMesa) like :numeroMesa "
				+ "order by numeroMesa ", Venda.class)
				.setMaxResults(10)
				.setParameter("numeroMesa", "%" + numeroMesa.toUpperCase() + "%")
				.getResultList();
	}
	
	/**
	 * Traz apenas UMA venda aberta por comanda, a mais recente (ID MAX).
	 * Usa fetch para carregar usuario, usuarioVerificador e comanda junto com a venda.
	 */
	public List<Venda> mesasAbertas() {
		// Query com 'fetch' e filtro de 'Deliver'
		return manager.createQuery(
					"select v from Venda v left join fetch v.usuario left join fetch v.usuarioVerificador left join fetch v.comanda where v.estado='ANDAMENTO' "
				+	"AND (v.modoDeliver IS NULL OR v.modoDeliver = false) "
				+	"AND (v.comanda IS NOT NULL OR "
						// Vendas sem comanda precisam ter numeroMesa preenchido
				+		"     (v.numeroMesa IS NOT NULL AND v.numeroMesa <> '' AND v.numeroMesa <> '0')) "
				+	"AND (v.comanda IS NULL OR "
				+		"v.id = (SELECT MAX(v2.id) FROM Venda v2 "
				+		"     WHERE v2.comanda = v.comanda AND v2.estado='ANDAMENTO')) "
				+	"order by v.id ", Venda.class)
				.getResultList();
	}
	
	/**
	 * Exact case-insensitive name match, not a substring, limited to COMANDA or PDV sales in
	 * progress that have no Comanda linked.
	 */
	public List<Venda> vendasAbertasPorNomeMesa(String nome) {
		return manager
			.createQuery("from Venda v "
					+ "where (v.tipo='COMANDA' OR v.tipo='PDV') AND v.estado='ANDAMENTO' AND v.comanda IS NULL "
					+ "AND upper(v.numeroMesa) = upper(:nome)", Venda.class)
				.setParameter("nome", nome)
				.getResultList();
	}
	
	/**
	 * Unlike mesasAbertas, returns every open non-delivery Venda of the comanda, oldest first; a
	 * null modoDeliver counts as not delivery.
	 */
	public List<Venda> mesasAbertasPorNumero(Comanda comanda) {
		return manager.createQuery("from Venda v where v.estado='ANDAMENTO' AND v.comanda=:mesaFiltro "
				+ "AND (v.modoDeliver IS NULL OR v.modoDeliver = false) order by v.id ", Venda.class)
				.setParameter("mesaFiltro", comanda)
				.getResultList();
	}

	@Transactional
	public void salvar(Venda objeto) {
		manager.merge(objeto);
		log.debug("Venda salva: {}", objeto.getId());
	}

	@Transactional
	public void unirMesas(Venda venda, Venda vendaUnir) {
		// Passes both ids as IN parameters to the database procedure comanda_unir_mesa; entities
		// already loaded in this EntityManager are not refreshed by the call.
		StoredProcedureQuery query = manager.createStoredProcedureQuery("comanda_unir_mesa")
				.registerStoredProcedureParameter("ID_VENDA", Long.class, ParameterMode.IN)
				.registerStoredProcedureParameter("ID_VENDA_UNIR", Long.class, ParameterMode.IN)
				.setParameter("ID_VENDA", venda.getId())
				.setParameter("ID_VENDA_UNIR", vendaUnir.getId());
		query.execute();
		log.info("Mesas unidas: {} com {}", venda.getId(), vendaUnir.getId());
	}
	
	@Transactional
	public void remover(Venda venda) {
		// remove needs a managed instance, so the Venda is looked up again by id; an id with no
		// row is skipped without error.
		Venda vendaProcura = manager.find(Venda.class, venda.getId());
		if (vendaProcura != null) {
			manager.remove(vendaProcura);
			log.info("Venda removida: {}", venda.getId());
		}
	}

}

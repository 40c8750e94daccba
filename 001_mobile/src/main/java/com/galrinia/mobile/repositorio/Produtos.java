/*
 * Queries products through an injected EntityManager. The JPQL searches match descriptions
 * case-insensitively and keep only products flagged exibirNoMobile. The two native queries list
 * products taken from the most recent sale items. produtosPorDescricaoOuCodigo also treats a
 * numeric input as a product id.
 */
package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Produto;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Produtos implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(Produtos.class);
	@Inject
	private EntityManager manager;

	public Produto peloId(Long id) {
		log.info("Buscando Produto com id[" + id + "]");
		return this.manager.find(Produto.class, id);
	}

	public Produto produtoPorDescricao(String descricao) {
		Produto produto = null;
		try {
			// getSingleResult allows exactly one match. None shows an error dialog and returns
			// null; more than one throws NonUniqueResultException, which is not caught here.
			produto = this.manager
					.createQuery("from Produto where  lower(descricao) like :descricao AND exibirNoMobile=true",
							Produto.class)
					.setParameter("descricao", "%" + descricao.toLowerCase() + "%").getSingleResult();
		} catch (NoResultException e) {
			FacesUtils.addErrorDialog("Não foi encontrado nenhum usuário com os dados informado");

		}
		return produto;

	}

	public List<Produto> produtosPorDescricao(String descricao) {

		// Capped at 10 rows, ordered by description.
		return this.manager
				.createQuery(
						"from Produto where upper(descricao) like :descricao AND exibirNoMobile=true order by descricao ",
						Produto.class)
				.setMaxResults(10)
				.setParameter("descricao", "%" + descricao.toUpperCase() + "%")
				.getResultList();

	}

	public List<Produto> produtosPorDescricaoOuCodigo(String valor) {
		// valor becomes an id only if it parses as a long: "123" gives id 123 and "abc" falls back
		// to 0. "-5" parses, but the id > 0 test below leaves it out.
		Long id = 0L;
		try {
			if (Optional.ofNullable(Long.parseLong(valor)).isPresent()) {
				id = Long.parseLong(valor);
			}
		} catch (NumberFormatException ex) {
			id = 0L;
		}
		// AND binds tighter than OR, so a product qualifies by description substring, by exact id
		// (only when id > 0), or by codigo, and each branch also requires ativo and
		// exibirNoMobile. codigo is matched against upper(codigo) without adding wildcards or
		// uppercasing valor. valor must be non-null.
		return this.manager
				.createQuery(
						"from Produto where upper(descricao) like :descricao AND exibirNoMobile=true  AND ativo=true   "
								+ ((id > 0L) ? "OR ativo=true AND id=" + id + " AND exibirNoMobile=true" : "")
								+ " OR upper(codigo) like :codigo AND ativo=true AND exibirNoMobile=true  order by descricao",
						Produto.class)
				.setParameter("descricao", "%" + valor.toUpperCase() + "%").setParameter("codigo", valor).setMaxResults(25)
				.getResultList();
	}

	public List<Produto> top10Vendas() {
		// Takes the distinct products among venda_produto rows whose id is within 20 of the
		// highest id, sorts them by description and keeps 10. Recency, not sales count, decides
		// the set.
		return this.manager.createNativeQuery(
				"select * from produto where id in (select distinct idproduto from venda_produto where id>=((select max(id) from venda_produto)-20)) order by descricao limit 10",
				Produto.class).getResultList();

	}

	public List<Produto> top10VendasByMesa(String numeroMesa) {
		// The id window is computed over all sale items before the filter keeps only sales whose
		// mesa equals numeroMesa, so a table with no items in that window yields an empty list.
		return this.manager.createNativeQuery(
				"select * from produto where id in (select distinct idproduto from venda_produto inner join venda on venda.id=venda_produto.idvenda"
						+ " where venda_produto.id>=((select max(id) from venda_produto)-20) and venda.mesa=:numeroMesa"
						+ ") order by descricao limit 10",
				Produto.class).setParameter("numeroMesa", numeroMesa).getResultList();

	}

	boolean isCodigoValido(String codigo) {
		// Accepts one to seven digits with a value from 0 to 1000000: "0000042" passes as 42,
		// while "9999999" fits the pattern but fails the range.
		if (codigo != null && codigo.matches("^[0-9]{1,7}$")) {
			int portNum = Integer.parseInt(codigo);
			return portNum >= 0 && portNum <= 1000000;
		}
		return false;
	}

}

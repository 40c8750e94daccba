package com.galrinia.mobile.repositorio;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.dto.TaxaGarcom;
import com.galrinia.mobile.util.jpa.Transactional;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camada de persistência da entidade Empresa.
 */
public class EmpresaRepository implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(EmpresaRepository.class);

    private static final long serialVersionUID = 1L;

    @Inject private EntityManager manager;

    public Empresa peloId(Long id) {
        log.debug("Buscando empresa ID: {}", id);
        return manager.find(Empresa.class, id);
    }

    public Empresa pegarEmpresa() {
        try {
            return manager.createQuery("from Empresa where id=1", Empresa.class)
                    .setMaxResults(1).getSingleResult();
        } catch (NoResultException e) {
            log.error("Empresa não encontrada (ID 1)", e);
            return null;
        }
    }

    /**
     * Política de taxa de garçom da empresa (ID fixo = 1, mesma premissa
     * de {@link #pegarEmpresa()}). Lê só as 3 colunas da tabela
     * {@code empresa_configuracao}; se a linha não existir, devolve
     * {@link TaxaGarcom#DESLIGADA}; se a consulta falhar, loga e também
     * devolve {@link TaxaGarcom#DESLIGADA}.
     */
    public TaxaGarcom taxaGarcom() {
        try {
            @SuppressWarnings("unchecked")
            List<Object[]> linhas = manager.createNativeQuery(
                    "select venda_comanda_cobrar_taxa_garcom, "
                            + "venda_comanda_taxa_garcom, "
                            + "mesa_exibir_taxa_servico_no_item "
                            + "from empresa_configuracao where id = 1")
                    .setMaxResults(1).getResultList();
            if (linhas.isEmpty()) {
                return TaxaGarcom.DESLIGADA;
            }
            Object[] linha = linhas.get(0);
            return new TaxaGarcom(
                    (Boolean) linha[0],
                    (BigDecimal) linha[1],
                    (Boolean) linha[2]);
        } catch (Exception e) {
            log.error("Nao foi possivel ler a taxa de garcom em "
                    + "empresa_configuracao; previa sai sem taxa", e);
            return TaxaGarcom.DESLIGADA;
        }
    }

    @Transactional
    public void salvar(Empresa vp) {
        manager.merge(vp);
    }

    /**
     * Salva e retorna a empresa atualizada.
     */
    @Transactional
    public Empresa salvarRetornando(Empresa vp) {
        return manager.merge(vp);
    }
}

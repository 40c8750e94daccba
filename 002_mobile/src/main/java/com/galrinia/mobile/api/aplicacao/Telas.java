package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.dto.AuthDto;
import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.repositorio.EmpresaRepository;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Configuração de exibição do app (rótulo Mesa/Comanda, tipo de abertura e nome
 * da empresa no cabeçalho) — lida de {@link ParametroSistema}.
 */
@Component
public class Telas {

    private static final Logger log = LoggerFactory.getLogger(Telas.class);

    @Inject private EmpresaRepository empresaRepository;

    /** "Mesa" ou "Comanda" (ParametroSistema.tipoRotulo, padrão Mesa). */
    public String rotulo() {
        ParametroSistema p = new ParametroSistema();
        p.ler();
        return "COMANDA".equalsIgnoreCase(p.getTipoRotulo()) ? "Comanda" : "Mesa";
    }

    /** "NUMERO" ou "AMBOS" (ParametroSistema.tipoAberturaMesa, padrão NUMERO). */
    public String tipoAberturaMesa() {
        ParametroSistema p = new ParametroSistema();
        p.ler();
        return "AMBOS".equalsIgnoreCase(p.getTipoAberturaMesa()) ? "AMBOS" : "NUMERO";
    }

    public AuthDto.ConfigTela configTela() {
        String rotulo = rotulo();
        return AuthDto.ConfigTela.builder()
                .rotulo(rotulo)
                .rotuloPlural("Comanda".equals(rotulo) ? "Comandas" : "Mesas")
                .tipoAberturaMesa(tipoAberturaMesa())
                .empresa(nomeEmpresa())
                .build();
    }

    /** Nome fantasia da empresa (cabeçalho): empresa do banco, senão {@link ParametroSistema}. */
    private String nomeEmpresa() {
        try {
            Empresa e = empresaRepository.pegarEmpresa();
            if (e != null && e.getNomeFantasia() != null && !e.getNomeFantasia().trim().isEmpty())
                return e.getNomeFantasia().trim();
        } catch (Exception semEmpresa) {
            log.debug("Sem empresa no banco para o cabecalho", semEmpresa);
        }
        ParametroSistema p = new ParametroSistema();
        p.ler();
        return p.getNomeFantasiaEmpresa();
    }
}

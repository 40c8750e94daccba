/*
 * Backs a view-scoped settings page. On creation it builds a ParametroSistema and has it load its
 * values, the page edits them through getParametros, and salvar stores them. Each outcome is
 * reported as a faces message. It also lists the printer names the Java print lookup finds and
 * passes test prints to GerenciadorImpressao.
 */
package com.galrinia.mobile.bean;

import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.servico.GerenciadorImpressao;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ViewScoped
public class ConfiguracaoBean implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(ConfiguracaoBean.class);

    private ParametroSistema parametros;
    /**
     * The fixed choices for the label type; a list from Arrays.asList has a fixed size, so adding
     * to it or removing from it throws.
     */
    private List<String> tiposRotulo = Arrays.asList("MESA", "COMANDA");

    @Inject
    private GerenciadorImpressao gerenciadorImpressao;

    @PostConstruct
    public void init() {
        parametros = new ParametroSistema();
        // Runs once per view, so edits on the page survive postbacks until salvar is called.
        parametros.ler();
    }

    public void salvar() {
        try {
            parametros.salvar();
            FacesUtils.addSucessMessage("Configurações salvas com sucesso!");
        } catch (Exception e) {
            FacesUtils.addErrorMessage("Erro ao salvar: " + e.getMessage());
        }
    }

    public List<String> getImpressorasInstaladas() {
        List<String> impressoras = new ArrayList<>();
        try {
            // Two nulls ask for every print service. With none installed the list comes back
            // empty, and a failure is only logged, so the list may be empty or partly filled.
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : services) {
                impressoras.add(service.getName());
            }
        } catch (Exception e) {
            log.error("Erro ao listar impressoras instaladas", e);
        }
        return impressoras;
    }

    public void testarImpressao(String impressora, String setor) {
        try {
            gerenciadorImpressao.testarImpressao(impressora, setor);
            // A null sector is shown as Geral only in this message; the null itself is still what
            // gets passed on.
            FacesUtils.addSucessMessage("Teste enviado para: " + impressora + " (" + (setor != null ? setor : "Geral") + ")");
        } catch (Exception e) {
            FacesUtils.addErrorMessage("Erro ao testar: " + e.getMessage());
        }
    }

    public ParametroSistema getParametros() {
        return parametros;
    }

    public void setParametros(ParametroSistema parametros) {
        this.parametros = parametros;
    }

    public List<String> getTiposRotulo() {
        return tiposRotulo;
    }
}

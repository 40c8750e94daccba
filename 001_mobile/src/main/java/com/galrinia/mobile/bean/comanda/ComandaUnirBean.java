/*
 * Backs a view-scoped screen that merges another occupied sale into the current one. The
 * constructor and inicializar prepare empty sales and stamp the logged-in user on a sale that has
 * no id yet. completaComandaOcupada feeds the autocomplete of occupied sales. Inside a
 * transaction, unir refuses when both sales sit on the same comanda; otherwise it calls unirMesa
 * on the current sale, saves it, and redirects to that sale's order page.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.repositorio.VendaRepository;
import com.galrinia.mobile.repositorio.comanda.ComandaRepository;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.VendaServico;
import com.galrinia.mobile.util.jpa.Transactional;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Named
@ViewScoped
@EqualsAndHashCode
@ToString
public class ComandaUnirBean implements Serializable {
    /*
     * Esta classa (ComandaUnirBean) é apenas para unir a comanda
     * atual com outra comanda ocupada
     * 
     */

    private static final long serialVersionUID = 1L;

    @PostConstruct
    public void inicializar() {
        // Only on the first GET; the constructor has already made comanda a new Venda, so the
        // inner branch applies to any sale without an id.
        if (FacesUtil.isNotPostback()) {
            if (this.comanda == null || this.comanda.getId() == null) {
                this.comanda = new Venda();
                this.comanda.setUsuario(this.seguranca.getUsuarioLogado().getUsuario());
            }
        }
    }

    public ComandaUnirBean() {
        this.limpar();
    }

    private void limpar() {
        this.comanda = new Venda();
        this.comandaSelecionada = new Venda();
    }

    @Getter
    @Setter
    private Venda comanda;//venda onde será mudada

    @Getter
    @Setter
    private Venda comandaSelecionada;//venda a ser unida
    /*****
     * Inject Repositorio
     ***/
    @Inject
    private ComandaRepository comandaRepository;
    @Inject
    private VendaRepository vendaRepository;
    @Inject
    private Seguranca seguranca;
    @Inject
    private VendaServico vendaServico;
    @Inject
    private EntityManager manager;

    public List<Venda> completaComandaOcupada(String numero) {
        // The typed number goes to the repository as is; the result also serves as the source for
        // comandaSelecionada.
        return vendaRepository.vendaPorMesaOcupada(numero);
    }


    /*
     * Une a venda selecionada à venda atual, desde que sejam comandas diferentes
     */
    @Transactional
    public String unir() {
        if (this.comandaSelecionada != null && this.comanda != null) {
            // Compares the ids of the comandas the two sales sit on, not the sales themselves.
            // Choosing the sale on the same comanda falls through to the error below, and nothing
            // changes.
            if (!this.comanda.getComanda().getId().equals(this.comandaSelecionada.getComanda().getId())) {
                this.comanda.unirMesa(this.comandaSelecionada);
                // Only the current sale is passed to salvar; whatever unirMesa did to the selected
                // sale is not saved by a separate call here.
                this.vendaRepository.salvar(this.comanda);

                FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);

                String rotulo = this.seguranca.getRotulo();

                FacesUtils.addSucessMessage(rotulo + " " + this.comanda.getComanda().getNumero() + " unida com " + rotulo + " " + this.comandaSelecionada.getComanda().getNumero());

                // Cleared only after its number has been used in the message above.
                this.comandaSelecionada = null;

                // Sends the current sale's id as venda, so the order page shows the merged sale.
                return "/comanda/ComandaPedido.xhtml?faces-redirect=true&venda=" + comanda.getId();
            }
            // The error is kept in the flash here as well, although the empty outcome leaves the
            // user on the same view.
            FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
            FacesUtils.addErrorMessage("Comandas não podem ser a mesma");
            return "";
        }
        // Reached when either sale is null; this path returns without touching the flash.
        FacesUtils.addErrorMessage("Comanda deve ser selecionada");
        return "";
    }


}

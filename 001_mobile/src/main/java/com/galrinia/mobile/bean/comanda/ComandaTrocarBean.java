/*
 * Backs a view-scoped screen that moves an open sale (Venda) from its current comanda to a free
 * one. The constructor and inicializar prepare empty objects. The two complete methods feed
 * autocompletes, free comandas from ComandaRepository and occupied sales from VendaRepository. In
 * a transaction, salvar calls trocarMesa on the sale, saves it, and redirects to the order page
 * with a success message kept in the flash.
 */
package com.galrinia.mobile.bean.comanda;

import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.repositorio.VendaRepository;
import com.galrinia.mobile.repositorio.comanda.ComandaRepository;
import com.galrinia.mobile.security.Seguranca;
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ViewScoped
@ToString
@EqualsAndHashCode
public class ComandaTrocarBean implements Serializable {
    /*
     * Esta classa (ComandaTrocarBean) é apenas para trocar a comanda
     * (fisica) atual por outra comanda (fisica) ainda desocupada
     * 
     */

    private static final Logger log = LoggerFactory.getLogger(ComandaTrocarBean.class);

    private static final long serialVersionUID = 1L;

    @PostConstruct
    public void inicializar() {
        // Only on the first GET; postbacks keep the view-scoped state from the form. The
        // constructor has already set comanda to a new Venda, so the inner branch runs whenever
        // that sale has no id and stamps it with the logged-in user.
        if (FacesUtil.isNotPostback()) {
            if (comanda == null || comanda.getId() == null) {
                comanda = new Venda();
                comanda.setUsuario(seguranca.getUsuarioLogado().getUsuario());
            }
        }
    }

    public ComandaTrocarBean() {
        this.limpar();
    }

    private void limpar() {
        this.comanda = new Venda();
        this.comandaSelecionada = new Comanda();
    }

    @Getter
    @Setter
    private Venda comanda;//venda onde será mudada

    @Getter
    @Setter
    private Comanda comandaSelecionada;//comanda livre de destino
    /*****
     * Inject Repositorio
     ***/
    @Inject
    private ComandaRepository comandaRepository;
    @Inject
    private VendaRepository vendaRepository;
    @Inject
    private Seguranca seguranca;

    public List<Comanda> completaComanda(String numero) {
        // The typed text goes to the repository as a string, and the repository decides how it
        // matches free comandas.
        return comandaRepository.mesasPorNumeroLivre(numero);
    }

    public List<Venda> completaComandaOcupada(String numero) {
        return vendaRepository.vendaPorMesaOcupada(numero);
    }


    /*
     * Troca a mesa da venda atual pela comanda selecionada
     */
    @Transactional
    public String salvar() {
        if (comandaSelecionada != null) {
            log.info("Trocando mesa: Venda {} para Mesa ID {}", comanda.getId(), comandaSelecionada.getId());

            // Read before trocarMesa changes the sale's comanda, so the message can still show the
            // number the sale had before the move.
            String numeroAntigo = String.valueOf(comanda.getComanda().getNumero());

            comanda.trocarMesa(comandaSelecionada);

            // Salva as alterações
            vendaRepository.salvar(comanda);

            // Mensagem de retorno e redirecionamento
            FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
            // The messages were marked to be kept in the flash just before, so this one survives
            // the redirect returned below. The same label prefixes both numbers.
            String rotulo = seguranca.getRotulo();
            FacesUtils.addSucessMessage(rotulo + " " + numeroAntigo + " trocada para " + rotulo + " " + comandaSelecionada.getNumero());

            // The sale id goes in the venda parameter, so the order page reopens the same sale
            // after the move.
            return "/comanda/ComandaPedido.xhtml?faces-redirect=true&venda=" + comanda.getId();
        }
        FacesUtils.addErrorMessage("Comanda deve ser selecionada");
        // An empty outcome keeps the user on this view with the error shown.
        return "";
    }


}

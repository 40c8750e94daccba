/*
 * Records a visit to a customer picked through an autocomplete over customer names. registrar
 * builds a ClienteRegistroVisita with a fixed description, the current time and the logged-in
 * user. It saves the visit through ClienteRegistraVisitas and redirects to the dashboard. If no
 * customer is chosen, it stays on the page with an error.
 */
package com.galrinia.mobile.bean.forcavenda;

import com.galrinia.mobile.modelo.Cliente;
import com.galrinia.mobile.modelo.ClienteRegistroVisita;
import com.galrinia.mobile.repositorio.ClienteRegistraVisitas;
import com.galrinia.mobile.repositorio.forcavenda.Clientes;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class ClienteRegistraVisitaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Cliente cliente;

	@Inject
	private ClienteRegistraVisitas visitas;

	@Inject
	private Clientes clientes;

	@Inject
	private Seguranca seguranca;

	public void inicializar() {
		// Nothing is prepared on the first GET, and the customer stays null from the constructor.
		if (FacesUtil.isNotPostback()) {
		}
	}

	public List<Cliente> completaCliente(String fantasia) {
		List<Cliente> objetos = this.clientes.porNome(fantasia);
		return objetos;
	}

	public ClienteRegistraVisitaBean() {
		this.limpar();
	}

	public String registrar() {
		if (cliente != null) {
			ClienteRegistroVisita visita = new ClienteRegistroVisita();
			visita.setDescricao("Visita de cliente");
			visita.setCliente(cliente);
			visita.setData(new Date());
			visita.setUsuario(this.seguranca.getUsuarioLogado().getUsuario());
			this.visitas.salvar(visita);
			// The flash keeps the success message across the redirect to the dashboard.
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			FacesUtils.addSucessMessage("Visita registrada");
			return "/dashboard.xhtml?&faces-redirect=true";
		} else {
			FacesUtils.addErrorMessage("Houve um incidente ao registrar o registro");
			return "";
		}
	}

	private void limpar() {
		// A null customer is what makes registrar refuse to save.
		this.cliente = null;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

}

/*
 * Backs the sales team's customer form: it creates or edits a customer and offers a city
 * autocomplete. inicializar stamps the logged-in user on a fresh customer. salvar first looks up
 * the CPF/CNPJ in Clientes. It then saves a new customer, saves an edit of the same record, or
 * rejects the entry. On success it redirects with flash messages kept.
 */
package com.galrinia.mobile.bean.forcavenda;

import com.galrinia.mobile.modelo.Cidade;
import com.galrinia.mobile.modelo.Cliente;
import com.galrinia.mobile.repositorio.Cidades;
import com.galrinia.mobile.repositorio.filtro.ClienteFiltro;
import com.galrinia.mobile.repositorio.forcavenda.Clientes;
import com.galrinia.mobile.security.Seguranca;
import com.galrinia.mobile.servico.ClienteServico;
import com.galrinia.mobile.util.jsf.FacesUtil;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@ManagedBean
@ViewScoped
public class CadastroClienteBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Cliente cliente;

	@Inject
	private ClienteServico clienteServico;

	@Inject
	private Cidades cidades;

	@Inject
	private Clientes clientes;

	private ClienteFiltro filtro;

	@Inject
	private Seguranca seguranca;

	@PostConstruct
	public void inicializar() {
		if (FacesUtil.isNotPostback()) {
			// The constructor already holds a blank customer, so an unsaved one counts as new.
			if (this.cliente == null || this.cliente.getId() == null) {
				this.cliente = new Cliente();
				this.cliente.setUsuario(this.seguranca.getUsuarioLogado().getUsuario());
			}
		}
	}

	public CadastroClienteBean() {
		this.limpar();
	}

	public String salvar() {

		// Example: a new customer with no id, whose number is already held by customer 7, reaches
		// the else branch and fails the id test, so it is rejected. Editing customer 7 itself
		// passes.
		Cliente existente = clientes.peloCpfCnpj(cliente.getCpfCnpj());
		if (!Optional.ofNullable(existente).isPresent()) {

			this.clienteServico.salvar(cliente);
			FacesUtils.addSucessMessage("Cliente salvo");
			// Keeping flash messages makes the success message survive the redirect that follows.
			FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
			// A new customer leads back to a blank form, while an edit returns to the search page.
			return "/forcavenda/NovoCliente.xhtml?faces-redirect=true";

		} else {
			
			// The number already exists. It is saved only as an edit of that same customer;
			// otherwise it is rejected as a duplicate.
			if(cliente.getId() != null && cliente.getId().equals(existente.getId())) {
				
				this.clienteServico.salvar(cliente);
				FacesUtils.addSucessMessage("Cliente salvo");
				FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
				return "/forcavenda/PesquisaCliente.xhtml?faces-redirect=true";
				
			}else {
				FacesUtils.addErrorMessage("Cliente com o cpf/cnpj informado já cadastrado");
				// The empty outcome keeps the user on the same page with the entered data still in
				// place.
				FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
				return "";
			}

		}

	}

	private void limpar() {
		this.filtro = new ClienteFiltro();
		this.cliente = new Cliente();
	}

	/**
	 * The list comes straight from Cidades.porNome and feeds the autocomplete component.
	 */
	public List<Cidade> completaCidade(String nome) {
		List<Cidade> objetos = this.cidades.porNome(nome);
		return objetos;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

}

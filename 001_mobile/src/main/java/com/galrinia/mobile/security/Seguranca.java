/*
 * A request-scoped named bean that exposes the logged-in user to JSF pages. getUsuarioLogado reads
 * the Spring Security token from the current request's principal, and the other getters build on
 * it. They return a display name, a stored permission, or whether the user's groups contain one
 * exact, case-sensitive name.
 */
package com.galrinia.mobile.security;

import com.galrinia.mobile.modelo.UsuarioGrupo;

import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

@Named
/*O controller é web, é na camada web onde se passa os dados para a camada de visualização (Presentation)*/
@RequestScoped
public class Seguranca {

	//Alternativa 1
	public String getNomeUsuario() {

		String nome = null;

		UsuarioSistema usuarioLogado = getUsuarioLogado();
		// When nobody is logged in, the placeholder "NENHUM" is returned instead of null.
		if (usuarioLogado != null)
		    nome = usuarioLogado.getUsuario().getNome();
		else 
		    nome = "NENHUM";
				
		return nome;
	}
	
	//Alternativa 2
	public UsuarioSistema getUsuarioLogado() {
		
		UsuarioSistema usuario = null;

		// The cast expects a UsernamePasswordAuthenticationToken; any other principal type throws
		// ClassCastException.
		UsernamePasswordAuthenticationToken auth = (UsernamePasswordAuthenticationToken) FacesContext
				.getCurrentInstance().getExternalContext().getUserPrincipal();

		if (auth != null && auth.getPrincipal() != null) {
			usuario = (UsuarioSistema) auth.getPrincipal();
		}

		return usuario;
	}

	/**
	 * Like the other role getters, this calls getUsuarioLogado without a null check, so a user
	 * must be logged in. Matching uses equals, unlike the equalsIgnoreCase in
	 * AppUserDetailsService.
	 */
	public Boolean getUsuarioVendedor() {
		
		int i=0;
		
		for(UsuarioGrupo grupo : this.getUsuarioLogado().getUsuario().getGrupos())
		{
			// i counts the matching groups and any count above zero gives true; two VENDEDOR
			// groups give 2 and still return true.
			if(grupo.getNome().equals("VENDEDOR")) 
				i++;		
		}

		if(i > 0) {
		    return true;
		}else {
			return false;
		}
	}
	
	public Boolean getUsuarioGarcom() {
		
		int i=0;
		
		for(UsuarioGrupo grupo : this.getUsuarioLogado().getUsuario().getGrupos())
		{
			if(grupo.getNome().equals("GARCOM")) 
				i++;		
		}

		if(i > 0) {
		    return true;
		}else {
			return false;
		}
	}

  public Boolean getUsuarioDelivery() {
		
		int i=0;
		
		for(UsuarioGrupo grupo : this.getUsuarioLogado().getUsuario().getGrupos())
		{
			if(grupo.getNome().equals("DELIVERY")) 
				i++;		
		}

		if(i > 0) {
		    return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Passes through the Usuario's own reimpression permission; it also needs a logged-in user.
	 */
	public Boolean getUsuarioPermissaoReimprimir() {
		return this.getUsuarioLogado().getUsuario().getPermissaoReimprimir();	
	}
	
	/**
	 * Same counting test as the getters above, for the VENDEDOR_EXTERNO group name.
	 */
	public Boolean getUsuarioVendedorExterno() {
		
		int i=0;
		
		for(UsuarioGrupo grupo : this.getUsuarioLogado().getUsuario().getGrupos())
		{
			if(grupo.getNome().equals("VENDEDOR_EXTERNO")) 
				i++;		
		}

		if(i > 0) {
		    return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Same counting test, for the exact group name CONFERENTE.
	 */
	public Boolean getUsuarioConferente() {
		
		int i=0;
		
		for(UsuarioGrupo grupo : this.getUsuarioLogado().getUsuario().getGrupos())
		{
			if(grupo.getNome().equals("CONFERENTE")) 
				i++;		
		}

		if(i > 0) {
		    return true;
		}else {
			return false;
		}
	}
}

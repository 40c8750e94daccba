/*
 * Gives Spring Security the details of a user. It looks up a Usuario by its trimmed, upper-cased
 * login through a repository taken from CDI, then wraps it with authorities built from its groups.
 * An inactive user is turned away by returning null after a JSF error dialog is queued. Building
 * the authorities also sets the user's role flags on the Usuario as a side effect.
 */
package com.galrinia.mobile.security;

import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.UsuarioGrupo;
import com.galrinia.mobile.repositorio.Usuarios;
import com.galrinia.mobile.util.cdi.CDIServiceLocator;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class AppUserDetailsService implements UserDetailsService {

	@Override
	/* Neste método existe uma forma alternativa de conseguir uma instância de repositório de usuário nesta classe de serviço,
 	 usando o Service Locator pattern */ 
	public UserDetails loadUserByUsername(String nomeUsuario) throws UsernameNotFoundException {

		Usuarios usuarios = CDIServiceLocator.getBean(Usuarios.class);

		// Example: " alice " is looked up as "ALICE"; a null name throws NullPointerException.
		Usuario usuario = usuarios.porNomeUsuario(nomeUsuario.trim().toUpperCase());
		UsuarioSistema user = null;

		if (usuario != null) {
			user = new UsuarioSistema(usuario, getGrupos(usuario));
		}
	
		// The UsuarioSistema built above is discarded here, so both an unknown user and an
		// inactive one end up returning null.
		if (usuario != null && usuario.getAtivo() == false) {
			FacesUtils.addErrorDialog("Usuário não está ativo");
			user = null;
		}
		
		return user;
	}

	// Liste de Authorities
	private Collection<? extends GrantedAuthority> getGrupos(Usuario usuario) {

		List<SimpleGrantedAuthority> authorities = new ArrayList<>();

		// The flags follow the last GARCOM, VENDEDOR or DELIVERY group in iteration order: groups
		// [GARCOM, VENDEDOR] leave vendededor true and garcom false. A later GARCOM or VENDEDOR
		// does not reset delivery.
		for (UsuarioGrupo grupo : usuario.getGrupos()) {

		   if(grupo.getNome().equalsIgnoreCase("GARCOM"))
		   {
			   usuario.setGarcom(true);
			   usuario.setVendededor(false);
		   }else if (grupo.getNome().equalsIgnoreCase("VENDEDOR"))
		    {
			   usuario.setVendededor(true);
			   usuario.setGarcom(false);
		    }
			else if (grupo.getNome().equalsIgnoreCase("DELIVERY"))
			{
				usuario.setVendededor(false);
				usuario.setGarcom(false);
				usuario.setDelivery(true);
			}
			
            // Every group becomes an authority under its upper-cased name, including groups that
            // match none of the three names above.
            authorities.add(new SimpleGrantedAuthority(grupo.getNome().toUpperCase()));
		}

		return authorities;
	}

}

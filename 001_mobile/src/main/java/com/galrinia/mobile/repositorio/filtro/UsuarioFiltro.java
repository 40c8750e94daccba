/*
 * Holds user search criteria with Lombok-generated accessors: name, password and two nullable role
 * flags.
 */
package com.galrinia.mobile.repositorio.filtro;

import lombok.Data;

@Data
public class UsuarioFiltro {

	private String nome;
	private String senha;

	private Boolean garcom;
	private Boolean vendedor;

}

/*
 * Holds sale search criteria with Lombok-generated accessors: a table entity, its number as text,
 * and a user.
 */
package com.galrinia.mobile.repositorio.filtro;

import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.comanda.Mesa;

import lombok.Data;

@Data
public class VendaFiltro {

	private Mesa mesa;
	private String numeroMesa;
	private Usuario usuario;

}

/*
 * Pairs a CategoriaItem with an item name; TestaAgrupamento groups instances of it by category.
 */
package com.galrinia.mobile.testes;

public class ItemAgrupado {
	private CategoriaItem categria;
	private String nome;
	
	public ItemAgrupado(CategoriaItem category, String nome) {
		super();
		this.categria = category;
		this.nome = nome;
	}
	public CategoriaItem getCategria() {
		return categria;
	}
	public void setCategria(CategoriaItem category) {
		this.categria = category;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	
}

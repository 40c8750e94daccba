/*
 * Standalone demo that groups four items into two categories with Collectors.groupingBy and prints
 * them: category 1 as a header followed by indented names, any other category as "category-name"
 * lines.
 */
package com.galrinia.mobile.testes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TestaAgrupamento {

	public static void main(String[] args) {
		
		List<ItemAgrupado> itens = new ArrayList<>();
		CategoriaItem pizzas = new CategoriaItem(1l,"Pizzas");
		CategoriaItem bebidas = new CategoriaItem(2l, "Bebida");
		
		itens.add(new ItemAgrupado(pizzas, "Quatro Queijos"));
		itens.add(new ItemAgrupado(pizzas, "Calabresa"));
		itens.add(new ItemAgrupado(bebidas, "Skol"));
		itens.add(new ItemAgrupado(bebidas, "Coca"));

		// groupingBy keys the map by the category objects themselves, and the returned map gives
		// no order guarantee, so the two groups may print in either order.
		Map<CategoriaItem, List<ItemAgrupado>> agrupados = itens.stream().collect(
				Collectors.groupingBy(ItemAgrupado::getCategria));
		
		for(Map.Entry<CategoriaItem, List<ItemAgrupado>> entrada : agrupados.entrySet()) {
		    if (entrada.getKey().getId() == 1l){
		    	System.out.println(entrada.getKey().getNome());
		    	entrada.getValue().forEach(i ->{
		    		System.out.println(" **"+i.getNome());
		    	});
		    }else{
		    	 entrada.getValue().forEach(j ->{
		    		System.out.println(j.getCategria().getNome()+"-"+j.getNome());
			    });
		    }
		}
		
	}
}

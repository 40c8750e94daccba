/*
 * Pairs a Venda with an Empresa in one Lombok data object, built through the constructors, the
 * builder or setters.
 */
package com.galrinia.mobile.modelo.dto;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.Venda;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CupomDelivery {
    private Venda venda;
    private Empresa empresa;
}

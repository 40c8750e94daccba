/*
 * Exposes open tables, free tables and table opening under /api/mesas. Each handler hands straight
 * off to ComandaAplicacao. Only opening a table also passes the current identity from Acesso.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.aplicacao.ComandaAplicacao;
import com.galrinia.mobile.api.dto.MesaDto;
import com.galrinia.mobile.api.seguranca.Acesso;

import java.util.List;

import javax.inject.Inject;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mesas: abertas, livres e abertura. As regras ficam na
 * {@link ComandaAplicacao}; este controller so recebe a requisicao, le a
 * identidade atual e responde.
 */
@RestController
@RequestMapping("/api/mesas")
public class MesaController {

    @Inject
    private ComandaAplicacao comandas;

    @GetMapping("/abertas")
    public List<MesaDto.MesaAberta> abertas() {
        return comandas.abertas();
    }

    /**
     * The filter is optional; when it is absent, null goes to livres unchanged.
     */
    @GetMapping("/livres")
    public List<MesaDto.MesaLivre> livres(@RequestParam(required = false) String filtro) {
        return comandas.livres(filtro);
    }

    @PostMapping("/abrir")
    public MesaDto.AbrirResposta abrir(@RequestBody MesaDto.AbrirRequisicao requisicao) {
        // Only the identification is taken from the body; who opens the table comes from
        // Acesso.atual(), not from the client.
        return comandas.abrir(requisicao.getIdentificacao(), Acesso.atual());
    }
}

package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.config.ConexaoDinamica;
import com.galrinia.mobile.api.dto.SetupDto;
import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.api.seguranca.Acesso;
import com.galrinia.mobile.api.seguranca.SessaoService;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.util.jpa.ConexaoBanco;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Configuracao da conexao com o banco.
 *
 * <ul>
 *   <li>SEM conexao: testar e salvar ficam liberados;</li>
 *   <li>COM conexao: testar e salvar exigem atendente logado.</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/setup")
public class SetupController {

    private static final Logger log = LoggerFactory.getLogger(SetupController.class);

    @Inject
    private ConexaoDinamica conexao;

    @Inject
    private SessaoService sessoes;

    /** Estado atual: ha conexao? qual banco? (sem a senha). */
    @GetMapping
    public SetupDto.EstadoSetup estado() {
        ParametroSistema p = new ParametroSistema();
        p.ler();
        return SetupDto.EstadoSetup.builder()
                .conectado(conexao.isConectado())
                .bancoConectado(conexao.getBancoConectado())
                .host(p.getBancoHost())
                .porta(p.getBancoPorta())
                .banco(p.getBancoDados() != null ? p.getBancoDados() : ParametroSistema.BANCO_PADRAO)
                .usuario(p.getBancoUsuario())
                .erro(conexao.getUltimoErro())
                .build();
    }

    /** Testa a conexao com os dados informados, sem salvar nada. */
    @PostMapping("/testar")
    public SetupDto.ResultadoTeste testar(@RequestBody SetupDto.Conexao dados) {
        exigirLoginSeConectado();
        ConexaoBanco.Resultado r = ConexaoBanco.testar(
                dados.getHost(), dados.getPorta(), dados.getBanco(), dados.getUsuario(), senhaEfetiva(dados));
        return new SetupDto.ResultadoTeste(r.isOk(), r.isOk()
                ? "Conexão OK com \"" + dados.getBanco() + "\" em " + dados.getHost() + ":" + dados.getPorta() + "."
                : r.getMensagem());
    }

    /**
     * Testa, grava os parametros e religa a conexao na hora, sem reinicio.
     * Depois encerra todas as sessoes.
     */
    @PostMapping
    public SetupDto.EstadoSetup salvar(@RequestBody SetupDto.Conexao dados) {
        exigirLoginSeConectado();
        String senha = senhaEfetiva(dados);

        // Testa ANTES de gravar: nunca persiste uma configuração quebrada.
        ConexaoBanco.Resultado r = ConexaoBanco.testar(
                dados.getHost(), dados.getPorta(), dados.getBanco(), dados.getUsuario(), senha);
        if (!r.isOk()) throw ApiException.invalido("Não salvei: " + r.getMensagem());

        ParametroSistema p = new ParametroSistema();
        p.ler();
        p.setBancoHost(dados.getHost());
        p.setBancoPorta(dados.getPorta());
        p.setBancoDados(dados.getBanco());
        p.setBancoUsuario(dados.getUsuario());
        p.setBancoSenha(senha);
        p.salvar();

        if (!conexao.reconectar()) {
            throw ApiException.invalido("Configuração salva, mas o sistema não conseguiu conectar: "
                    + conexao.getUltimoErro());
        }
        sessoes.encerrarTodas();

        log.info("Conexao reconfigurada para {} em {}:{}", dados.getBanco(), dados.getHost(), dados.getPorta());
        return estado();
    }

    /** Sem conexao, libera. Com conexao, exige atendente logado. */
    private void exigirLoginSeConectado() {
        if (conexao.isConectado() && Acesso.atualOuNulo() == null) {
            throw ApiException.naoAutenticado("Entre com seu código para alterar a conexão.");
        }
    }

    /** Campo de senha nulo ou vazio = mantem a senha gravada, so para o mesmo servidor gravado. */
    private static String senhaEfetiva(SetupDto.Conexao dados) {
        if (dados.getSenha() != null && !dados.getSenha().isEmpty()) return dados.getSenha();
        ParametroSistema p = new ParametroSistema();
        p.ler();
        if (!p.getBancoHost().equals(dados.getHost()) || !p.getBancoPorta().equals(dados.getPorta())) return dados.getSenha();
        return p.getBancoSenha();
    }
}

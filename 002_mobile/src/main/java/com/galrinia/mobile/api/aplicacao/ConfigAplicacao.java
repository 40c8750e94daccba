/*
 * Backs the app's configuration screen and print queue panel. Each read builds a new
 * ParametroSistema, loads it with ler(), and combines it with the company flag, the counter mode,
 * the printers installed on the host and the current order counters into one
 * ConfigDto.Configuracao. salvar copies only the fields the client sent into freshly loaded
 * parameters, validates the text options, persists them, has GerenciadorImpressao reload, and
 * returns a new read. The same read closes zerarContadores. Printer tests and queue actions go to
 * GerenciadorImpressao and FilaImpressaoService, and queue jobs are turned into DTOs by
 * Conversor.job.
 */
package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.dto.ConfigDto;
import com.galrinia.mobile.api.dto.FilaDto;
import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.modelo.ModoContadorPedido;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.repositorio.CaixaRepository;
import com.galrinia.mobile.repositorio.EmpresaRepository;
import com.galrinia.mobile.repositorio.ProdutoCategoriaRepository;
import com.galrinia.mobile.servico.ContadorPedidoService;
import com.galrinia.mobile.servico.FilaImpressaoService;
import com.galrinia.mobile.servico.GerenciadorImpressao;
import com.galrinia.mobile.util.pedido.RotuloContador;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigAplicacao {

    private static final Logger log = LoggerFactory.getLogger(ConfigAplicacao.class);

    /** Chave de {@code mobile.properties} com o nome que o app mostra. */
    public static final String CHAVE_NOME_APP = "geral.nome_app";
    /** Nomes aceitos para o app. */
    public static final List<String> NOMES_APP = Arrays.asList("COMANDA", "PEDIDOS");

    /** Chave de {@code mobile.properties} que liga o HTTPS. */
    public static final String CHAVE_HTTPS = "geral.https_ativo";

    /** Nome do app configurado (padrão COMANDA). Lido a cada chamada. */
    public static String nomeApp() {
        ParametroSistema p = new ParametroSistema();
        p.ler();
        // A missing key defaults to COMANDA, and the value is trimmed and upper-cased before the
        // check: " pedidos " gives PEDIDOS, while "BALCAO" is not in NOMES_APP and falls back to
        // COMANDA.
        String valor = p.getArquivo().getProperty(CHAVE_NOME_APP, "COMANDA").trim().toUpperCase();
        return NOMES_APP.contains(valor) ? valor : "COMANDA";
    }

    /** HTTPS ligado na configuração. Lido a cada chamada. */
    public static boolean httpsAtivoNaConfiguracao() {
        ParametroSistema p = new ParametroSistema();
        p.ler();
        // Boolean.parseBoolean is true only for "true" in any case, so a missing key, "1" or "yes"
        // all read as HTTPS off.
        return Boolean.parseBoolean(p.getArquivo().getProperty(CHAVE_HTTPS, "false").trim());
    }

    /** Setores aceitos no teste de impressora. */
    private static final List<String> SETORES = Arrays.asList("CUPOM", "BAR", "COZINHA", "DELIVERY", "CAIXA");

    /**
     * Field-injected collaborators. GerenciadorImpressao reloads parameters after a save and runs
     * printer tests, and FilaImpressaoService feeds the queue panel.
     */
    @Inject private EmpresaRepository empresaRepository;
    @Inject private ContadorPedidoService contadorPedidoService;
    @Inject private ProdutoCategoriaRepository produtoCategoriaRepository;
    @Inject private GerenciadorImpressao gerenciadorImpressao;
    @Inject private FilaImpressaoService filaImpressao;

    /** Lê a configuração ativa. */
    @Transactional
    public ConfigDto.Configuracao ler() {
        // A new ParametroSistema is loaded on every call, so a ler() at the end of salvar returns
        // what was just stored rather than a cached copy.
        ParametroSistema p = new ParametroSistema();
        p.ler();

        ConfigDto.Configuracao c = new ConfigDto.Configuracao();
        c.setImpressoras(new ConfigDto.Impressoras(
                p.getImpressoraCupons(),
                p.getImpressoraBar(),
                p.getImpressoraCozinha(),
                p.getImpressoraDelivery(),
                p.getImpressoraCaixa()));
        c.setNomeApp(nomeApp());
        c.setHttpsAtivo(httpsAtivoNaConfiguracao());

        // The literal is on the left, so a null stored value does not throw. Anything other than
        // COMANDA, including null, is reported as MESA.
        c.setTipoRotulo("COMANDA".equalsIgnoreCase(p.getTipoRotulo()) ? "COMANDA" : "MESA");
        // Same normalisation: only AMBOS passes through, and every other value, null included,
        // becomes NUMERO.
        c.setTipoAberturaMesa("AMBOS".equalsIgnoreCase(p.getTipoAberturaMesa()) ? "AMBOS" : "NUMERO");
        // Unlike the other options, this flag is resolved from the company record fetched through
        // empresaRepository, not from p.
        c.setImprimirAgrupadoPorCategoria(ParametroSistema.isImprimirAgrupadoPorCategoria(empresaRepository.pegarEmpresa()));

        // The stored text is turned into the enum. Both the name sent to the client and the
        // per-item numbering flag come from that single enum value.
        ModoContadorPedido modo = ModoContadorPedido.daConfiguracao(p.getModoContadorPedido());
        c.setModoContadorPedido(modo.name());
        c.setNumeracaoItemAItem(modo.numeraItemAItem());

        c.setFonteTriplaMesa(p.isFonteTriplaMesa());

        c.setEmpresa(new ConfigDto.DadosEmpresa(
                p.getNomeFantasiaEmpresa(), p.getCnpjEmpresa(),
                p.getRazaoSocialEmpresa(), p.getTelefoneEmpresa()));

        // Names of the print services the JVM can see, so the client can choose from real printer
        // names.
        c.setImpressorasInstaladas(impressorasInstaladas());
        // Counters are filled last, and this step also syncs the cash register before the counters
        // are read.
        carregarContadores(c);
        return c;
    }

    /** Salva a {@link ConfigDto.ConfiguracaoEditavel} e devolve a configuração atualizada. */
    @Transactional
    public ConfigDto.Configuracao salvar(ConfigDto.ConfiguracaoEditavel nova) {
        // The save starts from the values currently stored, so any field the client left null
        // keeps its value.
        ParametroSistema p = new ParametroSistema();
        p.ler();

        // When the printers block is present, all five printers are overwritten. A null name is
        // saved as an empty string, and other names are trimmed.
        if (nova.getImpressoras() != null) {
            p.setImpressoraCupons(texto(nova.getImpressoras().getCupons()));
            p.setImpressoraBar(texto(nova.getImpressoras().getBar()));
            p.setImpressoraCozinha(texto(nova.getImpressoras().getCozinha()));
            p.setImpressoraDelivery(texto(nova.getImpressoras().getDelivery()));
            p.setImpressoraCaixa(texto(nova.getImpressoras().getCaixa()));
        }
        if (nova.getNomeApp() != null) {
            // Validation runs before any write to disk. If this throws, p.salvar() is never
            // reached, and the earlier setters only touched this in-memory object.
            String nome = nova.getNomeApp().trim().toUpperCase();
            if (!NOMES_APP.contains(nome)) throw ApiException.invalido("Nome do app deve ser COMANDA ou PEDIDOS.");
            p.getArquivo().setProperty(CHAVE_NOME_APP, nome);
        }
        if (nova.getHttpsAtivo() != null) {
            p.getArquivo().setProperty(CHAVE_HTTPS, String.valueOf(nova.getHttpsAtivo()));
        }
        if (nova.getTipoRotulo() != null) {
            // Unlike nomeApp, this check is case-sensitive and does not trim, so "mesa" is
            // rejected.
            if (!Arrays.asList("MESA", "COMANDA").contains(nova.getTipoRotulo()))
                throw ApiException.invalido("Rótulo deve ser MESA ou COMANDA.");
            p.setTipoRotulo(nova.getTipoRotulo());
        }
        if (nova.getTipoAberturaMesa() != null) {
            if (!Arrays.asList("NUMERO", "AMBOS").contains(nova.getTipoAberturaMesa()))
                throw ApiException.invalido("Abertura deve ser NUMERO ou AMBOS.");
            p.setTipoAberturaMesa(nova.getTipoAberturaMesa());
        }
        // This boolean and fonteTriplaMesa below are applied on every save, without the null guard
        // the text fields have.
        p.setImprimirAgrupadoPorCategoria(nova.isImprimirAgrupadoPorCategoria());
        if (nova.getModoContadorPedido() != null) {
            // Passing the value through the enum means the stored text is always one of its
            // constant names.
            p.setModoContadorPedido(ModoContadorPedido.daConfiguracao(nova.getModoContadorPedido()).name());
        }
        p.setFonteTriplaMesa(nova.isFonteTriplaMesa());
        if (nova.getEmpresa() != null) {
            p.setNomeFantasiaEmpresa(nova.getEmpresa().getNomeFantasia());
            p.setCnpjEmpresa(nova.getEmpresa().getCnpj());
            p.setRazaoSocialEmpresa(nova.getEmpresa().getRazaoSocial());
            p.setTelefoneEmpresa(nova.getEmpresa().getTelefone());
        }

        // Parameters are persisted before the print manager reloads, so it reads the new printer
        // names. The final ler() returns the stored state to the client.
        p.salvar();
        gerenciadorImpressao.recarregarParametros();
        log.info("Configuracoes salvas no mobile.properties");
        return ler();
    }

    /** Zera os contadores agora e devolve a configuração atualizada. */
    @Transactional
    public ConfigDto.Configuracao zerarContadores() {
        // Resets through the counter service, then returns a full read so the client sees the
        // zeroed counters.
        contadorPedidoService.zerarAgora();
        return ler();
    }

    /** Manda um cupom de teste para a impressora. */
    public String testarImpressora(String impressora, String setor) {
        if (impressora == null || impressora.trim().isEmpty())
            throw ApiException.invalido("Informe a impressora.");
        // A null sector defaults to CUPOM. Upper-casing lets "bar" pass as BAR, while "balcao"
        // fails the check.
        String s = setor == null ? "CUPOM" : setor.toUpperCase();
        if (!SETORES.contains(s)) throw ApiException.invalido("Setor inválido.");
        try {
            gerenciadorImpressao.testarImpressao(impressora.trim(), s);
        } catch (Exception e) {
            throw ApiException.invalido("Erro ao testar: " + e.getMessage());
        }
        return "Teste enviado para: " + impressora.trim() + " (" + s + ")";
    }

    /** Painel da fila de impressão */
    public FilaDto.Fila fila() {
        // Pending, failed and history lists are each mapped with Conversor.job into the three
        // sections of the panel.
        return new FilaDto.Fila(
                filaImpressao.getPendentes().stream().map(Conversor::job).collect(Collectors.toList()),
                filaImpressao.getFalhas().stream().map(Conversor::job).collect(Collectors.toList()),
                filaImpressao.getHistorico().stream().map(Conversor::job).collect(Collectors.toList()));
    }

    /**
     * The id goes to the queue service unchanged. The confirmation text is returned whatever the
     * service did with it.
     */
    public String reimprimirJob(String id) {
        filaImpressao.reimprimir(id);
        return "Cupom devolvido para a fila.";
    }

    public String descartarJob(String id) {
        filaImpressao.descartar(id);
        return "Cupom descartado.";
    }

    /** Preenche os contadores de pedido com o nome de cada um. */
    private void carregarContadores(ConfigDto.Configuracao c) {
        // The sync runs first, so contadoresAtuais and caixaReferencia below both reflect the
        // register after syncing.
        contadorPedidoService.sincronizarCaixa();
        Map<String, Integer> contadores = contadorPedidoService.contadoresAtuais();
        // Category names are needed only to label counters whose keys depend on a category.
        Map<Long, String> categorias = descricoesDeCategoria(contadores.keySet());

        List<ConfigDto.Contador> lista = new ArrayList<>();
        // One Contador per map entry, in the map's own iteration order, labelled by
        // RotuloContador.
        for (Map.Entry<String, Integer> contador : contadores.entrySet()) {
            lista.add(new ConfigDto.Contador(
                    RotuloContador.doContador(contador.getKey(), categorias),
                    contador.getValue()));
        }
        c.setContadores(lista);

        Long caixa = contadorPedidoService.caixaReferencia();
        // The SEM_CAIXA_ABERTO sentinel sets semCaixaAberto to true and sends caixaReferencia as
        // null instead of the sentinel value.
        c.setSemCaixaAberto(CaixaRepository.SEM_CAIXA_ABERTO.equals(caixa));
        c.setCaixaReferencia(CaixaRepository.SEM_CAIXA_ABERTO.equals(caixa) ? null : caixa);
    }

    /**
     * Nome de cada categoria — só consulta o banco quando existe algum
     * contador que depende de categoria.
     */
    private Map<Long, String> descricoesDeCategoria(Collection<String> chaves) {
        Map<Long, String> descricoes = new HashMap<>();
        // If no key depends on a category, an empty map is returned and the database is not
        // queried.
        if (chaves.stream().noneMatch(RotuloContador::dependeDeCategoria)) return descricoes;
        try {
            for (ProdutoCategoria categoria : produtoCategoriaRepository.listarTodas()) {
                // Categories without an id are skipped. If two share an id, the one listed later
                // overwrites the earlier.
                if (categoria.getId() != null) descricoes.put(categoria.getId(), categoria.getDescricao());
            }
        } catch (Exception e) {
            // A failure is only logged, so the caller gets whatever names were collected before
            // it, possibly none.
            log.error("Erro ao carregar nomes das categorias para os contadores", e);
        }
        return descricoes;
    }

    private static List<String> impressorasInstaladas() {
        List<String> nomes = new ArrayList<>();
        try {
            // Null flavor and attributes ask for every print service. An exception is logged and
            // yields the names gathered so far.
            for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
                nomes.add(servico.getName());
            }
        } catch (Exception e) {
            log.error("Erro ao listar impressoras instaladas", e);
        }
        return nomes;
    }

    private static String texto(String valor) {
        // Turns null into an empty string and trims everything else, so " " is stored as "".
        return valor == null ? "" : valor.trim();
    }
}

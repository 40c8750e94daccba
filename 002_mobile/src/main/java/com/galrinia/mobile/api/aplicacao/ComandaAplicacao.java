package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.dto.MesaDto;
import com.galrinia.mobile.api.dto.VendaDto;
import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.api.seguranca.SessaoAtiva;
import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.comanda.Comanda;
import com.galrinia.mobile.modelo.dto.TaxaGarcom;
import com.galrinia.mobile.repositorio.EmpresaRepository;
import com.galrinia.mobile.repositorio.UsuarioRepository;
import com.galrinia.mobile.repositorio.VendaProdutoRepository;
import com.galrinia.mobile.repositorio.VendaRepository;
import com.galrinia.mobile.repositorio.comanda.ComandaRepository;
import com.galrinia.mobile.servico.ContadorPedidoService;
import com.galrinia.mobile.servico.GerenciadorImpressao;
import com.galrinia.mobile.servico.MesaServico;
import com.galrinia.mobile.servico.VendaServico;
import com.galrinia.mobile.util.pedido.DestinoImpressao;
import com.galrinia.mobile.util.pedido.agrupado.ImprimirPedidoAgrupado;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * A operação de comanda: abrir mesa/comanda, lançar um pedido e
 * imprimi-lo, reimprimir um item, enviar a prévia da conta, trocar e
 * unir mesas.
 */
@Component
public class ComandaAplicacao {

    private static final Logger log = LoggerFactory.getLogger(ComandaAplicacao.class);

    /** Estado de uma venda ainda aberta. */
    private static final String ANDAMENTO = "ANDAMENTO";

    @Inject private VendaRepository vendaRepository;

    @Inject private ComandaRepository comandaRepository;

    @Inject private VendaProdutoRepository vendaProdutoRepository;

    @Inject private EmpresaRepository empresaRepository;

    @Inject private UsuarioRepository usuarioRepository;

    @Inject private MesaServico mesaServico;

    @Inject private VendaServico vendaServico;

    @Inject private GerenciadorImpressao gerenciadorImpressao;

    @Inject private ContadorPedidoService contadorPedidoService;

    @Inject private MontadorItens montadorItens;

    @Inject private EntityManager manager;

    @Inject private Telas telas;

    @Transactional(readOnly = true)
    public List<MesaDto.MesaAberta> abertas() {
        List<Venda> vendas = Conversor.ordenarAbertas(vendaRepository.mesasAbertas());
        // Uma consulta só com a soma real dos itens — ver somaDosItens.
        Map<Long, BigDecimal> somas = somaDosItens(vendas);
        // somas.get gives null for a venda whose items are all cancelled or that has no items,
        // since the grouped query returns no row for it.
        return vendas.stream().map(v -> Conversor.mesaAberta(v, somas.get(v.getId())))
            .collect(Collectors.toList());
    }

    /** Total real das vendas pela SOMA dos itens NÃO cancelados, em UMA consulta. */
    private Map<Long, BigDecimal> somaDosItens(final List<Venda> vendas) {
        Map<Long, BigDecimal> somas = new HashMap<>();
        // Returns early so the query never runs with an empty in list.
        if (vendas.isEmpty()) {
            return somas;
        }
        final List<Long> ids = vendas.stream().map(Venda::getId).collect(Collectors.toList());
        final List<Object[]> linhas = manager.createQuery(
                "select vp.venda.id, sum(vp.total) from VendaProduto vp "
                + "where vp.venda.id in :ids "
                + "and (vp.cancelado is null or vp.cancelado = false) "
                + "group by vp.venda.id", Object[].class)
            .setParameter("ids", ids)
            .getResultList();
        for (Object[] linha : linhas) {
            // The casts expect the id as Long and the sum as BigDecimal. Another mapped type fails
            // here with ClassCastException.
            somas.put((Long) linha[0], (BigDecimal) linha[1]);
        }
        return somas;
    }

    /** Mesas/comandas disponíveis; a busca filtra por número. */
    @Transactional(readOnly = true)
    public List<MesaDto.MesaLivre> livres(final String filtro) {
        // A blank or null filter lists every free table. Otherwise the trimmed filter is passed
        // on.
        List<Comanda> mesas = StringUtils.isBlank(filtro)
                ? comandaRepository.mesasLivres()
                : comandaRepository.mesasPorNumeroLivre(filtro.trim());
        return Conversor.ordenarLivres(mesas).stream().map(Conversor::mesaLivre)
            .collect(Collectors.toList());
    }

    /**
     * Abre uma mesa/comanda pelo NÚMERO, quando ela já existe, ou por um
     * nome livre ({@code numero = -1}) quando o informado não é número.
     *
     * @throws ApiException conflito se a mesa já tem venda aberta
     */
    @Transactional
    public MesaDto.AbrirResposta abrir(final String identificacao, final SessaoAtiva sessao) {
        String rotulo = telas.rotulo();
        // Null and blank input are both rejected just below.
        String input = identificacao == null ? "" : identificacao.trim();
        if (input.isEmpty()) {
            throw ApiException.invalido("Informe o número ou nome da " + rotulo + "!");
        }

        boolean nomeLivre = false;
        Comanda comanda;
        try {
            // A sign and leading zeros are accepted, so "007" matches table 7. A number too large
            // for int throws NumberFormatException and is treated as a free name.
            final Integer numero = Integer.parseInt(input);
            // The repository is searched by text, then only a comanda whose number equals the
            // parsed value is kept.
            comanda = comandaRepository.mesasPorNumero(input).stream()
                .filter(c -> c.getNumero() != null && c.getNumero().equals(numero))
                .findFirst().orElse(null);
        } catch (final NumberFormatException naoNumero) {
            // Nome livre: não cria comanda no banco. Recusa se já há venda aberta
            // com esse nome; senão prepara uma venda sem comanda.
            List<Venda> abertas = vendaRepository.vendasAbertasPorNomeMesa(input);
            if (!abertas.isEmpty()) {
                throw ApiException.conflito(rotulo + " '" + input + "' já está aberta!")
                        .comVenda(abertas.get(0).getId());
            }
            comanda = new Comanda();
            // -1 marks a free-name table. trocar rejects numbers <= 0, so such a table can never
            // be a swap target.
            comanda.setNumero(-1);
            // The free name is kept upper-case and becomes the venda's name.
            comanda.setDescricao(input.toUpperCase());
            nomeLivre = true;
        }

        // Reached only on the numeric path, when no comanda has exactly that number.
        if (comanda == null) {
            throw ApiException.naoEncontrado(rotulo + " '" + input + "' não encontrada!");
        }

        // Confere no banco se a mesa já tem venda aberta (o nome livre já foi
        // conferido acima).
        if (!nomeLivre && comanda.getId() != null) {
            // Only a persisted comanda is checked here. The free-name path was already checked by
            // name.
            List<Venda> abertas = vendaRepository.mesasAbertasPorNumero(comanda);
            if (!abertas.isEmpty()) {
                throw ApiException.conflito(rotulo + " '" + input + "' já está aberta!")
                    .comVenda(abertas.get(0).getId());
            }
        }

        // The user is resolved before anything is written, so an unknown user aborts before the
        // comanda is reactivated.
        final Usuario usuario = usuario(sessao);
        Venda venda;
        if (nomeLivre) {
            venda = new Venda(usuario, comanda.getDescricao());
        } else {
            // Reativa a comanda, persiste e cria a venda com ela.
            comanda.setAtiva(true);
            comanda = mesaServico.salvar(comanda);
            venda = new Venda(usuario, comanda);
        }
        venda = vendaServico.salvar(venda);
        log.info("{} '{}' aberta por {} (venda {})", rotulo, input, sessao.getNome(), venda.getId());
        return new MesaDto.AbrirResposta(venda.getId(), venda.getNomeDaComanda(), rotulo + " '" + input + "' aberta...");
    }

    /** Detalhe de UMA venda: o que já foi lançado + a taxa vigente. */
    @Transactional(readOnly = true)
    public VendaDto.VendaDetalhe detalhe(final Long vendaId) {
        // A null or unknown id fails as not found.
        final Venda venda = venda(vendaId);
        final TaxaGarcom taxa = empresaRepository.taxaGarcom();
        return VendaDto.VendaDetalhe.builder()
            .id(venda.getId())
            .nome(venda.getNomeDaComanda())
            .comandaId(venda.getComanda() != null ? venda.getComanda().getId() : null)
            .estado(venda.getEstado())
            // Soma dos itens; sem ela, o total gravado.
            .total(Conversor.somaItens(venda.getItens()) != null
                ? Conversor.somaItens(venda.getItens())
                : Conversor.totalGravado(venda))
            // Itens mais recentes primeiro.
            .itens(Conversor.itensRecentesPrimeiro(venda.getItens()))
            .taxaGarcom(new VendaDto.TaxaGarcom(taxa.isAtiva(), taxa.percentualFormatado()))
            .build();
    }

    /**
     * Lança o pedido do carrinho na venda, atualiza o total e envia os
     * itens para impressão.
     */
    @Transactional
    public VendaDto.LancarResposta lancar(
        final Long vendaId,
        final List<VendaDto.ItemNovo> carrinho,
        final SessaoAtiva sessao
    ) {
        final Venda venda = vendaRepository.peloId(vendaId);
        if (venda == null) {
            throw ApiException.naoEncontrado("Venda não encontrada ou inválida.");
        }
        // Only a venda in ANDAMENTO accepts new items. Any other state is a conflict.
        if (!ANDAMENTO.equals(venda.getEstado())) {
            throw ApiException.conflito("A venda já está fechada");
        }
        // Sem comanda e sem nome de mesa em texto: venda anômala.
        final boolean semComanda = venda.getComanda() == null
                && StringUtils.isBlank(venda.getNumeroMesa());
        if (semComanda) {
            throw ApiException.conflito("Operação não localizou a " + telas.rotulo()
                    + ". Tente novamente!");
        }
        // Venda em andamento com a comanda inativa: reativa a comanda.
        final Comanda comanda = venda.getComanda();
        // A null ativa counts as inactive and is set to true as well.
        if (comanda != null && !Boolean.TRUE.equals(comanda.getAtiva())) {
            comanda.setAtiva(true);
            mesaServico.salvar(comanda);
            log.info("Mesa {} estava com ativa=false mas a venda {} segue ANDAMENTO "
                    + "— flag ressincronizada.", comanda.numeroDaMesa(), venda.getId());
        }

        final Usuario usuario = usuario(sessao);
        final List<VendaProduto> itens = montadorItens.montar(venda, carrinho, usuario);
        // After detach, the EntityManager no longer tracks changes to the venda. The items and the
        // total are persisted only through the explicit salvar and salvarTotal calls below.
        manager.detach(venda);

        final Empresa empresa = empresaRepository.pegarEmpresa();
        // The same flag drives numbering and the print path, so both follow a single reading of
        // the setting.
        final boolean agrupadoPorCategoria = ParametroSistema.isAgruparImpressaoPorCategoria(empresa);
        // Numera o pedido antes de gravar os itens.
        contadorPedidoService.numerarPedido(itens, agrupadoPorCategoria);

        for (final VendaProduto item : itens) {
            item.setUsuario(usuario);
            // O pedido é impresso logo abaixo; o item já sai marcado como impresso.
            item.setImpressoPedido(Boolean.TRUE);
            venda.adicionarItem(item);
            vendaProdutoRepository.salvar(item);
        }
        // Runs once, after every item has been added to the venda.
        vendaRepository.salvarTotal(venda);

        // Impressão agrupada por categoria ou item a item, cada um no destino
        // da sua impressora.
        if (agrupadoPorCategoria) {
            // Prints the whole batch grouped. Otherwise each item goes to the destination computed
            // for it without grouping.
            new ImprimirPedidoAgrupado().imprimir(empresa, itens, venda);
        } else {
            for (final VendaProduto item : itens) {
                // One print job per item, so items of the same order can reach different printers.
                gerenciadorImpressao.imprimirPedido(Collections.singletonList(item), venda,
                    DestinoImpressao.doItem(item, false));
            }
        }
        log.info("Pedido lancado na venda {} por {}: {} item(ns)", venda.getId(), sessao.getNome(), itens.size());
        return new VendaDto.LancarResposta("Pedido lançado com sucesso!", itens.size());
    }

    /**
     * Reimpressão manual de UM item da venda.
     */
    @Transactional
    public String reimprimirItem(final Long vendaId, final Long itemId, final SessaoAtiva sessao) {
        // Permission is checked before any lookup, so a user without it learns nothing about the
        // item.
        if (!sessao.isPodeReimprimir()) {
            throw ApiException.semPermissao("Você não tem permissão para reimprimir.");
        }
        VendaProduto item = vendaProdutoRepository.peloId(itemId);
        // The item must belong to the given venda. A mismatched or null vendaId is reported as not
        // found.
        if (item == null || item.getVenda() == null || !item.getVenda().getId().equals(vendaId)) {
            throw ApiException.naoEncontrado("Item não encontrado nesta venda.");
        }
        if (item.getObservacao() == null) {
            item.setObservacao("");
        }
        // Carrega os adicionais que a impressão (em outra thread) vai ler.
        item.getVendaProdutoAdicionalList().size();
        // Destino da reimpressão conforme o agrupamento atual.
        boolean agrupadoPorCategoria =
                ParametroSistema.isAgruparImpressaoPorCategoria(
                        empresaRepository.pegarEmpresa());
        // Unlike lancar, the destination follows the current grouping setting instead of always
        // being the ungrouped one.
        String destino =
                DestinoImpressao.doItem(item, agrupadoPorCategoria);
        gerenciadorImpressao.imprimirPedido(Collections.singletonList(item),
                item.getVenda(), destino, true);
        // Só grava o item se ainda não constava como impresso.
        if (!Boolean.TRUE.equals(item.getImpressoPedido())) {
            item.setImpressoPedido(Boolean.TRUE);
            vendaProdutoRepository.salvar(item);
        }
        return "Pedido enviado para reimpressão (Fila)..";
    }

    /**
     * Envia a prévia da conta para impressão. A taxa do garçom só entra se a
     * prévia foi pedida COM taxa E a taxa está ativa na empresa.
     */
    @Transactional(readOnly = true)
    public String previa(final Long vendaId, final boolean cobrarTaxaGarcom, final SessaoAtiva sessao) {
        final Venda venda = venda(vendaId);
        // A null or empty item list leaves nothing to preview.
        if (venda.getItens() == null || venda.getItens().isEmpty()) {
            throw ApiException.invalido("A " + telas.rotulo() + " não tem itens lançados ainda.");
        }
        TaxaGarcom taxa = null;
        if (cobrarTaxaGarcom) {
            final TaxaGarcom configurada = empresaRepository.taxaGarcom();
            // taxa stays null when it was not requested or is not active, and the preview then
            // prints without the fee.
            taxa = configurada.isAtiva() ? configurada : null;
        }

        // Carrega as coleções que a impressão vai ler.
        venda.getItens().forEach(i -> i.getVendaProdutoAdicionalList().size());
        // The payment lists may be null and are only touched when present.
        if (venda.getPagamentos() != null) venda.getPagamentos().size();
        if (venda.getPagamentosParciais() != null) venda.getPagamentosParciais().size();

        gerenciadorImpressao.imprimirPrevia(venda, sessao.getNome(), taxa);
        return taxa != null
            ? "Prévia com taxa do garçom enviada para impressão."
            : "Prévia enviada para impressão.";
    }

    /**
     * Troca a mesa/comanda da venda por outra que não esteja aberta.
     */
    @Transactional
    public String trocar(final Long vendaId, final Long comandaId, final SessaoAtiva sessao) {
        if (!sessao.isPodeTrocarMesa()) {
            throw ApiException.semPermissao("Você não tem permissão para trocar mesa/comanda.");
        }
        String rotulo = telas.rotulo();
        Venda venda = venda(vendaId);
        if (!ANDAMENTO.equals(venda.getEstado())) {
            throw ApiException.conflito("A venda já está fechada");
        }
        final Comanda destino = comandaId == null ? null : comandaRepository.peloId(comandaId);
        // Numbers <= 0 are rejected, which also excludes free-name tables (-1) as targets.
        if (destino == null || destino.getNumero() == null || destino.getNumero() <= 0) {
            throw ApiException.naoEncontrado(rotulo + " de destino não encontrada.");
        }
        // Choosing the venda's current table fails here too, since that table has this venda open.
        if (!vendaRepository.mesasAbertasPorNumero(destino).isEmpty()) {
            throw ApiException.conflito(rotulo + " " + destino.numeroDaMesa() + " já está aberta.");
        }
        // Captured before trocarMesa so the log and the message show the old name.
        String anterior = venda.getNomeDaComanda();
        venda.trocarMesa(destino);
        vendaRepository.salvar(venda);
        log.info("Venda {}: {} {} trocada para {} por {}", venda.getId(), rotulo,
            anterior, destino.numeroDaMesa(), sessao.getNome());
        return rotulo + " " + anterior + " trocada para " + rotulo + " " + destino.numeroDaMesa();
    }

    /**
     * Marca a venda para unir com a outra; as duas precisam estar abertas.
     */
    @Transactional
    public String unir(final Long vendaId, final Long outraVendaId, final SessaoAtiva sessao) {
        if (!sessao.isPodeUnirMesa()) {
            throw ApiException.semPermissao("Você não tem permissão para unir mesa/comanda.");
        }
        String rotulo = telas.rotulo();
        final Venda atual = venda(vendaId);
        final Venda outra = outraVendaId == null ? null : vendaRepository.peloId(outraVendaId);
        if (outra == null) {
            throw ApiException.naoEncontrado(rotulo + " para unir não encontrada.");
        }
        if (!ANDAMENTO.equals(atual.getEstado()) || !ANDAMENTO.equals(outra.getEstado())) {
            throw ApiException.conflito("As duas precisam estar abertas.");
        }
        // Não une a venda com ela mesma nem duas vendas da mesma comanda.
        final boolean mesma = atual.getId().equals(outra.getId())
            || (atual.getComanda() != null && outra.getComanda() != null
                && atual.getComanda().getId().equals(outra.getComanda().getId()));
        if (mesma) {
            throw ApiException.invalido("Comandas não podem ser a mesma");
        }
        atual.unirMesa(outra);
        vendaRepository.salvar(atual);
        // Pending changes from unirMesa are written to the database before salvarTotal runs.
        manager.flush();
        vendaRepository.salvarTotal(atual);
        log.info("Venda {} marcada para unir com {} por {}", atual.getId(), outra.getId(), sessao.getNome());
        return rotulo + " " + atual.getNomeDaComanda() + " unida com " + rotulo + " " + outra.getNomeDaComanda();
    }

    private Venda venda(final Long id) {
        // A null id fails as not found without querying the repository.
        final Venda venda = id == null ? null : vendaRepository.peloId(id);
        if (venda == null) {
            throw ApiException.naoEncontrado("Venda não encontrada.");
        }
        return venda;
    }

    private Usuario usuario(final SessaoAtiva sessao) {
        // A session whose user no longer exists is answered as unauthenticated, asking the user to
        // log in again.
        final Usuario usuario = usuarioRepository.peloId(sessao.getUsuarioId());
        if (usuario == null) {
            throw ApiException.naoAutenticado("Usuário não encontrado. Entre novamente.");
        }
        return usuario;
    }
}

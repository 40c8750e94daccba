/*
 * Builds ESC/POS receipt bytes for three kinds of ticket: per-sector order slips, delivery coupons
 * and bill previews. It also sends a test page. Each ticket is drawn into an in-memory buffer
 * through EscPosDriver by a chain of print helpers. The three ticket methods return at once and do
 * their work on a single-thread executor. There they reload the shared ParametroSistema, pick a
 * printer name from it, render the bytes and hand description, printer name and bytes to
 * FilaImpressaoService. Only the test print talks to javax.print directly and synchronously. init
 * must run before any ticket method, since it creates the executor and the parameters.
 */
package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.modelo.dto.TaxaGarcom;
import com.galrinia.mobile.util.print.EscPosDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Application-scoped CDI bean, so one instance, with its executor and parameter object, serves
 * every caller in the application.
 */
@ApplicationScoped
public class GerenciadorImpressao {

    private static final Log log = LogFactory.getLog(GerenciadorImpressao.class);

    /**
     * Created in init as a single-thread executor, so submitted print jobs run one after another
     * in submission order and their buffers never interleave.
     */
    private ExecutorService printQueue;
    /**
     * Configuration object read in init and read again at the start of every queued job, so
     * printer names and label settings changed elsewhere apply to the next ticket.
     */
    private ParametroSistema parametroSistema;
    @Inject
    private FilaImpressaoService filaImpressao;
    private static final int COLUNAS = 48;

    /**
     * Runs after injection; until it has run, printQueue and parametroSistema are null and every
     * ticket method would fail with a NullPointerException.
     */
    @PostConstruct
    public void init() {
        printQueue = Executors.newSingleThreadExecutor();
        parametroSistema = new ParametroSistema();
        parametroSistema.ler(); // Leitura automática dos parâmetros
    }
    
    /**
     * Rereads configuration into the same ParametroSistema instance rather than replacing it, so
     * every method holding the field sees the new values.
     */
    public void recarregarParametros() {
        parametroSistema.ler();
    }

    /**
     * shutdown lets jobs already queued finish but refuses new ones, so a ticket submitted after
     * this throws RejectedExecutionException in the caller's thread.
     */
    @PreDestroy
    public void shutdown() {
        if (printQueue != null && !printQueue.isShutdown()) {
            printQueue.shutdown();
        }
    }

    /**
     * Convenience overload: not a reprint, no category banner.
     */
    public void imprimirPedido(List<VendaProduto> itens, Venda venda, String tipoImpressora) {
        imprimirPedido(itens, venda, tipoImpressora, false, null);
    }

    /**
     * Convenience overload with no category banner.
     */
    public void imprimirPedido(List<VendaProduto> itens, Venda venda, String tipoImpressora, boolean isReprint) {
        imprimirPedido(itens, venda, tipoImpressora, isReprint, null);
    }

    /**
     * Convenience overload for a category-specific slip that is never a reprint.
     */
    public void imprimirPedido(List<VendaProduto> itens, Venda venda, String tipoImpressora, String nomeCategoria) {
        imprimirPedido(itens, venda, tipoImpressora, false, nomeCategoria);
    }

    /**
     * Returns as soon as the job is queued; any exception inside the job is only logged, so
     * callers cannot learn that a slip failed. tipoImpressora selects the printer (BAR, COZINHA,
     * DELIVERY, anything else meaning the coupon printer) and is also printed as the destination
     * line.
     */
    public void imprimirPedido(List<VendaProduto> itens, Venda venda, String tipoImpressora, boolean isReprint, String nomeCategoria) {
        printQueue.submit(() -> {
            try {
                // Reloads on the worker thread so the printer lookup below uses current settings.
                recarregarParametros(); // Recarrega configuração de impressão
                String printerName = getPrinterNameByType(tipoImpressora);
                
                // All commands accumulate in this buffer; nothing reaches a printer until the
                // bytes are handed to the queue service at the end.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                EscPosDriver driver = new EscPosDriver(buffer);
                
                // The header calls driver.init, so it must come first in the buffer.
                printHeader(driver, venda, itens, isReprint, nomeCategoria);
                
                // Destino explícito no corpo do pedido
                driver.setSize("double_height");
                driver.setBold(true);
                driver.setAlign("center");
                // texto strips accents and uppercases, e.g. destination "cozinha" prints as
                // "DESTINO: COZINHA".
                driver.println(texto("DESTINO: " + tipoImpressora));
                driver.setSize("normal");
                driver.setBold(false);
                driver.println("------------------------------------------------");

                // Non-delivery mode: items are centred with quantity and name only, no prices.
                printItens(driver, itens);
                // The footer ends with the paper cut, so nothing may be printed after it.
                printFooter(driver, venda, itens);
                
                // Queue label, e.g. tipoImpressora "BAR", no label configured and comanda name "7"
                // with a reprint gives "PEDIDO BAR — Mesa 7 (REIMPRESSAO)".
                String descricao = "PEDIDO " + tipoImpressora + " — " + (parametroSistema.getTipoRotulo() != null ? parametroSistema.getTipoRotulo() : "Mesa") + " " + venda.getNomeDaComanda() + (isReprint ? " (REIMPRESSAO)" : "");
                filaImpressao.enfileirar(descricao, printerName, buffer.toByteArray());
                
            } catch (Exception e) {
                log.error("Erro ao imprimir pedido (Async)", e);
            }
        });
    }

    /**
     * Printer choice: the kitchen printer when the sale's flag is exactly TRUE (null counts as
     * false), otherwise the delivery printer. If the chosen name is null or empty, the cashier
     * printer is used instead. Like the order slip, failures are only logged.
     */
    public void imprimirCupomDelivery(Venda venda, boolean reimpressao) {
        printQueue.submit(() -> {
            try {
                recarregarParametros();
                String printerName;
                if (Boolean.TRUE.equals(venda.getImprimirNoDeliveryNaCozinha())) {
                    printerName = parametroSistema.getImpressoraCozinha();
                } else {
                    printerName = parametroSistema.getImpressoraDelivery();
                }

                if (printerName == null || printerName.isEmpty()) {
                    log.error("Impressora Delivery não configurada, impresso na impressora do caixa");
                    printerName = parametroSistema.getImpressoraCaixa();
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                EscPosDriver driver = new EscPosDriver(buffer);
                
                // No category banner on delivery coupons; the sale's own items drive the order
                // number, user and date shown in the header.
                printHeader(driver, venda, venda.getItens(), reimpressao);
                
                // Bloco 1: NOME DO CLIENTE e OBS
                driver.setAlign("center");
                driver.setBold(true);
                driver.setSize("big");
                // The sale description is printed as the customer name.
                driver.println(texto("CLIENTE: " + venda.getDescricao()));
                
                if (venda.getObservacao() != null && !venda.getObservacao().isEmpty()) {
                     driver.println("");
                     driver.println(texto("OBS: " + venda.getObservacao()));
                }
                driver.setSize("normal");
                driver.setBold(false);
                driver.println("------------------------------------------------");

                // Bloco 2: ITENS (Alfabetico)
                driver.println(""); // Adiciona espaço em branco (enter)
                driver.setSize("big");
                driver.setBold(true);
                driver.setAlign("left");
                driver.println("ITENS");
                driver.setSize("normal");
                driver.setBold(false);

                // Ordena itens alfabeticamente
                List<VendaProduto> itensOrdenados = new ArrayList<>(venda.getItens());
                // Sorts a copy so the sale's own item list keeps its order; every item must have a
                // product with a non-null description or the comparator throws.
                itensOrdenados.sort((i1, i2) -> i1.getProduto().getDescricao().compareToIgnoreCase(i2.getProduto().getDescricao()));
                
                // Delivery mode prints each item left-aligned with an extra unit-price and
                // line-total row.
                printItens(driver, itensOrdenados, true);
                
                // Bloco 3: Total (abaixo da lista de itens)
                driver.setAlign("center");
                driver.println(""); // Espaço
                driver.setAlign("left");
                driver.setBold(true);
                driver.setSize("big");
                // The sale total goes through formatCurrency, so a null total prints "0,00".
                driver.println("TOTAL: " + formatCurrency(venda.getTotal()));
                driver.setBold(false);
                driver.setSize("normal");

                // Bloco 4: Pagamento
                if (venda.getPagamentos() != null && !venda.getPagamentos().isEmpty()) {
                    driver.println(""); // Espaço
                    driver.setBold(true);
                    driver.setAlign("left");
                    driver.setSize("big");
                    driver.println("PAGAMENTO:");
                    
                    // The lambda cannot throw IOException, so each failed payment line is logged
                    // and the remaining payments are still written.
                    venda.getPagamentos().forEach(pg -> {
                       try {
                           driver.println(texto("- " + pg.getTipoPagamento().getNome()));
                        } catch (IOException e) {
                            log.error("Erro imprimindo pagamento "+pg.getTipoPagamento().getNome(), e);
                        }
                    });
                    driver.setSize("normal");
                }
                
                // Bloco 5: Rodape
                driver.println("\n");
                driver.setAlign("center");
                driver.setFontB(true);
                driver.println("EXEMPLO TECNOLOGIA 00 0000-0000");
                driver.setFontB(false);
                driver.println("\n\n");
                driver.cut();
                
                // Queue label uses the customer description, e.g. "DELIVERY — Maria
                // (REIMPRESSAO)".
                String descricao = "DELIVERY — " + venda.getDescricao() + (reimpressao ? " (REIMPRESSAO)" : "");
                filaImpressao.enfileirar(descricao, printerName, buffer.toByteArray());
                
            } catch (Exception e) {
                log.error("Erro ao imprimir cupom delivery", e);
            }
        });
    }

    /**
     * Remove acentos de uma string para evitar caracteres corrompidos em impressoras térmicas ESC/POS.
     */
    public static String removeAccents(String str) {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // then deletes, e.g. "Permanência" becomes "Permanencia" and "ç" becomes "c". Null passes
        // through as null.
        if (str == null) return null;
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Normaliza texto para impressão ESC/POS:
     * - Remove acentos (evita caracteres corrompidos)
     * - Converte para MAIÚSCULAS (maiusculizado)
     */
    private static String texto(String str) {
        // Accent removal happens before uppercasing, e.g. "Garçom: joão" becomes "GARÇOM" without
        // the cedilla, giving "GARCOM: JOAO".
        String semAcento = removeAccents(str);
        return semAcento == null ? null : semAcento.toUpperCase();
    }

    /**
     * Preview without waiter name or service charge.
     */
    public void imprimirPrevia(Venda venda) {
        imprimirPrevia(venda, null);
    }

    /**
     * Preview without service charge.
     */
    public void imprimirPrevia(Venda venda, String nomeGarcom) {
        imprimirPrevia(venda, nomeGarcom, null);
    }

    /**
     * Bill preview for the table, printed on the cashier printer or, when that is null or empty,
     * the coupon printer. Simple items are merged per product, the service charge is optionally
     * added, and payments already made are listed with the balance still due. Errors are only
     * logged.
     */
    public void imprimirPrevia(Venda venda, String nomeGarcom, TaxaGarcom taxaGarcom) {
        printQueue.submit(() -> {
            try {
                recarregarParametros();
                // Prioridade: Caixa -> Cupons
                String printerName = parametroSistema.getImpressoraCaixa();
                if (printerName == null || printerName.isEmpty()) {
                    printerName = parametroSistema.getImpressoraCupons();
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                EscPosDriver driver = new EscPosDriver(buffer);
                
                // Header simplificado da prévia
                driver.setAlign("center");
                driver.setBold(true);
                driver.setSize("normal");
                
                // Imprime o Nome Fantasia quando existir (senão, o nome padrão)
                if (parametroSistema.getNomeFantasiaEmpresa() != null) {
                    driver.setSize("big");
                    driver.println(parametroSistema.getNomeFantasiaEmpresa());
                } else {
                    driver.setSize("normal");
                    driver.println("EXEMPLO TECNOLOGIA");
                }
                
                driver.setBold(false);
                driver.setSize("normal");
                driver.println("------------------------------------------------");

                // Mesa (primeiro)
                driver.setAlign("center");
                driver.setSize("big");
                driver.setBold(true);
                // The label reads "Comanda" only when the configured label type equals COMANDA in
                // any case; otherwise "Mesa".
                if (venda.getComanda() != null) {
                    String label = "Mesa";
                    if ("COMANDA".equalsIgnoreCase(parametroSistema.getTipoRotulo())) {
                        label = "Comanda";
                    }
                    driver.println(label + ": " + venda.getComanda().numeroDaMesa());
                } else if (venda.getNumeroMesa() != null) {
                    driver.println("Mesa/Cmd: " + venda.getNumeroMesa());
                }

                // Abertura e Permanência
                driver.setAlign("left");
                driver.setSize("double_height");
                driver.setBold(false);
                
                // Opening time falls back from the sale date to the earliest non-null launch time
                // among the items, then to now. For example, items launched at 19:10 and 18:45
                // with no sale date give 18:45.
                Date dataAbertura = venda.getDataVenda();
                if (dataAbertura == null && venda.getItens() != null && !venda.getItens().isEmpty()) {
                     dataAbertura = venda.getItens().stream()
                        .map(VendaProduto::getDataHoraLancamento)
                        .filter(Objects::nonNull)
                        .min(Date::compareTo)
                        .orElse(new Date());
                } else if (dataAbertura == null) {
                     dataAbertura = new Date();
                }
                driver.println("Abertura: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dataAbertura));

                Date dataReferencia = dataAbertura;
                if (dataReferencia == null && venda.getItens() != null && !venda.getItens().isEmpty()) {
                     dataReferencia = venda.getItens().stream()
                        .map(VendaProduto::getDataHoraLancamento)
                        .filter(Objects::nonNull)
                        .min(Date::compareTo)
                        .orElse(new Date());
                } else if (dataReferencia == null) {
                     dataReferencia = new Date();
                }

                // Elapsed minutes are truncated by integer division and then split. For example,
                // 135 minutes 50 seconds gives 135 min, then 2 h and 15 min, printed as "02h
                // 15min".
                long diff = new Date().getTime() - dataReferencia.getTime();
                long diffMinutes = diff / (60 * 1000);
                long diffHours = diffMinutes / 60;
                long remainMinutes = diffMinutes % 60;
                String timeStr = String.format("%02dh %02dmin", diffHours, remainMinutes);
                // Accents removed but case kept, so this line prints as "Permanencia: 02h 15min".
                driver.println(removeAccents("Permanência: " + timeStr));

                // Nome do Garçom (opcional)
                if (nomeGarcom != null && !nomeGarcom.trim().isEmpty()) {
                    // Blank or whitespace-only waiter names are skipped.
                    driver.println(texto("Garçom: " + nomeGarcom));
                }

                // Reset Align/Size
                driver.setSize("normal");
                driver.println("------------------------------------------------");
                driver.setAlign("center");

                driver.setBold(true);
                driver.setSize("big");
                driver.println("*** PREVIA DE CONTA ***");
                driver.setSize("normal");
                driver.setBold(false);
                driver.setAlign("center");
                driver.println("------------------------------------------------");
                
                // Itens com agrupamento (Simples vs Complexos)
                // Separar itens com observação ou adicionais dos itens simples
                Map<Boolean, List<VendaProduto>> partitioned = venda.getItens().stream()
                        .collect(Collectors.partitioningBy(i -> (i.getObservacao() == null || i.getObservacao().isEmpty()) 
                                                              && (i.getVendaProdutoAdicionalList() == null || i.getVendaProdutoAdicionalList().isEmpty())));

                List<VendaProduto> itensSimples = partitioned.get(true);
                List<VendaProduto> itensComplexos = partitioned.get(false);

                // Agrupar itens simples por Produto
                Collection<VendaProduto> itensSimplesAgrupados = itensSimples.stream()
                        .collect(Collectors.toMap(
                                i -> i.getProduto().getId(),
                                this::cloneVendaProduto,
                                (i1, i2) -> {
                                    i1.setQuantidade(i1.getQuantidade().add(i2.getQuantidade()));
                                    if (i1.getTotal() != null && i2.getTotal() != null) {
                                        i1.setTotal(i1.getTotal().add(i2.getTotal()));
                                    }
                                    return i1;
                                }
                        )).values();

                // Combinar listas e ordenar por nome
                List<VendaProduto> finalItemsToPrint = new ArrayList<>(itensSimplesAgrupados);
                finalItemsToPrint.addAll(itensComplexos);

                // Ordenar alfabeticamente pela descrição do produto
                finalItemsToPrint.sort((i1, i2) -> {
                    String n1 = i1.getProduto().getDescricao();
                    String n2 = i2.getProduto().getDescricao();
                    return n1.compareToIgnoreCase(n2);
                });

                // Regra: se taxa por item estiver ativa, incorpora no total exibido do item
                TaxaGarcom taxaNoItem = (taxaGarcom != null && taxaGarcom.isExibirNoItem()) ? taxaGarcom : null;

                for (VendaProduto item : finalItemsToPrint) {
                    printPreviaItem(driver, item, taxaNoItem);
                }
                
                driver.println("");
                
                // Subtotal + taxa de garçom + total final
                BigDecimal subtotal = venda.getTotal() != null ? venda.getTotal() : BigDecimal.ZERO;
                // The charge is computed from every original item total, not from the merged
                // lines, and added once to the sale total. A null sale total counts as zero.
                BigDecimal taxa = (taxaGarcom == null) ? BigDecimal.ZERO : taxaGarcom.taxaDosItens(
                        venda.getItens().stream().map(VendaProduto::getTotal).collect(Collectors.toList()));
                BigDecimal totalDaConta = subtotal.add(taxa);

                // Subtotal and charge lines appear only when the charge is positive; otherwise
                // only TOTAL is printed.
                if (taxa.signum() > 0) {
                    driver.setBold(false);
                    driver.setSize("double_height");
                    driver.setAlign("right");
                    driver.println("SUBTOTAL: " + formatCurrency(subtotal));
                    driver.println("TAXA DE GARCOM (" + taxaGarcom.percentualFormatado() + "): " + formatCurrency(taxa));
                    driver.setSize("normal");
                }
                driver.setAlign("right");
                driver.setBold(true);
                driver.setSize("big");
                driver.println("TOTAL: " + formatCurrency(totalDaConta));

                driver.setBold(false);
                driver.setSize("normal");
                
                // Coletar pagamentos
                List<String[]> allPaymentsList = new ArrayList<>();
                
                if (venda.getPagamentos() != null) {
                    venda.getPagamentos().stream()
                        .filter(p -> p.getValor() != null && p.getValor().compareTo(BigDecimal.ZERO) > 0)
                        .forEach(p -> {
                            String name = p.getTipoPagamento() != null ? p.getTipoPagamento().getNome() : "-";
                            allPaymentsList.add(new String[]{name, p.getValor().toPlainString()});
                        });
                }
                
                if (venda.getPagamentosParciais() != null) {
                     venda.getPagamentosParciais().stream()
                        .filter(p -> p.getValor() != null && p.getValor().compareTo(BigDecimal.ZERO) > 0)
                         .forEach(p -> {
                            String name = p.getTipoPagamento() != null ? p.getTipoPagamento().getNome() : "-";
                            allPaymentsList.add(new String[]{name, p.getValor().toPlainString()});
                        });
                }

                if (!allPaymentsList.isEmpty()) {
                     driver.setSize("normal"); 
                     driver.setBold(false);
                     driver.setAlign("left"); // Force Align Left to draw clean line
                     driver.println("------------------------------------------------"); 
                     
                     // Header small
                     driver.setSize("normal");
                     driver.setBold(true);
                     driver.setAlign("right");
                     driver.println("PAGAMENTOS REALIZADOS:");
                     driver.setBold(false);
                     
                     BigDecimal totalPago = BigDecimal.ZERO;
                     
                     // Print payments
                     for (String[] pay : allPaymentsList) {
                        // Rounds to cents with HALF_DOWN, so an exact half goes down: 10.005
                        // becomes 10.00 while 10.006 becomes 10.01. The rounded values are what JA
                        // PAGO sums.
                        BigDecimal val = new BigDecimal(pay[1]).setScale(2, RoundingMode.HALF_DOWN);
                        driver.setSize("double_height");
                        driver.setAlign("right");
                        driver.println(pay[0] + ": " + formatCurrency(val));
                        totalPago = totalPago.add(val);
                    }
                    
                    // Separator before Balances
                    driver.setSize("normal");
                    driver.setBold(false);
                    driver.setAlign("left");
                    driver.println("------------------------------------------------");
                    
                    // JA PAGO
                    driver.setSize("double_height");
                    driver.setBold(true);
                    driver.setAlign("right");
                    driver.println("JA PAGO:   " + formatCurrency(totalPago));
                    
                    // RESTANTE
                    BigDecimal restante = totalDaConta.subtract(totalPago);
                    
                    if (restante.compareTo(BigDecimal.ZERO) > 0) {
                        driver.setSize("big");
                        driver.setBold(true);
                        driver.setAlign("right");
                        driver.println("RESTANTE: " + formatCurrency(restante));
                    }
                    
                    // Reseta formatacao padrao
                    driver.setSize("normal");
                    driver.setBold(false);
                    driver.setAlign("left");
                }
                
                // Rodapé
                driver.println("\n");
                driver.setAlign("center");
                driver.setBold(true);
                driver.setSize("normal");
                driver.println("EXEMPLO TECNOLOGIA 00 0000-0000");
                driver.setBold(false);
                driver.println("\n\n");
                driver.cut();
                
                // Queue label uses the same table number source as the header block above.
                String mesa = venda.getComanda() != null ? venda.getComanda().numeroDaMesa() : venda.getNumeroMesa();
                filaImpressao.enfileirar("PREVIA — Mesa/Cmd " + mesa, printerName, buffer.toByteArray());
                
            } catch (Exception e) {
                log.error("Erro ao imprimir prévia", e);
            }
        });
    }

    /**
     * Copies only product, quantity, unit value and total. Observation, add-ons, order number and
     * user are left out, which is acceptable because merged items have no observation or add-ons.
     * The merge function then mutates this copy, not the original.
     */
    private VendaProduto cloneVendaProduto(VendaProduto original) {
        VendaProduto clone = new VendaProduto();
        clone.setProduto(original.getProduto());
        clone.setQuantidade(original.getQuantidade());
        clone.setValor(original.getValor()); 
        clone.setTotal(original.getTotal());
        return clone;
    }

    /**
     * Header without a category banner.
     */
    private void printHeader(EscPosDriver driver, Venda venda, List<VendaProduto> itens, boolean reimpressao) throws IOException {
        printHeader(driver, venda, itens, reimpressao, null);
    }

    /**
     * Resets the printer with init, then prints trade name, reprint banner, optional category, the
     * table or delivery identifier, user and date. The order number is taken from the first item
     * with a positive order number, else the sale's positive delivery number, else the comanda's
     * table number, else "?". For example, items without numbers on a delivery sale numbered 42
     * give "DELIVERY: 42".
     */
    private void printHeader(EscPosDriver driver, Venda venda, List<VendaProduto> itens, boolean reimpressao, String nomeCategoria) throws IOException {
        driver.init();
        driver.setAlign("center");
        driver.setBold(true);
        // Imprime o Nome Fantasia primeiro (quando existir)
        if (parametroSistema.getNomeFantasiaEmpresa() != null) {
            driver.setSize("big");
            driver.setAlign("center");
            driver.println(texto(parametroSistema.getNomeFantasiaEmpresa()));
            driver.println("");
        }
        
        if (reimpressao) {
             driver.setSize("double_height");
             driver.setAlign("center");
             driver.println("*** REIMPRESSAO ***");
             driver.println("");
        }
        
        driver.setSize("normal");
        driver.setBold(false);
        driver.println("");
        driver.setAlign("center");
        driver.setBold(true);
        
        // Extrair numero do pedido
        String numeroPedido = "?";
        boolean encontrouNumeroNoItem = false;
        
        if (itens != null && !itens.isEmpty()) {
            for (VendaProduto ip : itens) {
                if (ip.getNumeroPedido() != null && ip.getNumeroPedido().intValue() > 0) {
                    numeroPedido = String.valueOf(ip.getNumeroPedido());
                    encontrouNumeroNoItem = true;
                    break;
                }
            }
        }
        
        if (!encontrouNumeroNoItem) {
            if (venda.getNumeroDelivery() != null && venda.getNumeroDelivery().intValue() > 0) {
                numeroPedido = String.valueOf(venda.getNumeroDelivery());
            } else if (venda.getComanda() != null) {
                numeroPedido = venda.getComanda().numeroDaMesa();
            }
        }
        
        boolean isDelivery = venda.ehDelivery();
        
        // Nome da Categoria para impressora individual
        if (nomeCategoria != null && !nomeCategoria.isEmpty()) {
            driver.setAlign("center");
            driver.setBold(true);
            driver.setSize("big");
            driver.println(texto(">>> " + nomeCategoria + " <<<"));
            driver.setSize("normal");
            driver.setBold(false);
            driver.println("------------------------------------------------");
            driver.setAlign("center");
            driver.setBold(true);
        }
        
        // Delivery sales show the resolved order number. Other sales show the table or comanda
        // label, possibly in triple size, and print nothing when neither comanda nor table number
        // exists.
        if (isDelivery) {
            driver.setSize("big");
            driver.println(texto("DELIVERY: " + numeroPedido));
        } else {
            driver.setBold(true);
            if (venda.getComanda() != null) {
                String label = "Mesa";
                if ("COMANDA".equalsIgnoreCase(parametroSistema.getTipoRotulo())) {
                    label = "Comanda";
                }
                // Regra altura (big): mesa/comanda até 16 caracteres ocupam o dobro (triple), se configurado
                printlnMaiorQueCouber(driver, texto(label + ": " + venda.getComanda().numeroDaMesa()));
            }
            else if (venda.getNumeroMesa() != null) printlnMaiorQueCouber(driver, texto("Mesa/Cmd: " + venda.getNumeroMesa()));
            driver.println("");
        }
        
        // Tamanho maior para Garçom / Atendente e Data
        driver.setSize("double_height");
        
        // Usuário (Nome do Lançador, não necessariamente do aparelho que está imprimindo)
        Usuario usuarioImpressao = venda.getUsuario();
        if (itens != null && !itens.isEmpty()) {
            Usuario itemUser = itens.get(0).getUsuario();
            if (itemUser != null) usuarioImpressao = itemUser;
        }

        if (usuarioImpressao != null) {
             // Delivery tickets call the user "Atendente", all others "Garçom"; texto turns the
             // latter into GARCOM.
             String label = isDelivery ? "Atendente" : "Garçom";
             driver.println(texto(label + ": " + usuarioImpressao.getNome()));
        }
        
        // Date source order: first item's launch time, then the sale date, then the current time.
        driver.setSize("double_height");
        String dateStr = "";
        if (itens != null && !itens.isEmpty() && itens.get(0).getDataHoraLancamento() != null) {
             dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(itens.get(0).getDataHoraLancamento());
        } else if (venda.getDataVenda() != null) {
             dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(venda.getDataVenda());
        } else {
             dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
        }
        driver.println(texto("Data: " + dateStr));
        
        driver.setSize("normal");
        driver.setBold(false);
        driver.println("------------------------------------------------");
    }
    
    /**
     * Uses triple size only when the setting is on and the line has at most 16 characters. "MESA:
     * 12" (8 characters) prints triple, while "COMANDA: JOAO DA SILVA" (22 characters) or a null
     * line prints big.
     */
    private void printlnMaiorQueCouber(EscPosDriver driver, String linha) throws IOException {
        // Com fonte tripla ativa, "mesa ou comanda" (até 16 caracteres) sai com o dobro da altura do "big"
        if (parametroSistema.isFonteTriplaMesa() && linha != null && linha.length() <= 16) {
             driver.setSize("triple");
             driver.println(linha);
        } else {
             driver.setSize("big");
             driver.println(linha);
        }
    }

    private void printItens(EscPosDriver driver, List<VendaProduto> itens) throws IOException {
        printItens(driver, itens, false);
    }

    /**
     * Always passes simplePrice false, so add-ons and observations are printed for every item in
     * both modes.
     */
    private void printItens(EscPosDriver driver, List<VendaProduto> itens, boolean isDelivery) throws IOException {
        for (VendaProduto item : itens) {
            printSingleItem(driver, item, false, isDelivery);
        }
    }

    private void printSingleItem(EscPosDriver driver, VendaProduto item, boolean simplePrice) throws IOException {
        printSingleItem(driver, item, simplePrice, false);
    }

    /**
     * Prints "QTDX PRODUCT" in big bold type, then in delivery mode a price row, then add-ons and
     * observation unless simplePrice is set. It finishes by resetting to normal size and left
     * alignment with a blank line, so the next item starts from a known state.
     */
    private void printSingleItem(EscPosDriver driver, VendaProduto item, boolean simplePrice, boolean isDelivery) throws IOException {
        driver.setSize("big");
        driver.setBold(true);
        
        if (isDelivery) {
             driver.setAlign("left");
        } else {
             driver.setAlign("center"); // Descricao produto em destaque
        }
        
        // Formato QTD X PRODUTO (Ex: 1X BURGUER)
        BigDecimal qtd = item.getQuantidade();
        // Quantidade: se inteira, usa %.0f; se fracionada, 3 casas truncadas com vírgula
        boolean isInteiro = qtd.stripTrailingZeros().scale() <= 0;
        // Whole quantities print without decimals, e.g. 2.000 gives "2" and 10 gives "10".
        // Fractional ones are truncated to three places with a comma, e.g. 1.5 gives "1,500" and
        // 0.3333 gives "0,333".
        String qtdFormatada = isInteiro ? String.format("%.0f", qtd) : qtd.setScale(3, RoundingMode.DOWN).toString().replace(".", ",");
        
        String linhaProduto = String.format("%sX %s", 
                qtdFormatada, 
                texto(item.getProduto().getDescricao()));
        
        driver.println(linhaProduto);

        // MODO DELIVERY: Linha adicional com valor unitário e total do item
        if (isDelivery) {
             String unitario = formatCurrency(item.getValor());
             String totalLinha = formatCurrency(item.getTotal());
             
             // Ex: 1 UN X R$ 46,90 = R$ 46,90
             String subTotal = String.format("   %s UN X %s = %s", qtdFormatada, unitario, totalLinha);
             driver.setSize("normal"); // Fonte menor para detalhe
             driver.setBold(false);
             driver.println(subTotal);
             driver.setSize("big"); // Volta fonte big
             driver.setBold(true);
        }
        
        // VendaProdutoAdicional (se houver)
        // Se estiver no modo agrupado (simplePrice = true), NÃO mostramos adicionais (pois são agrupados por descrição apenas)
        if (!simplePrice && item.getVendaProdutoAdicionalList() != null && !item.getVendaProdutoAdicionalList().isEmpty()) {
            driver.setBold(false);
            driver.setSize("double_height");
            if (isDelivery) {
                driver.setAlign("left");
            } else {
                driver.setAlign("center"); // ok
            }
            
            // No delivery, adicionais em uma única linha
            if (isDelivery) {
                 // Delivery joins all add-ons on one line, e.g. "+ BACON, + OVO"; other slips
                 // print one "+ NAME" per line.
                 List<String> adicionais = new ArrayList<>();
                 item.getVendaProdutoAdicionalList().forEach(ad -> {
                     adicionais.add("+ " + texto(ad.getVendaProdutoAdicional().getNome()));
                 });
                 // Juntar por vírgula
                 driver.println(String.join(", ", adicionais));
            } else {
                 // Lambda form again forces IOException handling inside, so one failed add-on line
                 // is logged and the rest still print.
                 item.getVendaProdutoAdicionalList().forEach(ad -> {
                    try { driver.println("+ " + texto(ad.getVendaProdutoAdicional().getNome())); } 
                    catch (IOException e) { log.error("Erro imprimindo adicional "+ad.getVendaProdutoAdicional().getNome(), e); }
                });
            }
            driver.setBold(true);
        }
        
        // Observacao (se houver) - Abaixo dos produtos adicionais
        // Se estiver no modo agrupado, NÃO mostramos obs (pois colapsaria itens com obs diferentes)
        if (!simplePrice && item.getObservacao() != null && !item.getObservacao().isEmpty()) {
            driver.setBold(false);
            driver.setSize("double_height");
            if (isDelivery) {
                driver.setAlign("left");
            } else {
                driver.setAlign("center"); // ok
            }
            driver.println(texto("OBS: " + item.getObservacao()));
            driver.setBold(true);
        }
        
        driver.setSize("normal");
        driver.setAlign("left"); // Reseta para evitar vazamento do delivery
        driver.println(""); // Espaço entre itens
    }

    /**
     * Compact preview line. The product description and add-ons are printed as stored, without
     * texto, e.g. "X-Burguer(Bacon, Ovo)". Any non-blank observation goes on the next line, then a
     * right-aligned row with quantity, unit value and total.
     */
    private void printPreviaItem(EscPosDriver driver, VendaProduto item, TaxaGarcom taxaNoItem) throws IOException {
        // formato compacto: descricao + vendaProdutoadicionais (sem "+ ") e observacoes abaixo (alinhado)
        driver.setBold(true);
        driver.setSize("double_height");
        driver.setAlign("left");
        
        // Descricao do Produto
        StringBuilder sbDesc = new StringBuilder(item.getProduto().getDescricao());
        
        // vendaProdutoAdicionais (adiciona na mesma linha da descricao)
        if (item.getVendaProdutoAdicionalList() != null && !item.getVendaProdutoAdicionalList().isEmpty()) {
            sbDesc.append("(");
            String adicionais = item.getVendaProdutoAdicionalList().stream()
                .map(ad -> ad.getVendaProdutoAdicional().getNome())
                .collect(Collectors.joining(", "));
            sbDesc.append(adicionais);
            sbDesc.append(")");
        }
        
        driver.println(sbDesc.toString());
        
        // Observacoes
        if (item.getObservacao() != null && !item.getObservacao().trim().isEmpty()) {
            driver.setBold(false);
            driver.println("Obs: " + item.getObservacao());
            driver.setBold(true);
        }
        
        // Resetar para formato normal
        driver.setBold(false);
        driver.setSize("double_height"); 
        // The quantity, unit and total row is right-aligned, separate from the left-aligned
        // description above.
        driver.setAlign("right");
        
        // Formato: QTDx   UN: <UnitPrice>   TOTAL: <Price>
        BigDecimal qtd = item.getQuantidade();
        boolean isInteiro = qtd.stripTrailingZeros().scale() <= 0;
        // Same quantity rule as the order slips: whole numbers without decimals, fractions
        // truncated to three places with a comma.
        String qtdFormatada = isInteiro ? String.format("%.0f", qtd) : qtd.setScale(3, RoundingMode.DOWN).toString().replace(".", ",");
        
        // Preço unitário do item (com adicionais, sem taxa) e total.
        // Se a taxa estiver ativa, o total exibido inclui a taxa do item.
        BigDecimal valUn = item.getValor(); 
        BigDecimal valTot = item.getTotal();
        // With a per-item charge, only the displayed total grows, by taxaDoItem of that total; the
        // unit value stays without the charge. A null total stays null and prints "0,00".
        if (taxaNoItem != null && valTot != null) {
            valTot = valTot.add(taxaNoItem.taxaDoItem(valTot));
        }
        
        // Ex: 1x   UN: R$ 46,90   TOTAL: R$ 46,90
        String detalhe = String.format("%sx   UN: %s   TOTAL: %s", 
            qtdFormatada,
            formatCurrency(valUn),  
            formatCurrency(valTot)
        );
        
        driver.println(detalhe);
        driver.println(""); // Espaço entre itens
    }

    /**
     * The general observation prints only when it is non-blank and does not contain "venda mobile"
     * in any case. The order number comes only from the items' positive order numbers, with no
     * delivery or comanda fallback, so it reads "?" when no item carries one. The cut is issued
     * last.
     */
    private void printFooter(EscPosDriver driver, Venda venda, List<VendaProduto> itens) throws IOException {
        // Observação geral: só imprime se houver e se não contiver "venda mobile" (case insensitive)
        boolean imprimirObservacao = true;
        if (venda.getObservacao() != null && !venda.getObservacao().trim().isEmpty()) {
            String obs = venda.getObservacao();
            if (obs.toLowerCase().contains("venda mobile")) {
                imprimirObservacao = false;
            }
        } else {
             imprimirObservacao = false;
        }

        if (imprimirObservacao) {
            driver.setAlign("center");
            driver.setBold(true);
            driver.setSize("double_height");
            driver.println(texto("OBS GERAL: " + venda.getObservacao()));
            driver.setSize("normal");
            driver.setBold(false);
        }

        driver.setBold(false);
        driver.setAlign("center");
        driver.println("------------------------------------------------");
        
        // Extrair numero do pedido do primeiro item que o tiver (consistência com o header)
        String numeroPedido = "?";
        if (itens != null) {
            for (VendaProduto ip : itens) {
                if (ip.getNumeroPedido() != null && ip.getNumeroPedido().intValue() > 0) {
                    numeroPedido = String.valueOf(ip.getNumeroPedido());
                    break;
                }
            }
        }
        
        driver.setAlign("center");
        driver.setBold(true);
        driver.setSize("double_height");
        driver.println("PEDIDO: " + numeroPedido);
        driver.setSize("normal");
        driver.setBold(false);
        driver.println("\n\n");
        driver.cut();
    }

    /**
     * Case-insensitive match, so "bar" and "Bar" both pick the bar printer. Null or any other
     * value falls back to the coupon printer.
     */
    private String getPrinterNameByType(String tipo) {
        if ("BAR".equalsIgnoreCase(tipo)) return parametroSistema.getImpressoraBar();
        if ("COZINHA".equalsIgnoreCase(tipo)) return parametroSistema.getImpressoraCozinha();
        if ("DELIVERY".equalsIgnoreCase(tipo)) return parametroSistema.getImpressoraDelivery();
        return parametroSistema.getImpressoraCupons();
    }

    /**
     * Sends the bytes synchronously through javax.print with AUTOSENSE flavour. A printer missing
     * from the system is only logged, while errors from the print job itself propagate as
     * PrintException.
     */
    private void printToPrinter(String printerName, byte[] data) throws PrintException {
        PrintService printService = findPrintService(printerName);
        if (printService != null) {
            DocPrintJob job = printService.createPrintJob();
            Doc doc = new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            job.print(doc, null);
        } else {
            log.warn("Printer not found: " + printerName);
        }
    }

    /**
     * Scans every print service the platform reports and returns the first whose name matches
     * ignoring case. A null name matches nothing, so null is returned.
     */
    private PrintService findPrintService(String printerName) {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService service : services) {
            if (service.getName().equalsIgnoreCase(printerName)) {
                return service;
            }
        }
        return null;
    }
    
    private String formatCurrency(BigDecimal val) {
        // A null value prints as "0,00" with no currency symbol, while real values get the pt-BR
        // currency format with its symbol.
        if (val == null) return "0,00";
        // Uses Brazil Locale
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(val);
    }

    /**
     * Unlike the ticket methods, this runs on the caller's thread, skips the queue service and
     * throws when the name is empty or no matching printer exists, so callers can report the
     * failure. The setor text is uppercased, or "NAO DEFINIDO" when null.
     */
    public void testarImpressao(String printerName, String setor) throws Exception {
        if (printerName == null || printerName.isEmpty()) {
            throw new Exception("Nome da impressora não informado.");
        }

        PrintService printService = findPrintService(printerName);
        if (printService == null) {
            throw new Exception("Impressora não encontrada no sistema: " + printerName);
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        EscPosDriver driver = new EscPosDriver(buffer);
        
        // init resets the printer before the banner so leftover formatting from earlier jobs does
        // not affect the test page.
        driver.init();
        driver.setAlign("center");
        driver.setBold(true);
        driver.println("********************************");
        driver.println("      TESTE DE IMPRESSAO        ");
        driver.println("       EXEMPLO APP              ");
        driver.println("********************************");
        driver.setBold(false);
        driver.setAlign("left");
        driver.println("Impressora: " + printerName);
        driver.println("Setor: " + (setor != null ? setor.toUpperCase() : "NAO DEFINIDO"));
        driver.println("Data: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        driver.println("------------------------------------------------");
        driver.println("\n\n\n");
        driver.cut();
        
        printToPrinter(printerName, buffer.toByteArray());
    }
}

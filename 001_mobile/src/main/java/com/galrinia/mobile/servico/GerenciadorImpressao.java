/*
 * Builds ESC/POS command streams for order tickets, delivery coupons, bill previews and test
 * pages, and sends each stream to an operating-system print service chosen by name. The three
 * public print methods only queue a task on a single-thread executor. Each task rereads the system
 * parameters, picks a printer name, writes a whole ticket into an in-memory buffer through
 * EscPosDriver, and passes the bytes to printToPrinter. Errors inside these tasks are logged and
 * never reach the caller. testarImpressao instead runs on the caller's thread and throws. init
 * must have run before any call, because it creates both the executor and the parameter object.
 */
package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.Venda;
import com.galrinia.mobile.modelo.VendaProduto;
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
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ApplicationScoped
public class GerenciadorImpressao {

    /**
     * Shared logger, used when a printer is missing or a queued job throws.
     */
    private static final Log log = LogFactory.getLog(GerenciadorImpressao.class);

    /**
     * Created in init. Queued jobs run one after another, in the order they were submitted, on the
     * executor's single thread.
     */
    private ExecutorService printQueue;
    /**
     * Supplies the printer names per sector, the trade name and the label type. Each queued job
     * calls ler() on it again before reading these values.
     */
    private ParametroSistema parametroSistema;

    @PostConstruct
    public void init() {
        // A single worker thread means queued tickets are built and sent one at a time.
        printQueue = Executors.newSingleThreadExecutor();
        parametroSistema = new ParametroSistema();
        parametroSistema.ler();
    }

    /**
     * Also called at the start of every queued job, so each job uses the values present after the
     * latest ler().
     */
    public void recarregarParametros() {
        parametroSistema.ler();
    }

    @PreDestroy
    public void shutdown() {
        // The null check covers a bean whose init never ran. shutdown() lets jobs already queued
        // finish but accepts no new ones.
        if (printQueue != null && !printQueue.isShutdown()) {
            printQueue.shutdown();
        }
    }

    /**
     * Convenience overload that prints a normal ticket, without the reprint banner.
     */
    public void imprimirPedido(List<VendaProduto> itens, Venda venda, String tipoImpressora) {
        imprimirPedido(itens, venda, tipoImpressora, false);
    }

    /**
     * Returns as soon as the job is queued. In the task, tipoImpressora both selects the printer
     * through getPrinterNameByType and is printed as the destination title. The layout is header,
     * destination, items, then the footer, which ends with the paper cut.
     */
    public void imprimirPedido(List<VendaProduto> itens, Venda venda, String tipoImpressora, boolean isReprint) {
        printQueue.submit(() -> {
            try {
                // Rereading here, on the worker thread, means a configuration change takes effect
                // from the next queued ticket onward.
                recarregarParametros();
                String printerName = getPrinterNameByType(tipoImpressora);
                
                // With no printer for the sector, the ticket is dropped after logging. Unlike the
                // delivery coupon, there is no fallback printer.
                if (printerName == null || printerName.isEmpty()) {
                    log.error("Impressora não configurada para o tipo: " + tipoImpressora);
                    return;
                }

                // The whole ticket is composed in memory first. An exception partway through means
                // no bytes reach the printer at all.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                EscPosDriver driver = new EscPosDriver(buffer);

                // printHeader issues driver.init() as its first command, so it has to come before
                // every other command on this ticket.
                printHeader(driver, venda, itens, isReprint);
                
                // Título do Setor (Destino)
                driver.setSize("double_height");
                driver.setBold(true);
                driver.setAlign("center");
                // For example, tipoImpressora "cozinha" prints "DESTINO: cozinha" in double
                // height, centred and bold. The size and bold settings are reset right after.
                driver.println(removeAccents("DESTINO: " + tipoImpressora));
                driver.setSize("normal");
                driver.setBold(false);

                driver.println("--------------------------------------");
                // This uses the non-delivery item layout: centred lines, no prices, and additions
                // one per line.
                printItens(driver, itens);
                // The footer ends with the cut, so nothing is written to the driver after it.
                printFooter(driver, venda);

                // If no installed service matches printerName, printToPrinter only logs a warning.
                printToPrinter(printerName, buffer.toByteArray());

            } catch (Exception e) {
                // The Future returned by submit is discarded, so this log entry is the only trace
                // of a failed ticket.
                log.error("Erro ao imprimir pedido (Async)", e);
            }
        });
    }

    /**
     * Queues a customer coupon for a delivery sale. It prints the customer, the items sorted with
     * prices, the total and the payment types.
     */
    public void imprimirCupomDelivery(Venda venda, boolean reimpressao) {
        printQueue.submit(() -> {
            try {
                recarregarParametros();
                String printerName;
                
                // Boolean.TRUE.equals treats a null flag as false, so a sale without the flag goes
                // to the delivery printer.
                if (Boolean.TRUE.equals(venda.getImprimirNoDeliveryNaCozinha())) {
                    printerName = parametroSistema.getImpressoraCozinha();
                } else {
                    printerName = parametroSistema.getImpressoraDelivery();
                }
                
                // Falls back to the cashier printer. If that name is also null or empty,
                // equalsIgnoreCase matches no service name, and printToPrinter just logs a
                // warning.
                if (printerName == null || printerName.isEmpty()) {
                     log.error("Impressora Delivery não configurada, impresso na impressora do caixa");
                     printerName = parametroSistema.getImpressoraCaixa();
                }
                

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                EscPosDriver driver = new EscPosDriver(buffer);

                // The sale's own items are passed, so the order-number search in printHeader looks
                // at every item of the sale.
                printHeader(driver, venda, venda.getItens(), reimpressao);
               
                driver.setAlign("center");
                driver.setBold(true);
                driver.setSize("big");
                driver.println("CLIENTE: " + removeAccents(venda.getDescricao()));
                
                // The sale observation is printed only when it is non-null and non-empty, under
                // the customer line in the same big bold style.
                if(venda.getObservacao()!=null && !venda.getObservacao().isEmpty()) {
                	driver.println("");
                	driver.println("OBS: " + removeAccents(venda.getObservacao()));                	                	
                }
                
                driver.setSize("normal");
                driver.setBold(false);

                driver.println("--------------------------------------");
                
                driver.println("");
                driver.setSize("big");
                driver.setBold(true);
                driver.setAlign("left");
                driver.println("ITENS");
                driver.setSize("normal");
                driver.setBold(false);

                // The copy keeps the sort from reordering the sale's own item list.
                List<VendaProduto> itensOrdenados = new ArrayList<>(venda.getItens());

                // Sorting ignores case; for example, "agua" sorts before "Bauru".
                itensOrdenados.sort((p1, p2) -> p1.getProduto().getDescricao()
                        .compareToIgnoreCase(p2.getProduto().getDescricao()));
                
                // Delivery mode aligns items left, adds a price line under each one, and joins the
                // additions on a single line.
                printItens(driver, itensOrdenados, true);
                
                driver.setAlign("center");
                driver.println("");
                driver.setAlign("left");
                driver.setBold(true);
                driver.setSize("big");
                // formatCurrency turns a null total into "0,00".
                driver.println("TOTAL: " + formatCurrency(venda.getTotal()));
                driver.setBold(false);
                driver.setSize("normal");                
                
                if (venda.getPagamentos() != null && !venda.getPagamentos().isEmpty()) {
                	driver.println("");
                    driver.setBold(true);
                    driver.setAlign("left");
                    driver.setSize("big");
                    driver.println("PAGAMENTO:");
                    // forEach takes a lambda that cannot throw IOException, so each payment line
                    // catches its own error. A failed line is logged and the remaining payments
                    // still print.
                    venda.getPagamentos().forEach(pg -> {
                        try {                    
                            driver.println("- " + pg.getTipoPagamento().getNome());					
                            
                        } catch (IOException e) {
                        	log.error("Erro imprimindo pagamento " + pg.getTipoPagamento().getNome(), e);
						}
                    });
                    driver.setSize("normal");
                }
                                               
                driver.println("\n");
                driver.setAlign("center");                
                driver.setFontB(true);
                driver.println("ACME SOLUCOES 00 0000-0000");
                driver.setFontB(false);
                
                driver.println("\n\n");
                // The blank lines before the cut feed the last text out past the cutter.
                driver.cut();

                printToPrinter(printerName, buffer.toByteArray());

            } catch (Exception e) {
                log.error("Erro ao imprimir cupom delivery", e);
            }
        });
    }
    
       
    /**
     * NFD splits each accented letter into its base letter followed by combining marks, and the
     * regex deletes those marks. For example, "Garçom" becomes "Garcom" and "Prévia" becomes
     * "Previa". Characters with no decomposition are left as they are, and null is returned
     * unchanged.
     */
    public static String removeAccents(String str) {
       
        if(str == null) {
        	return null;
        }
    	String normalized = Normalizer.normalize(str, Normalizer.Form.NFD);        
        String noAccents = normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        
        return noAccents;
    }  

    /**
     * Queues a bill preview. It tries the cashier printer, then the coupons printer, and otherwise
     * warns and skips. The header is built here rather than through printHeader, so the reprint
     * banner and the order-number logic do not apply.
     */
    public void imprimirPrevia(Venda venda) {
        printQueue.submit(() -> {
            try {
                recarregarParametros();
                String printerName = parametroSistema.getImpressoraCaixa();                
				if (printerName == null || printerName.isEmpty()) {
					printerName = parametroSistema.getImpressoraCupons();
				}
                
                if (printerName == null || printerName.isEmpty()) {
                    log.warn("Nenhuma impressora configurada para Prévia/Caixa");
                    return;
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                EscPosDriver driver = new EscPosDriver(buffer);
                
             // --- CABEÇALHO MANUAL ---
                driver.setAlign("center");
                driver.setBold(true);
                
                driver.setSize("normal");
                
                // Prints the trade name in big size when present, otherwise the fixed name in
                // normal size.
                if (parametroSistema.getNomeFantasiaEmpresa() != null) {
                    driver.setSize("big");
                    driver.println(parametroSistema.getNomeFantasiaEmpresa());
                } else {
                    driver.setSize("normal");
                    driver.println("ACME SOLUCOES");
                }
               
                driver.setBold(false);
                driver.setSize("normal");
                
                driver.println("--------------------------------------");                
                
                // Informações da Conta
                driver.setAlign("center");
                driver.setSize("big");
                driver.setBold(true);
                
                // A comanda takes priority over numeroMesa. The label is "Comanda" only when
                // tipoRotulo equals "COMANDA" ignoring case, and "Mesa" otherwise.
                if (venda.getComanda() != null) {
                	String label = "Mesa";
        			if ("COMANDA".equalsIgnoreCase(parametroSistema.getTipoRotulo())) {
        				label = "Comanda";
        			}                    
                    driver.println(label + ": " + venda.getComanda().getNumero());
                } else if (venda.getNumeroMesa() != null) {
                    driver.println("Mesa/Cmd: " + venda.getNumeroMesa());
                }                                
                driver.setAlign("left");
                driver.setSize("double_height");
                driver.setBold(false);
                
                String dateStr = "";
                Date dataAbertura = venda.getDataVenda();
                // The opening time is dataVenda if set, otherwise the earliest non-null item
                // launch time, otherwise now. For example, with dataVenda null and items launched
                // at 19:05 and 18:40, it prints 18:40.
                if (dataAbertura == null && venda.getItens() != null && !venda.getItens().isEmpty()) {
                    dataAbertura = venda.getItens().stream()
                            .map(VendaProduto::getDataHoraLancamento)
                            .filter(Objects::nonNull)
                            .min(Date::compareTo)
                            .orElse(new Date());
                } else if (dataAbertura == null) {
                    dataAbertura = new Date();
                }
                
                dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dataAbertura);
                driver.println("Abertura: " + dateStr);
                
                // Permanência (Calculada)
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

                // Elapsed time since opening, with integer division dropping seconds. For example,
                // 135 minutes gives diffHours 2 and remainMinutes 15, printed as "02h 15min".
                long diff = new Date().getTime() - dataReferencia.getTime();
                long diffMinutes = diff / (60 * 1000);
                long diffHours = diffMinutes / 60;
                long remainMinutes = diffMinutes % 60;
                String timeStr = String.format("%02dh %02dmin", diffHours, remainMinutes);
                
                driver.println("Permanência: " + timeStr);
                driver.setSize("normal");

                driver.println("--------------------------------------");
                
                driver.setAlign("center");
                driver.setBold(true);
                driver.setSize("big");
                driver.println("*** PREVIA DE CONTA ***");
                driver.setSize("normal");
                driver.setBold(false);

                driver.setAlign("center");
                driver.println("--------------------------------------");
                
                // Agrupamento de Itens
                // Separar itens com adicionais/observação dos simples
                Map<Boolean, List<VendaProduto>> partitioned = venda.getItens().stream()
                        .collect(Collectors.partitioningBy(
                                item -> (item.getObservacao() == null || item.getObservacao().isEmpty()) 
                                        && (item.getVendaProdutoAdicionalList() == null || item.getVendaProdutoAdicionalList().isEmpty())
                        ));
                
                List<VendaProduto> simpleItems = partitioned.get(true);
                List<VendaProduto> complexItems = partitioned.get(false);
                
                // Agrupar simples por produto
                Collection<VendaProduto> groupedItemsCollection = simpleItems.stream()
                        .collect(Collectors.toMap(
                                item -> item.getProduto().getId(),
                                item -> cloneVendaProduto(item),
                                (existing, newItem) -> {
                                    existing.setQuantidade(existing.getQuantidade().add(newItem.getQuantidade()));
                                    // Somar totais
                                    if (existing.getTotal() != null && newItem.getTotal() != null) {
                                        // The totals are summed only when both are present.
                                        // Otherwise the existing total is kept while the quantity
                                        // still grows.
                                        existing.setTotal(existing.getTotal().add(newItem.getTotal()));
                                    }
                                    
                                    return existing;
                                }
                        )).values();
                
                // Juntar tudo e ordenar
                List<VendaProduto> finalItems = new ArrayList<>(groupedItemsCollection);
                // Items with additions or an observation stay one line each, because their details
                // differ and cannot be merged.
                finalItems.addAll(complexItems);                 
                
                // The merged and the detailed lines are then interleaved alphabetically by
                // description, ignoring case.
                finalItems.sort((p1, p2) -> {
                	String s1 = p1.getProduto().getDescricao();
                	String s2 = p2.getProduto().getDescricao();
                	return s1.compareToIgnoreCase(s2);
                });
                
                for (VendaProduto item : finalItems) {
                    printPreviaItem(driver, item);
                }

                driver.println("");
                driver.setAlign("right");
                driver.setBold(true);
                driver.setSize("big");
                driver.println("TOTAL: " + formatCurrency(venda.getTotal()));
                driver.setBold(false);
                driver.setSize("normal");
                               
                driver.println("\n");
                driver.setAlign("center");
                driver.setBold(true);
                driver.setSize("normal");
                driver.println("ACME SOLUCOES 00 0000-0000");
                driver.setBold(false);
                
                driver.println("\n\n");
                driver.cut();

                printToPrinter(printerName, buffer.toByteArray());

            } catch (Exception e) {
                log.error("Erro ao imprimir prévia", e);
            }
        });
    }

    /**
     * Copies only the product, quantity, unit value and total. That is enough for the grouped
     * preview, because simple items have no observation or additions to lose.
     */
    private VendaProduto cloneVendaProduto(VendaProduto source) {
        VendaProduto clone = new VendaProduto();
        clone.setProduto(source.getProduto());
        clone.setQuantidade(source.getQuantidade());
        clone.setValor(source.getValor());
        clone.setTotal(source.getTotal());        
        return clone;
    }

    // --- Private Helpers ---

    private void printHeader(EscPosDriver driver, Venda venda, List<VendaProduto> itens, boolean reimpressao) throws IOException {
        driver.init();        
        
        driver.setAlign("center");
        driver.setBold(true);
        						
		// The trade name is printed uppercased and without accents, and only when it is set.
		if (parametroSistema.getNomeFantasiaEmpresa() != null) {
			driver.setSize("big");
			driver.setAlign("center");
			driver.println(removeAccents(parametroSistema.getNomeFantasiaEmpresa().toUpperCase()));
			driver.println("");
		}
        
        // The reprint banner goes under the trade name, so a copy can be told apart from the first
        // print.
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
		// Prioritize item's order number for orders (if list is valid)
		// Fallback to Venda number logic
		String numeroPedido = "?";
		// The order number is the first item with a positive numeroPedido, else a positive
		// numeroDelivery, else the comanda number, else "?". For example, items with numeroPedido
		// null and 57 give "57".
		boolean encontrouNumeroNoItem = false;

		if (itens != null && !itens.isEmpty()) {
			for (VendaProduto ip : itens) {
				if (ip.getNumeroPedido() != null && ip.getNumeroPedido() > 0) {
					numeroPedido = String.valueOf(ip.getNumeroPedido());
					encontrouNumeroNoItem = true;
					break;
				}
			}
		}

		if (!encontrouNumeroNoItem) {
			if (venda.getNumeroDelivery() != null && venda.getNumeroDelivery() > 0) {
				numeroPedido = String.valueOf(venda.getNumeroDelivery());
			} else if (venda.getComanda() != null) {
				numeroPedido = String.valueOf(venda.getComanda().getNumero());
			}
		}
		
		// This tests only for non-null, so a numeroDelivery of 0 still selects the DELIVERY line,
		// with the number found by the fallbacks above.
		boolean isDelivery = venda.getNumeroDelivery() != null;
        
        if (isDelivery) {
            driver.setSize("big");
            driver.println("DELIVERY: " + numeroPedido);            
        } else {
            driver.setSize("double_height");
            driver.println("PEDIDO: " + numeroPedido);
            driver.setSize("double_height");
            driver.setBold(true);
            driver.println("");
            
			// Same Mesa/Comanda label rule as the preview. A comanda takes priority over
			// numeroMesa.
			if (venda.getComanda() != null) {
				String label = "Mesa";
				if ("COMANDA".equalsIgnoreCase(parametroSistema.getTipoRotulo())) {
					label = "Comanda";
				}
				
                driver.println(removeAccents(label + ": " + venda.getComanda().getNumero()));
            } else if (venda.getNumeroMesa() != null) {
                driver.println(removeAccents("Mesa/Cmd: " + venda.getNumeroMesa()));
            }
            
            driver.println("");
        }

        driver.setSize("double_height");
		// The first item's user, when set, takes precedence over the sale's user. It is labelled
		// Atendente for delivery and Garcom otherwise, once accents are stripped.
		Usuario usuarioImpressao = venda.getUsuario();
		if (itens != null && !itens.isEmpty()) {
			Usuario itemUser = itens.get(0).getUsuario();
			if (itemUser != null)
				usuarioImpressao = itemUser;
		}

		if (usuarioImpressao != null) {
			String label = isDelivery ? "Atendente" : "Garçom";
			driver.println(removeAccents(label + ": " + usuarioImpressao.getNome()));
		}
        driver.setSize("double_height");
        
        String dateStr = "";
        // The date is dataVenda, else the first item's launch time, else now. Unlike the preview,
        // it takes the first item rather than the earliest one.
        if (venda.getDataVenda() != null) {
             dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(venda.getDataVenda());
        } else if (itens != null && !itens.isEmpty() && itens.get(0).getDataHoraLancamento() != null) {
             dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(itens.get(0).getDataHoraLancamento());
        } else {
             // Fallback to current time if nothing else is available
             dateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
        }

        driver.println("Data: " + dateStr);
        driver.setSize("normal");
        
        driver.setBold(false);
        driver.println("--------------------------------------");
    }

    /**
     * Defaults to the non-delivery layout.
     */
    private void printItens(EscPosDriver driver, List<VendaProduto> itens) throws IOException {
        printItens(driver, itens, false);
    }
    
    /**
     * groupedMode is always false on this path, so each item's additions and observation are
     * printed.
     */
    private void printItens(EscPosDriver driver, List<VendaProduto> itens, boolean isDelivery) throws IOException {
        for (VendaProduto item : itens) {
            printSingleItem(driver, item, false, isDelivery);
        }
    }

    private void printSingleItem(EscPosDriver driver, VendaProduto item, boolean groupedMode) throws IOException {
        printSingleItem(driver, item, groupedMode, false);
    }
    
    /**
     * Writes one item as a big bold line, optionally a price line, then its additions and
     * observation. At the end it resets to normal size, left-aligned, so the caller's next text is
     * unaffected.
     */
    private void printSingleItem(EscPosDriver driver, VendaProduto item, boolean groupedMode, boolean isDelivery) throws IOException {
        driver.setSize("big");
        driver.setBold(true);
        if(isDelivery) {
        	driver.setAlign("left");
        }else {
        	driver.setAlign("center");
        }        
        
        // Quantidade + Nome (Format: 10x Pizza)
        BigDecimal qty = item.getQuantidade();
        String qtyStr;
        // stripTrailingZeros makes a whole number's scale zero or less. For example, 2.000 gives
        // "2" and 10 becomes 1E+1 but still prints "10". Fractions are truncated to three places
        // with a decimal comma, so 0.3335 gives "0,333".
        boolean isInteger = (qty.stripTrailingZeros().scale() <= 0);
        if (isInteger) {
            qtyStr = String.format("%.0f", qty);
        } else {
            qtyStr = qty.setScale(3, RoundingMode.DOWN).toString().replace(".", ",");
        }
        
        // For example, a quantity of 10 and the product "Pizza" give "10x Pizza".
        String line = String.format("%sx %s", qtyStr, removeAccents(item.getProduto().getDescricao()));
        driver.println(line);
        
        if (isDelivery) {
        	String unitPrice = formatCurrency(item.getValor());
        	String totalItem = formatCurrency(item.getTotal());        		
        	
        	// For example, "   2 un x R$ 10,00 = R$ 20,00". The size and bold settings are
        	// restored afterwards for the additions and observation that follow.
        	String priceLine = String.format("   %s un x %s = %s", qtyStr, unitPrice, totalItem);
        	
        	driver.setSize("normal");
        	driver.setBold(false);        	        	
        	driver.println(priceLine);
        	
        	driver.setSize("big");
        	driver.setBold(true);
        }
        
        // Adicionais: no delivery numa linha só, alinhados à esquerda; nos demais, centralizados
        // Só mostra se NÃO for modo agrupado
        if (!groupedMode && item.getVendaProdutoAdicionalList() != null && !item.getVendaProdutoAdicionalList().isEmpty()) {
            driver.setBold(false);
            driver.setSize("double_height");
            
            if(isDelivery) {
            	driver.setAlign("left");
            }else {
            	driver.setAlign("center");
            }
            
            // Montar string única com vírgulas
            if (isDelivery) {
                // In delivery mode all additions share one line, as in "+ Bacon, + Ovo".
                List<String> names = new ArrayList<>();
                item.getVendaProdutoAdicionalList().forEach(ad -> 
                    names.add("+ " + removeAccents(ad.getVendaProdutoAdicional().getNome()))
                );
                String joined = String.join(", ", names);
                driver.println(joined);
            } else {
                // Um por linha
                item.getVendaProdutoAdicionalList().forEach(ad -> {
                    try {
                        driver.println("+ " + removeAccents(ad.getVendaProdutoAdicional().getNome()));
                    } catch (IOException e) {
                        log.error("Erro imprimindo adicional " + ad.getVendaProdutoAdicional().getNome(), e);
                    }
                });
            }
            // Bold is restored here, but the double-height size stays until the reset at the end.
            driver.setBold(true);
        }
        
        // Observação: à esquerda no delivery, centralizada nos demais
        // Só mostra se NÃO for modo agrupado
        if (!groupedMode && item.getObservacao() != null && !item.getObservacao().isEmpty()) {
            driver.setBold(false);
            driver.setSize("double_height");
            
            if(isDelivery) {
            	driver.setAlign("left");
            }else {
            	driver.setAlign("center");
            }
            
            driver.println(removeAccents("OBS: " + item.getObservacao()));
            driver.setBold(true);
        }

        // The trailing blank line separates consecutive items.
        driver.setSize("normal");
        driver.setAlign("left");
        driver.println("");        
    }   

    /**
     * Prints a preview line for one item. For example, "X-Burger" with additions Bacon and Ovo
     * prints "X-Burger(Bacon, Ovo)", with no space before the parenthesis.
     */
    private void printPreviaItem(EscPosDriver driver, VendaProduto item) throws IOException {
        // Linha 1: Descrição (BOLD)
        driver.setBold(true);
        driver.setSize("double_height");
        driver.setAlign("left");
        
        StringBuilder descBuilder = new StringBuilder(item.getProduto().getDescricao());
        
        // Adicionais entre parênteses, separados por vírgula, na mesma linha da descrição
        if (item.getVendaProdutoAdicionalList() != null && !item.getVendaProdutoAdicionalList().isEmpty()) {
            descBuilder.append("(");
            String adds = item.getVendaProdutoAdicionalList().stream()
                    .map(ad -> ad.getVendaProdutoAdicional().getNome())
                    .collect(Collectors.joining(", "));
            descBuilder.append(adds);
            descBuilder.append(")");
        }
        driver.println(descBuilder.toString());
        
        // Observação (Se houver e não estiver vazia)
        if (item.getObservacao() != null && !item.getObservacao().trim().isEmpty()) {
            driver.setBold(false);
            driver.println("Obs: " + item.getObservacao());
            driver.setBold(true);
        }

        // Qtd, Unitário, Total (Tudo na mesma linha, alinhado à direita)
        driver.setBold(false);
        driver.setSize("double_height");
        driver.setAlign("right");
                
        BigDecimal qty = item.getQuantidade();
        String qtyStr;
        // Same quantity formatting as printSingleItem.
        boolean isInteger = (qty.stripTrailingZeros().scale() <= 0);
        if (isInteger) {
            qtyStr = String.format("%.0f", qty);
        } else {
            qtyStr = qty.setScale(3, RoundingMode.DOWN).toString().replace(".", ",");
        }
        
        // Layout: "1x   UN: R$ 10,00   TOTAL: R$ 10,00"
        String details = String.format("%sx   UN: %s   TOTAL: %s", 
            qtyStr, 
            formatCurrency(item.getValor()), 
            formatCurrency(item.getTotal()));
            
        driver.println(details);

        // Espaço entre itens
        driver.println("");
    }    

    /**
     * The general observation is printed only when it is non-blank and does not contain "venda
     * mobile" in any letter case. The separator, feed and cut are written on every call.
     */
    private void printFooter(EscPosDriver driver, Venda venda) throws IOException {
        boolean shouldPrint = true;
        
        if (venda.getObservacao() != null && !venda.getObservacao().trim().isEmpty()) {
            if (venda.getObservacao().toLowerCase().contains("venda mobile")) {
                shouldPrint = false;
            }
        } else {
            shouldPrint = false;
        }

        if (shouldPrint) {
            driver.setAlign("center");
            driver.setBold(true);
            driver.setSize("double_height");
            driver.println(removeAccents("OBS GERAL: " + venda.getObservacao()));
            driver.setSize("normal");
            driver.setBold(false);
        }

        driver.setBold(false);
        driver.setAlign("center");
        driver.println("--------------------------------");        
        driver.println("\n\n");
        driver.cut();
    }

    /**
     * The type is matched ignoring case. A null or unrecognised type uses the coupons printer.
     */
    private String getPrinterNameByType(String type) {
        if ("BAR".equalsIgnoreCase(type)) return parametroSistema.getImpressoraBar();
        if ("COZINHA".equalsIgnoreCase(type)) return parametroSistema.getImpressoraCozinha();
        if ("DELIVERY".equalsIgnoreCase(type)) return parametroSistema.getImpressoraDelivery();
        return parametroSistema.getImpressoraCupons(); // Default
    }

    /**
     * Looks up the service on every job, so printers installed while the program is running are
     * found.
     */
    private void printToPrinter(String printerName, byte[] data) throws PrintException {
        PrintService service = findPrintService(printerName);
        if (service == null) {
            log.warn("Printer not found: " + printerName);
            return;
        }

        DocPrintJob job = service.createPrintJob();
        // Using RAW (ESC/POS) data
        Doc doc = new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
        job.print(doc, null);
    }

    private PrintService findPrintService(String printerName) {
        // Null flavor and attributes ask for every installed service. The scan returns the first
        // name that matches ignoring case, or null when none does.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService service : services) {
            if (service.getName().equalsIgnoreCase(printerName)) {
                return service;
            }
        }
        return null;
    }

    /**
     * A null value prints "0,00" with no currency symbol. A non-null value uses the Brazilian
     * format, so 1234.5 gives "R$ 1.234,50".
     */
    private String formatCurrency(BigDecimal value) {
        if (value == null) return "0,00";
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(value);
    }

    /**
     * Runs synchronously and reports problems by throwing, so the caller can show them. The
     * service is checked here before the page is built, and printToPrinter then looks it up again.
     */
    public void testarImpressao(String printerName, String setor) throws Exception {
        if (printerName == null || printerName.isEmpty()) {
            throw new Exception("Nome da impressora não informado.");
        }

        PrintService service = findPrintService(printerName);
        if (service == null) {
            throw new Exception("Impressora não encontrada no sistema: " + printerName);
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        EscPosDriver driver = new EscPosDriver(buffer);

        driver.init();
        driver.setAlign("center");
        driver.setBold(true);
        driver.println("********************************");
        driver.println("      TESTE DE IMPRESSAO        ");
        driver.println("        ACME SOLUCOES           ");
        driver.println("********************************");
        driver.setBold(false);
        driver.setAlign("left");
        
        driver.println("Impressora: " + printerName);
        // A null sector prints "NAO DEFINIDO"; any other sector is printed uppercased.
        driver.println("Setor: " + (setor != null ? setor.toUpperCase() : "NAO DEFINIDO"));
        driver.println("Data: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        
        driver.println("--------------------------------");        
        driver.println("\n\n\n");
        driver.cut();

        printToPrinter(printerName, buffer.toByteArray());
    }
}

/*
 * Fills a compiled Jasper report with a collection of beans, adds the company name, order number
 * and category description as parameters, and hands the filled print to a printer object chosen by
 * the print location. imprimir returns true as soon as that object's start() returns without
 * throwing. Any exception while loading, filling or dispatching is logged, shown as a JSF error
 * message and turned into false. An instance holds only the report path and company name, so it
 * can be reused across orders.
 */
package com.galrinia.mobile.util.pedido.agrupado.impressora;

import com.galrinia.mobile.modelo.LocalImpressaoAgrupado;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.ProdutoCategoria;
import com.galrinia.mobile.util.jsf.FacesUtils;
import com.galrinia.mobile.util.report.pedido.impressao.ImpressaoNaCozinha;
import com.galrinia.mobile.util.report.pedido.impressao.ImpressaoNoBar;
import com.galrinia.mobile.util.report.pedido.impressao.ImpressaoNoDelivery;
import com.galrinia.mobile.util.report.pedido.impressao.ImpressaoNoPDV;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImpressoraCategoria {
	
	private String relatorio;
	private String empresa;
	private boolean relatorioGerado;
	private static Log log = LogFactory.getLog(ImpressoraCategoria.class);
	
	public ImpressoraCategoria(String relatorio, String empresa) {
		this.relatorio = relatorio;
		this.empresa = empresa;
	}
	
	public <T> boolean imprimir(Integer numeroPedido, ProdutoCategoria categoria, Collection<T> lista, ParametroSistema parametro, LocalImpressaoAgrupado local) {
		
		boolean retorno = false;
		
		// The path is resolved by Class.getResourceAsStream, so a value starting with "/" is
		// looked up from the classpath root. Try-with-resources closes the stream even when
		// filling throws.
		try (InputStream relatorioStream = this.getClass().getResourceAsStream(relatorio)) {
			JRBeanCollectionDataSource jrds = new JRBeanCollectionDataSource(lista);
			HashMap<String, Object> mapa = new HashMap<String, Object>();
	        // The keys are the parameter names the report reads. REPORT_LOCALE is the
	        // JasperReports built-in parameter, and it makes number and date formatting follow
	        // pt-BR.
	        mapa.put("REPORT_LOCALE", new Locale("pt", "BR"));
	        mapa.put("EMPRESA", empresa);
	        mapa.put("PEDIDO", numeroPedido);
	        // A null categoria throws NullPointerException here, before anything is printed, and
	        // the catch below turns it into false.
	        mapa.put("CATEGORIA", categoria.getDescricao());
	   
	        JasperPrint print = JasperFillManager.fillReport(relatorioStream, mapa, jrds);
	        
	        // A null local fails on equals and also ends in the catch without printing. Only the
	        // four listed locations get their own printer class.
	        if (local.equals(LocalImpressaoAgrupado.PDV)) {
	        	ImpressaoNoPDV impressora = new ImpressaoNoPDV(print, parametro);
	        	impressora.start();
	        	
	        } else if (local.equals(LocalImpressaoAgrupado.BAR)) {
	        	ImpressaoNoBar impressora = new ImpressaoNoBar(print, parametro);
	        	impressora.start();	   
	        	
	        } else if (local.equals(LocalImpressaoAgrupado.DELIVERY)) {
	        	ImpressaoNoDelivery impressora = new ImpressaoNoDelivery(print, parametro);
	        	impressora.start();
	        	
	        } else if (local.equals(LocalImpressaoAgrupado.COZINHA)) {
	        	ImpressaoNaCozinha impressora = new ImpressaoNaCozinha(print, parametro);
	        	impressora.start();
	        	
	        } else {
	        	ImpressaoNoPDV impressora = new ImpressaoNoPDV(print, parametro);
	        	impressora.start();	
	        }
	        
			// Reached only after a printer object was started, so false always means nothing was
			// dispatched.
			retorno = true;
		} catch (Exception e) {
			retorno = false;
			log.info(e.getMessage());
			e.printStackTrace();
			FacesUtils.adicionarMsgError(e.getMessage());
		}
		
		return retorno;
	}

	public boolean isRelatorioGerado() {
		return relatorioGerado;
	}
}

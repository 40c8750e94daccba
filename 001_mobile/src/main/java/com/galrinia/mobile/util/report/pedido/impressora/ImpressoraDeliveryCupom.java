/*
 * Fills one JasperReports template with a bean collection and sends it either to the delivery
 * printer (imprimir, through ImpressaoNoDelivery) or to the kitchen printer (imprimirCozinha,
 * through ImpressaoNaCozinha). Both methods run the same steps with the same template and company
 * name, and neither passes an order number to the report. Each call reopens and refills the
 * template, so printing on both printers fills it twice.
 */
package com.galrinia.mobile.util.report.pedido.impressora;

import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.util.jsf.FacesUtils;
import com.galrinia.mobile.util.report.pedido.impressao.ImpressaoNaCozinha;
import com.galrinia.mobile.util.report.pedido.impressao.ImpressaoNoDelivery;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImpressoraDeliveryCupom {
	
	private static Log log = LogFactory.getLog(ImpressoraDeliveryCupom.class);
	
	private String relatorio;
	private boolean relatorioGerado;
	private String empresa;
	
	public ImpressoraDeliveryCupom(String relatorio, String empresa) {
		this.relatorio = relatorio;
		this.empresa=empresa;
	}
	
	@SuppressWarnings("unchecked")
	public <T> boolean imprimir(Collection<T> lista, ParametroSistema parametro){
		boolean retorno = false;
		// If relatorio names no resource the stream is null, try-with-resources skips closing it,
		// and the fill fails into the catch, giving false.
		try (InputStream relatorioStream = this.getClass().getResourceAsStream(relatorio)) {
			JRBeanCollectionDataSource jrds = new JRBeanCollectionDataSource(lista);
			HashMap mapa = new HashMap<>();
			mapa.put("REPORT_LOCALE", new Locale("pt", "BR"));
			mapa.put("EMPRESA", empresa);
			// The template receives no NUMERO_PEDIDO or PEDIDO parameter here, only locale and
			// company.
			JasperPrint print = JasperFillManager.fillReport(relatorioStream, mapa, jrds);
			
			ImpressaoNoDelivery impressora = new ImpressaoNoDelivery(print, parametro);
			impressora.start();
			// true means filled and thread started; printing runs later and its errors stay on
			// that thread.
			retorno = true;
		}catch (Exception e) {
			retorno = false;
			log.info(e.getMessage());
			e.printStackTrace();
			FacesUtils.adicionarMsgError(e.getMessage());
		}
		return retorno;
	}
	
	@SuppressWarnings("unchecked")
	public <T> boolean imprimirCozinha(Collection<T> lista, ParametroSistema parametro){
		boolean retorno = false;
		try (InputStream relatorioStream = this.getClass().getResourceAsStream(relatorio)) {
			JRBeanCollectionDataSource jrds = new JRBeanCollectionDataSource(lista);
			HashMap mapa = new HashMap<>();
			mapa.put("REPORT_LOCALE", new Locale("pt", "BR"));
			mapa.put("EMPRESA", empresa);
			JasperPrint print = JasperFillManager.fillReport(relatorioStream, mapa, jrds);
			
			// Same filled print as imprimir would build, but sent to the kitchen printer name from
			// parametro.
			ImpressaoNaCozinha impressora = new ImpressaoNaCozinha(print, parametro);
			impressora.start();
			retorno = true;
		}catch (Exception e) {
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

/*
 * Fills a JasperReports template with a bean collection and starts an ImpressaoNaCozinha thread
 * that sends the result to the kitchen printer. Filling happens on the caller's thread, so
 * template and data errors show up here as false. Printing happens later on the new thread.
 */
package com.galrinia.mobile.util.report.pedido.impressora;

import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.util.jsf.FacesUtils;
import com.galrinia.mobile.util.report.pedido.impressao.ImpressaoNaCozinha;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

	public class ImpressoraCozinha {
	
		private static Log log = LogFactory.getLog(ImpressoraCozinha.class);
		
		private String relatorio;
		private String empresa;
		private VendaProduto item;
		
		
		public ImpressoraCozinha(String relatorio,String empresa,VendaProduto item) {
			this.relatorio = relatorio;
			this.empresa = empresa;
			this.item = item;
		}

		@SuppressWarnings("unchecked")
		public <T> boolean imprimir(Collection<T> lista, ParametroSistema parametro, Integer numeroPedido){
			boolean retorno = false;
			try (InputStream relatorioStream = this.getClass().getResourceAsStream(relatorio)) {
				JRBeanCollectionDataSource jrds = new JRBeanCollectionDataSource(lista);
				// Raw map: its put calls are the unchecked operations the annotation silences.
				HashMap mapa = new HashMap<>();
				// REPORT_LOCALE is the JasperReports built-in locale parameter, so numbers and
				// dates the template formats follow pt-BR rules, such as a decimal comma.
				mapa.put("REPORT_LOCALE", new Locale("pt", "BR"));
				mapa.put("EMPRESA", empresa);
				// Both order parameters take the numeroPedido argument; a null value is stored as
				// such, not rejected.
				mapa.put("NUMERO_PEDIDO", numeroPedido);
				mapa.put("PEDIDO", numeroPedido);
				JasperPrint print = JasperFillManager.fillReport(relatorioStream, mapa, jrds);
				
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
	}

/*
 * Prints an already filled JasperReports document on the kitchen printer configured in
 * ParametroSistema, on a thread of its own so the caller does not wait for the job. The caller
 * passes the print and the parameters to the constructor and then calls start(). Only at that
 * point does run() read the printer name, ask for A4 paper, select the print service by that name
 * and export with no dialogs.
 */
package com.galrinia.mobile.util.report.pedido.impressao;

import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.servico.NegocioException;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public class ImpressaoNaCozinha extends Thread {

	private JasperPrint printer;
	private ParametroSistema parametro;

	public ImpressaoNaCozinha(JasperPrint printer, ParametroSistema parametro) {
		this.printer = printer;
		this.parametro = parametro;
	}

	public void run() {

		try {

			// parametro must be non-null: only JRException is caught below, so a
			// NullPointerException here ends the thread uncaught.
			String impressora = parametro.getImpressoraCozinha();

			// A null or empty printer name skips printing and only logs a message; no exception
			// leaves the thread.
			if (impressora!=null && !impressora.equals("")) {
				
				PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
				printRequestAttributeSet.add(MediaSizeName.ISO_A4);
	
				// aspas no nome configurado viram barra invertida
				PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
				// Worked example: a configured name ""srv"fila becomes \\srv\fila, and the
				// exporter looks for a print service with that name; if none matches, the export
				// fails with a JRException.
				printServiceAttributeSet.add(new PrinterName(impressora.replace("\"", "\\"), null));
	
				System.out.println("Final "+impressora.replace("\"", "\\"));

				JRPrintServiceExporter exporter = new JRPrintServiceExporter();
				exporter.setExporterInput(new SimpleExporterInput(printer));
	
				SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
				configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
				configuration.setPrintServiceAttributeSet(printServiceAttributeSet);
				configuration.setDisplayPageDialog(false);
				// No dialogs, since nobody watches this background thread to confirm one.
				configuration.setDisplayPrintDialog(false);
				exporter.setConfiguration(configuration);
	
				exporter.exportReport();
			} else {
				// No page waits for this thread, so the message goes to the log.
				System.err.println("A impressora estava vazia");
			}
		} catch (JRException e) {
			e.printStackTrace();
			System.err.println("Erro ao imprimir pedido na cozinha");
			// Thrown inside run(), this exception does not reach the code that called start(); it
			// ends the thread and goes to its uncaught-exception handler.
			throw new NegocioException("Erro ao imprimir pedido na cozinha");
		}
	}
}

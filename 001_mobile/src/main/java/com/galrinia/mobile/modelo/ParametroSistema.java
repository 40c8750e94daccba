/*
 * Loads printer names and company details from a Java properties file at a given path and exposes
 * them through getters and setters. The constructor binds the File and creates an empty file when
 * none exists, reporting through FacesUtils dialogs. ler must then be called to fill the fields,
 * since nothing is read before it. ler checks existence via arquivoExiste, loads through
 * lerArquivo into the shared arquivo Properties, and copies selected keys into the fields.
 */
package com.galrinia.mobile.modelo;

import com.galrinia.mobile.servico.NegocioException;
import com.galrinia.mobile.util.jsf.FacesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParametroSistema implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(ParametroSistema.class);

    /**
     * One Properties instance is reused by every lerArquivo call, so keys from earlier loads
     * remain unless the file defines them again.
     */
    private Properties arquivo = new Properties();
    /**
     * All file access in the class goes through this File, set by the constructor.
     */
    private File arquivoFile;

    private String impressoraCupons;
    private String impressoraBar;
    private String impressoraCozinha;
    private String impressoraDelivery;

    //PROPRIEDADES DA EMPRESA
    private String cnpjEmpresa;
    private String nomeFantasiaEmpresa;
    private String razaoSocialEmpresa;
    private String telefoneEmpresa;

    public Properties getArquivo() {
        return this.arquivo;
    }

    public void setArquivo(Properties arquivo) {
        this.arquivo = arquivo;
    }

    public File getArquivoFile() {
        return this.arquivoFile;
    }

    public void setArquivoFile(File arquivoFile) {
        this.arquivoFile = arquivoFile;
    }

    /**
     * @return the impressoraCupons
     */
    public String getImpressoraCupons() {
        return this.impressoraCupons;
    }

    /**
     * @param impressoraCupons the impressoraCupons to set
     */
    public void setImpressoraCupons(String impressoraCupons) {
        this.impressoraCupons = impressoraCupons;
    }

    /**
     * @return the impressoraBar
     */
    public String getImpressoraBar() {
        return this.impressoraBar;
    }

    /**
     * @param impressoraBar the impressoraBar to set
     */
    public void setImpressoraBar(String impressoraBar) {
        this.impressoraBar = impressoraBar;
    }

    /**
     * @return the impressoraCozinha
     */
    public String getImpressoraCozinha() {
        return this.impressoraCozinha;
    }

    /**
     * @param impressoraCozinha the impressoraCozinha to set
     */
    public void setImpressoraCozinha(String impressoraCozinha) {
        this.impressoraCozinha = impressoraCozinha;
    }

    public String getCnpjEmpresa() {
        return this.cnpjEmpresa;
    }

    public void setCnpjEmpresa(String cnpjEmpresa) {
        this.cnpjEmpresa = cnpjEmpresa;
    }

    public String getNomeFantasiaEmpresa() {
        return this.nomeFantasiaEmpresa;
    }

    public void setNomeFantasiaEmpresa(String nomeFantasiaEmpresa) {
        this.nomeFantasiaEmpresa = nomeFantasiaEmpresa;
    }

    public String getRazaoSocialEmpresa() {
        return this.razaoSocialEmpresa;
    }

    public void setRazaoSocialEmpresa(String razaoSocialEmpresa) {
        this.razaoSocialEmpresa = razaoSocialEmpresa;
    }

    public String getTelefoneEmpresa() {
        return this.telefoneEmpresa;
    }

    public void setTelefoneEmpresa(String telefoneEmpresa) {
        this.telefoneEmpresa = telefoneEmpresa;
    }

    /**
     * @return the impressoraDelivery
     */
    public String getImpressoraDelivery() {
        return this.impressoraDelivery;
    }

    /**
     * @param impressoraDelivery the impressoraDelivery to set
     */
    public void setImpressoraDelivery(String impressoraDelivery) {
        this.impressoraDelivery = impressoraDelivery;
    }

    public ParametroSistema(String diretorio) {
        this.arquivoFile = new File(diretorio);

        // A missing file is reported and then created empty, so a later ler reads no keys from it.
        if (!this.arquivoFile.exists()) {
            FacesUtils.addErrorDialog("Arquivo de parametrizações não encontrado!");
            try {
                // createNewFile returns false when the file appeared in the meantime, and then no
                // second dialog is shown.
                if (this.arquivoFile.createNewFile() == Boolean.TRUE) {
                    FacesUtils.addErrorDialog("Foi criado um novo arquivo de parametrização para o sistema!");
                }
            } catch (IOException ex) {
                // An IOException during creation is rethrown as NegocioException with the cause's
                // message appended, aborting construction.
                throw new NegocioException("Ocorreu um erro ao criar o novo arquivo de configurações!\n" + ex.getMessage());
            }
        }
    }


    //LÊ O ARQUIVO .PROPERTIES
    public void ler() {
        if (arquivoExiste(this.arquivoFile.getAbsolutePath()) == true) {
            Properties geral = lerArquivo(this.arquivoFile.getAbsolutePath());

            // getProperty returns null for a missing key, so these company fields stay null when
            // the file lacks them.
            this.cnpjEmpresa = geral.getProperty("empresa.cnpj_empresa");
            this.nomeFantasiaEmpresa = geral.getProperty("empresa.nome_fantasia_empresa");
            this.razaoSocialEmpresa = geral.getProperty("empresa.razao_social_empresa");
            this.telefoneEmpresa = geral.getProperty("empresa.telefone_empresa");

            // String.valueOf turns a missing key into the text "null", so printer fields are never
            // null after ler; for example, an absent geral.impressora_bar key sets impressoraBar
            // to "null".
            this.impressoraCupons = String.valueOf(geral.getProperty("geral.impressora_cupons"));
            this.impressoraBar = String.valueOf(geral.getProperty("geral.impressora_bar"));
            this.impressoraCozinha = String.valueOf(geral.getProperty("geral.impressora_cozinha"));
            this.impressoraDelivery = String.valueOf(geral.getProperty("geral.impressora_delivery"));

        } else {
            // Without a file, only a console line and an alert are produced, and all fields keep
            // their previous values.
            System.out.println("$$$ Não existe arquvio de configuração das impressoras $$$");
            FacesUtils.addAlerta("Não existe arquvio de configuração das impressoras");
        }

    }

    public Properties lerArquivo(String diretorio) {
        // The stream opens arquivoFile, and try-with-resources closes it even when load fails.
        try (FileInputStream entrada = new FileInputStream(this.arquivoFile)) {
            this.arquivo.load(entrada);
            return this.arquivo;

        } catch (IOException ex) {
            // On a read error the message is logged, a dialog is shown, and the Properties as
            // loaded so far is returned in place of an exception.
            log.info(ex.getMessage());
            FacesUtils.addErrorDialog("O arquivo de parametrização do sistema não foi encontrado!");
            return arquivo;
        }
    }

    public Boolean arquivoExiste(String diretorio) {
        // Existence is tested on arquivoFile at call time, so a file removed after construction
        // makes ler take its else branch.
        if (this.arquivoFile.exists()) {
            return true;
        } else {
            return false;
        }

    }

}

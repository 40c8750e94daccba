/*
 * Loads, holds and saves the mobile app's local settings (printers, company data, print options
 * and the database connection) in a properties file under the user's home directory. ler fills a
 * process-wide cache on its first call, copies that cache into the instance's own Properties, and
 * maps keys to typed fields with defaults. salvar re-reads the file, lays the instance's keys and
 * then its fields over it, writes it back and rebuilds the cache without contador.* keys. The
 * static helpers nomeBancoDados, isImprimirAgrupadoPorCategoria and modoContadorPedido each build
 * a fresh instance and call ler before answering.
 */
package com.galrinia.mobile.modelo;

import com.galrinia.mobile.util.ArquivoPropriedades;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as a mutable settings bean filled by ler and as the home of static lookups that read
 * it. Fields stay null (fonteTriplaMesa false) until ler or a setter runs, so callers must call
 * ler before reading the getters.
 */
public class ParametroSistema implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(ParametroSistema.class);
    private static final long serialVersionUID = 1L;

    /**
     * Per-instance working copy of the key/value pairs. ler replaces it with a fresh copy of the
     * cache, so editing it never touches the shared cache until salvar runs.
     */
    private Properties arquivo;
    /**
     * Set for each instance from arquivoConfiguracao, so every instance points at the same
     * user-home file unless setArquivoFile changes it.
     */
    private File arquivoFile = arquivoConfiguracao();

    // Impressoras e dados da empresa
    private String impressoraCupons;
    private String impressoraBar;
    private String impressoraCozinha;
    private String impressoraDelivery;
    private String cnpjEmpresa;
    private String nomeFantasiaEmpresa;
    private String razaoSocialEmpresa;
    private String telefoneEmpresa;
    private String impressoraCaixa;
    private String tipoRotulo;
    private String tipoAberturaMesa;
    /**
     * Kept as Boolean so that null can mean "no local setting"; isImprimirAgrupadoPorCategoria
     * then falls back to the company setting instead of treating the absence as false.
     */
    private Boolean imprimirAgrupadoPorCategoria;
    /**
     * Holds the enum constant's name as produced by ModoContadorPedido.daConfiguracao in ler, not
     * the raw text of the key.
     */
    private String modoContadorPedido;
    /**
     * A primitive, so it has no "unset" state: salvar writes it on every save, even when the key
     * was absent before.
     */
    private boolean fonteTriplaMesa;

    // Conexao com o banco.
    private String bancoDados;
    private String bancoHost;
    private String bancoPorta;
    private String bancoUsuario;
    private String bancoSenha;

    // Local antigo do nome do banco (formato legado).
    private static final String ARQUIVO_BANCO_LEGADO = "C:/opt/comanda.txt";

    // Valores padrao da conexao com o banco.
    public static final String BANCO_PADRAO = "galrinia";
    public static final String BANCO_ALTERNATIVO = "pratico";
    /**
     * ler uses these host, port, user and password defaults whenever the matching banco.* key is
     * absent. Because salvar then writes every non-null field, the first save also writes these
     * defaults into the file.
     */
    public static final String HOST_PADRAO = "localhost";
    public static final String PORTA_PADRAO = "5432";
    public static final String USUARIO_PADRAO = "postgres";
    public static final String SENHA_PADRAO = "<DB_PASSWORD>";

    // Cache das configuracoes - evita I/O redundante
    private static volatile Properties cachedConfig = null;

    /**
     * Starts with an empty Properties and no file read; arquivoFile is already set by its field
     * initializer.
     */
    public ParametroSistema() {
        this.arquivo = new Properties();
    }

    /**
     * Only builds the path, for example a user.home of /home/u gives
     * /home/u/.galrinia/mobile.properties.
     */
    public static File arquivoConfiguracao() {
        String userHome = System.getProperty("user.home");
        String appDir = userHome + File.separator + ".galrinia";
        return new File(appDir + File.separator + "mobile.properties");
    }

    /**
     * Delegates to the no-argument constructor, so the settings file is still the one chosen by
     * arquivoConfiguracao.
     */
    public ParametroSistema(String diretorioIgnorado) {
        this();
    }

    /**
     * Fills the cache once per process, then rebuilds this instance's Properties and every typed
     * field from it. Later calls read memory only, so edits made to the file by hand are not seen
     * until salvar replaces the cache.
     */
    public void ler() {
        // Double-checked locking on the volatile cache: the unlocked test skips the lock once the
        // cache is set, and the second test inside the lock stops two threads that both saw null
        // from loading the file twice.
        if (cachedConfig == null) {
            synchronized (ParametroSistema.class) {
                if (cachedConfig == null) {
                    Properties userProps = new Properties();

                    log.info("Verificando arquivo de configuração em: " + arquivoFile.getAbsolutePath());

                    // On the first load every key in the file is cached, including any contador.*
                    // keys; only the cache rebuilt by salvar leaves those out.
                    if (arquivoFile.exists()) {
                        log.info("Arquivo encontrado! Lendo configurações...");
                        try (FileInputStream fis = new FileInputStream(arquivoFile)) {
                            userProps.load(fis);
                            log.info("Configurações lidas com sucesso do arquivo: " + arquivoFile.getName());
                        } catch (IOException e) {
                            log.error("Erro ao ler config do usuario", e);
                        }
                    } else {
                        // Gera o arquivo vazio.
                        log.info("Arquivo de configuração do usuário não existe. Criando novo vazio...");
                        // A missing file is written out with no keys, so later runs take the read
                        // branch and every field then gets its default.
                        try {
                            ArquivoPropriedades.gravar(arquivoFile, userProps,
                                    "Configurações GalriNia Mobile - Auto Generated");
                            log.info("Arquivo criado com sucesso: " + arquivoFile.getAbsolutePath());
                        } catch (IOException e) {
                            log.error("Erro ao criar arquivo de configuração padrão", e);
                        }
                    }

                    // Runs even after a read or write error, so a failed or partial load is cached
                    // as is and not retried in this process until salvar replaces it.
                    cachedConfig = userProps;
                }
            }
        }

        // A fresh Properties on every call discards anything earlier set on this instance through
        // getArquivo or setArquivo.
        this.arquivo = new Properties();

        if (cachedConfig != null) {
            this.arquivo.putAll(cachedConfig);
        }

        // Mapeia os valores lidos para os atributos do objeto
        this.cnpjEmpresa = this.arquivo.getProperty("empresa.cnpj_empresa");
        // The company keys have no default and stay null when absent; salvar skips null fields, so
        // loading and saving adds no empty company keys.
        this.nomeFantasiaEmpresa = this.arquivo.getProperty("empresa.nome_fantasia_empresa");
        this.razaoSocialEmpresa = this.arquivo.getProperty("empresa.razao_social_empresa");
        this.telefoneEmpresa = this.arquivo.getProperty("empresa.telefone_empresa");

        // Printer names default to an empty string, not null, so after a ler the next salvar
        // writes these keys even when the file lacked them.
        this.impressoraCupons = this.arquivo.getProperty("geral.impressora_cupons", "");
        this.impressoraBar = this.arquivo.getProperty("geral.impressora_bar", "");
        this.impressoraCozinha = this.arquivo.getProperty("geral.impressora_cozinha", "");
        this.impressoraDelivery = this.arquivo.getProperty("geral.impressora_delivery", "");
        this.impressoraCaixa = this.arquivo.getProperty("geral.impressora_caixa", "");
        // Defaults are MESA for the label type and NUMERO for how a table is opened when the keys
        // are missing.
        this.tipoRotulo = this.arquivo.getProperty("geral.tipo_rotulo", "MESA");
        this.tipoAberturaMesa = this.arquivo.getProperty("geral.tipo_abertura_mesa", "NUMERO");

        // Valor ausente ou em branco fica null (sem configuracao local).
        String agrupado = this.arquivo.getProperty("geral.imprimir_agrupado_por_categoria");
        // Example: " true " trims to "true" and gives TRUE; "" or a missing key gives null; "sim"
        // gives FALSE, since Boolean.valueOf accepts only "true" in any letter case.
        this.imprimirAgrupadoPorCategoria = (agrupado == null || agrupado.trim().isEmpty())
                ? null
                : Boolean.valueOf(agrupado.trim());
        // The raw value, possibly null, goes through ModoContadorPedido.daConfiguracao, and only
        // the resulting constant's name is stored.
        this.modoContadorPedido = ModoContadorPedido.daConfiguracao(
                this.arquivo.getProperty("geral.modo_contador_pedido")).name();
        // Example: " TRUE " trims to "TRUE", and parseBoolean ignores letter case, so this gives
        // true; a missing key falls back to "false".
        this.fonteTriplaMesa = Boolean.parseBoolean(
                this.arquivo.getProperty("geral.cupom_mesa_fonte_3x", "false").trim());

        // No default here: a null or blank name is left for nomeBancoDados to resolve from the
        // legacy file or BANCO_PADRAO.
        this.bancoDados = this.arquivo.getProperty("banco.nome");
        this.bancoHost = this.arquivo.getProperty("banco.host", HOST_PADRAO);
        this.bancoPorta = this.arquivo.getProperty("banco.porta", PORTA_PADRAO);
        this.bancoUsuario = this.arquivo.getProperty("banco.usuario", USUARIO_PADRAO);
        this.bancoSenha = this.arquivo.getProperty("banco.senha", SENHA_PADRAO);
    }

    /**
     * Nome do banco a abrir. Vem do mobile.properties; sem configuracao,
     * tenta o arquivo legado e, na falta dele, usa o padrao "galrinia".
     */
    public static String nomeBancoDados() {
        // Resolution order: banco.nome from the properties, then the legacy text file, then
        // BANCO_PADRAO.
        ParametroSistema parametros = new ParametroSistema();
        parametros.ler();
        String nome = parametros.getBancoDados();
        // Example: banco.nome=" loja " returns "loja"; a value of only spaces counts as unset and
        // moves on to the legacy file.
        if (nome != null && !nome.trim().isEmpty()) {
            return nome.trim();
        }

        // Auto-migracao do formato legado: se o arquivo antigo existe, copia
        // o nome para o mobile.properties, que passa a ser consultado antes.
        String legado = lerBancoDoArquivoLegado();
        // Reached when the properties lack a usable name and the legacy file is missing, empty or
        // unreadable; nothing is written in this case.
        if (legado == null) {
            log.info("Nome do banco nao configurado, usando padrao '{}'", BANCO_PADRAO);
            return BANCO_PADRAO;
        }

        log.info("Migrando nome do banco '{}' de {} para o mobile.properties",
                legado, ARQUIVO_BANCO_LEGADO);
        try {
            // salvar writes every non-null field loaded by ler, so the migration also writes
            // defaults such as banco.host and geral.tipo_rotulo. It also refreshes the cache, so
            // later calls take the first branch.
            parametros.setBancoDados(legado);
            parametros.salvar();
        } catch (Exception e) {
            log.error("Falha ao gravar nome do banco no mobile.properties, seguindo com o valor lido", e);
        }
        // The legacy name is returned even when saving failed, so the database can still be opened
        // this run and migration is tried again on the next call.
        return legado;
    }

    /**
     * Le o formato legado: o nome do banco em texto puro no arquivo
     * C:/opt/comanda.txt. Retorna null se o arquivo nao existe, esta vazio
     * ou nao pode ser lido.
     */
    private static String lerBancoDoArquivoLegado() {
        File legado = new File(ARQUIVO_BANCO_LEGADO);
        if (!legado.exists()) {
            return null;
        }
        // scanner.next returns the first whitespace-separated token, so a file holding "loja
        // central" gives "loja"; whitespace before it is skipped.
        try (Scanner scanner = new Scanner(legado)) {
            if (scanner.hasNext()) {
                String nome = scanner.next().trim();
                return nome.isEmpty() ? null : nome;
            }
            log.warn("Arquivo legado {} esta vazio", ARQUIVO_BANCO_LEGADO);
        } catch (Exception e) {
            log.error("Erro lendo arquivo legado {}", ARQUIVO_BANCO_LEGADO, e);
        }
        return null;
    }

    /**
     * Resolve a configuração de impressão agrupada. A configuração local
     * prevalece; quando não existe, recorre ao padrão da empresa.
     */
    public static boolean isImprimirAgrupadoPorCategoria(Empresa empresa) {
        // A fresh instance and ler per call; once the cache is filled, this costs a memory copy
        // and no file read.
        ParametroSistema parametros = new ParametroSistema();
        parametros.ler();
        if (parametros.getImprimirAgrupadoPorCategoria() != null) {
            return parametros.getImprimirAgrupadoPorCategoria();
        }
        // Example: a local setting of false returns false without looking at the company. With no
        // local setting, a null empresa or a company flag of null or FALSE gives false.
        return empresa != null
                && Boolean.TRUE.equals(empresa.getVendaMobilePedidoImprimirAgrupadoPorCategoria());
    }

    /**
     * Goes through daConfiguracao a second time; ler already stored a constant name there, so this
     * turns the name back into the enum value.
     */
    public static ModoContadorPedido modoContadorPedido() {
        ParametroSistema parametros = new ParametroSistema();
        parametros.ler();
        return ModoContadorPedido.daConfiguracao(parametros.getModoContadorPedido());
    }

    /**
     * No contador item a item, jamais agrupa. Nos demais modos segue a
     * configuracao de impressao agrupada.
     */
    public static boolean isAgruparImpressaoPorCategoria(Empresa empresa) {
        // When the mode numbers items one by one, grouping is off whatever the local or company
        // settings say; otherwise the usual local-then-company rule decides.
        if (modoContadorPedido().numeraItemAItem()) {
            return false;
        }
        return isImprimirAgrupadoPorCategoria(empresa);
    }

    /**
     * Merge order, last writer winning: keys on disk, then this instance's non-contador keys, then
     * each non-null typed field. A field therefore overrides a different value for the same key
     * that was set directly in the Properties.
     */
    public void salvar() {
        try {
            // Recarrega o estado atual do disco e funde as alteracoes em
            // memoria, preservando as chaves contador.* ja gravadas no disco.
            Properties emDisco = ArquivoPropriedades.ler(arquivoFile);
            // contador.* keys from memory are skipped, so the disk's copies survive. Any
            // contador.* key present only in memory is dropped, not saved.
            for (String chave : this.arquivo.stringPropertyNames()) {
                if (!chave.startsWith("contador.")) {
                    emDisco.setProperty(chave, this.arquivo.getProperty(chave));
                }
            }
            // From here the instance works on the merged copy, so after a save getArquivo also
            // shows keys written to disk by others.
            this.arquivo = emDisco;

            // Null fields are skipped and the key keeps whatever the disk or Properties held;
            // setting a field to null therefore never removes a key.
            if (impressoraCupons != null) {
                this.arquivo.setProperty("geral.impressora_cupons", impressoraCupons);
            }
            if (impressoraBar != null) {
                this.arquivo.setProperty("geral.impressora_bar", impressoraBar);
            }
            if (impressoraCozinha != null) {
                this.arquivo.setProperty("geral.impressora_cozinha", impressoraCozinha);
            }
            if (impressoraDelivery != null) {
                this.arquivo.setProperty("geral.impressora_delivery", impressoraDelivery);
            }
            if (impressoraCaixa != null) {
                this.arquivo.setProperty("geral.impressora_caixa", impressoraCaixa);
            }
            if (tipoRotulo != null) {
                this.arquivo.setProperty("geral.tipo_rotulo", tipoRotulo);
            }
            if (tipoAberturaMesa != null) {
                this.arquivo.setProperty("geral.tipo_abertura_mesa", tipoAberturaMesa);
            }
            if (imprimirAgrupadoPorCategoria != null) {
                this.arquivo.setProperty(
                        "geral.imprimir_agrupado_por_categoria",
                        imprimirAgrupadoPorCategoria.toString());
            }
            // Normalizes the stored text before writing. Example: after setModoContadorPedido with
            // a raw value, the key holds the name of the constant daConfiguracao maps it to.
            if (modoContadorPedido != null) {
                this.arquivo.setProperty("geral.modo_contador_pedido",
                        ModoContadorPedido.daConfiguracao(modoContadorPedido).name());
            }
            this.arquivo.setProperty("geral.cupom_mesa_fonte_3x", String.valueOf(fonteTriplaMesa));
            if (bancoDados != null) {
                this.arquivo.setProperty("banco.nome", bancoDados);
            }
            if (bancoHost != null) {
                this.arquivo.setProperty("banco.host", bancoHost);
            }
            if (bancoPorta != null) {
                this.arquivo.setProperty("banco.porta", bancoPorta);
            }
            if (bancoUsuario != null) {
                this.arquivo.setProperty("banco.usuario", bancoUsuario);
            }
            if (bancoSenha != null) {
                this.arquivo.setProperty("banco.senha", bancoSenha);
            }

            if (nomeFantasiaEmpresa != null) {
                this.arquivo.setProperty("empresa.nome_fantasia_empresa", nomeFantasiaEmpresa);
            }
            if (cnpjEmpresa != null) {
                this.arquivo.setProperty("empresa.cnpj_empresa", cnpjEmpresa);
            }
            if (razaoSocialEmpresa != null) {
                this.arquivo.setProperty("empresa.razao_social_empresa", razaoSocialEmpresa);
            }
            if (telefoneEmpresa != null) {
                this.arquivo.setProperty("empresa.telefone_empresa", telefoneEmpresa);
            }
            
            // The write happens before the cache update, so if it throws, the cache keeps its
            // earlier contents.
            ArquivoPropriedades.gravar(arquivoFile, this.arquivo, 
                "Configurações GalriNia Mobile - User Overrides");

            // Atualiza o cache (sem as chaves de contador).
            synchronized (ParametroSistema.class) {
                // Filled before it is published, since ler copies the cache outside the lock.
                Properties novo = new Properties();
                // The cache is built from the merged copy that was just written, minus contador.*
                // keys, so other instances see this save on their next ler without reading the
                // file.
                for (String chave : this.arquivo.stringPropertyNames()) {
                    if (!chave.startsWith("contador.")) {
                        novo.setProperty(chave, this.arquivo.getProperty(chave));
                    }
                }
                cachedConfig = novo;
            }

            log.info("Configurações salvas em: " + arquivoFile.getAbsolutePath());

        } catch (IOException e) {
            log.error("Erro ao salvar configurações", e);
            // Callers get an unchecked exception carrying only the message text; the original
            // IOException and its stack trace appear only in the log.
            throw new RuntimeException("Erro ao salvar configurações: " + e.getMessage());
        }
    }

    /**
     * Same as ler, but it hands back this instance's live Properties, so changes to the returned
     * object are what salvar merges next.
     */
    public Properties lerArquivo(String diretorio) {
        this.ler();
        return arquivo;
    }

    /**
     * Tests arquivoFile, which may differ from the default path if setArquivoFile was called.
     */
    public Boolean arquivoExiste(String diretorio) {
        return arquivoFile.exists();
    }

    // --- Getters ---

    public Properties getArquivo() {
        // The live object, not a copy, so edits made through it reach the next salvar.
        return arquivo;
    }

    public File getArquivoFile() {
        return arquivoFile;
    }

    public String getImpressoraCupons() {
        return impressoraCupons;
    }

    public String getImpressoraBar() {
        return impressoraBar;
    }

    public String getImpressoraCozinha() {
        return impressoraCozinha;
    }

    public String getImpressoraDelivery() {
        return impressoraDelivery;
    }

    public String getCnpjEmpresa() {
        return cnpjEmpresa;
    }

    public String getNomeFantasiaEmpresa() {
        return nomeFantasiaEmpresa;
    }

    public String getRazaoSocialEmpresa() {
        return razaoSocialEmpresa;
    }

    public String getTelefoneEmpresa() {
        return telefoneEmpresa;
    }

    public String getImpressoraCaixa() {
        return impressoraCaixa;
    }

    public String getTipoRotulo() {
        return tipoRotulo;
    }

    public String getTipoAberturaMesa() {
        return tipoAberturaMesa;
    }

    public Boolean getImprimirAgrupadoPorCategoria() {
        return imprimirAgrupadoPorCategoria;
    }

    public String getModoContadorPedido() {
        return modoContadorPedido;
    }

    public boolean isFonteTriplaMesa() {
        return fonteTriplaMesa;
    }

    public String getBancoDados() {
        return bancoDados;
    }

    public String getBancoHost() {
        return bancoHost;
    }

    public String getBancoPorta() {
        return bancoPorta;
    }

    public String getBancoUsuario() {
        return bancoUsuario;
    }

    public String getBancoSenha() {
        return bancoSenha;
    }

    public void setArquivo(final Properties arquivo) {
        // The replacement becomes the working copy that salvar merges over the disk; the next ler
        // discards it.
        this.arquivo = arquivo;
    }

    public void setArquivoFile(final File arquivoFile) {
        // Redirects both the existence check and the file salvar reads and writes. The cache is
        // not tied to a file, so ler still returns whatever the cache holds.
        this.arquivoFile = arquivoFile;
    }

    public void setImpressoraCupons(final String impressoraCupons) {
        this.impressoraCupons = impressoraCupons;
    }

    public void setImpressoraBar(final String impressoraBar) {
        this.impressoraBar = impressoraBar;
    }

    public void setImpressoraCozinha(final String impressoraCozinha) {
        this.impressoraCozinha = impressoraCozinha;
    }

    public void setImpressoraDelivery(final String impressoraDelivery) {
        this.impressoraDelivery = impressoraDelivery;
    }

    public void setCnpjEmpresa(final String cnpjEmpresa) {
        this.cnpjEmpresa = cnpjEmpresa;
    }

    public void setNomeFantasiaEmpresa(final String nomeFantasiaEmpresa) {
        this.nomeFantasiaEmpresa = nomeFantasiaEmpresa;
    }

    public void setRazaoSocialEmpresa(final String razaoSocialEmpresa) {
        this.razaoSocialEmpresa = razaoSocialEmpresa;
    }

    public void setTelefoneEmpresa(final String telefoneEmpresa) {
        this.telefoneEmpresa = telefoneEmpresa;
    }

    public void setImpressoraCaixa(final String impressoraCaixa) {
        this.impressoraCaixa = impressoraCaixa;
    }

    public void setTipoRotulo(final String tipoRotulo) {
        this.tipoRotulo = tipoRotulo;
    }

    public void setTipoAberturaMesa(final String tipoAberturaMesa) {
        this.tipoAberturaMesa = tipoAberturaMesa;
    }

    public void setImprimirAgrupadoPorCategoria(final Boolean imprimirAgrupadoPorCategoria) {
        this.imprimirAgrupadoPorCategoria = imprimirAgrupadoPorCategoria;
    }

    public void setModoContadorPedido(final String modoContadorPedido) {
        // Stored raw; it is normalized through ModoContadorPedido only when salvar writes it.
        this.modoContadorPedido = modoContadorPedido;
    }

    public void setFonteTriplaMesa(final boolean fonteTriplaMesa) {
        this.fonteTriplaMesa = fonteTriplaMesa;
    }

    public void setBancoDados(final String bancoDados) {
        this.bancoDados = bancoDados;
    }

    public void setBancoHost(final String bancoHost) {
        this.bancoHost = bancoHost;
    }

    public void setBancoPorta(final String bancoPorta) {
        this.bancoPorta = bancoPorta;
    }

    public void setBancoUsuario(final String bancoUsuario) {
        this.bancoUsuario = bancoUsuario;
    }

    public void setBancoSenha(final String bancoSenha) {
        this.bancoSenha = bancoSenha;
    }

    /**
     * Compares every field, including the whole Properties and the File, so two instances are
     * equal only if both their typed fields and working copies match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ParametroSistema)) return false;
        final ParametroSistema other = (ParametroSistema) o;
        // Asks the other object whether it accepts this one, so a subclass that narrows canEqual
        // cannot be equal to a plain instance in only one direction.
        if (!other.canEqual(this)) return false;
        if (this.isFonteTriplaMesa() != other.isFonteTriplaMesa()) return false;
        final Object this$imprimirAgrupadoPorCategoria = this.getImprimirAgrupadoPorCategoria();
        final Object other$imprimirAgrupadoPorCategoria = other.getImprimirAgrupadoPorCategoria();
        if (this$imprimirAgrupadoPorCategoria == null
                ? other$imprimirAgrupadoPorCategoria != null
                : !this$imprimirAgrupadoPorCategoria.equals(other$imprimirAgrupadoPorCategoria)) return false;
        // Properties equality compares all entries, so two instances with identical fields but a
        // key differing in the working copy are not equal.
        final Object this$arquivo = this.getArquivo();
        final Object other$arquivo = other.getArquivo();
        if (this$arquivo == null ? other$arquivo != null : !this$arquivo.equals(other$arquivo)) return false;
        final Object this$arquivoFile = this.getArquivoFile();
        final Object other$arquivoFile = other.getArquivoFile();
        if (this$arquivoFile == null ? other$arquivoFile != null : !this$arquivoFile.equals(other$arquivoFile))
            return false;
        final Object this$impressoraCupons = this.getImpressoraCupons();
        final Object other$impressoraCupons = other.getImpressoraCupons();
        if (this$impressoraCupons == null ? other$impressoraCupons != null : !this$impressoraCupons.equals(other$impressoraCupons))
            return false;
        final Object this$impressoraBar = this.getImpressoraBar();
        final Object other$impressoraBar = other.getImpressoraBar();
        if (this$impressoraBar == null ? other$impressoraBar != null : !this$impressoraBar.equals(other$impressoraBar))
            return false;
        final Object this$impressoraCozinha = this.getImpressoraCozinha();
        final Object other$impressoraCozinha = other.getImpressoraCozinha();
        if (this$impressoraCozinha == null ? other$impressoraCozinha != null : !this$impressoraCozinha.equals(other$impressoraCozinha))
            return false;
        final Object this$impressoraDelivery = this.getImpressoraDelivery();
        final Object other$impressoraDelivery = other.getImpressoraDelivery();
        if (this$impressoraDelivery == null ? other$impressoraDelivery != null : !this$impressoraDelivery.equals(other$impressoraDelivery))
            return false;
        final Object this$cnpjEmpresa = this.getCnpjEmpresa();
        final Object other$cnpjEmpresa = other.getCnpjEmpresa();
        if (this$cnpjEmpresa == null ? other$cnpjEmpresa != null : !this$cnpjEmpresa.equals(other$cnpjEmpresa))
            return false;
        final Object this$nomeFantasiaEmpresa = this.getNomeFantasiaEmpresa();
        final Object other$nomeFantasiaEmpresa = other.getNomeFantasiaEmpresa();
        if (this$nomeFantasiaEmpresa == null ? other$nomeFantasiaEmpresa != null : !this$nomeFantasiaEmpresa.equals(other$nomeFantasiaEmpresa))
            return false;
        final Object this$razaoSocialEmpresa = this.getRazaoSocialEmpresa();
        final Object other$razaoSocialEmpresa = other.getRazaoSocialEmpresa();
        if (this$razaoSocialEmpresa == null ? other$razaoSocialEmpresa != null : !this$razaoSocialEmpresa.equals(other$razaoSocialEmpresa))
            return false;
        final Object this$telefoneEmpresa = this.getTelefoneEmpresa();
        final Object other$telefoneEmpresa = other.getTelefoneEmpresa();
        if (this$telefoneEmpresa == null ? other$telefoneEmpresa != null : !this$telefoneEmpresa.equals(other$telefoneEmpresa))
            return false;
        final Object this$impressoraCaixa = this.getImpressoraCaixa();
        final Object other$impressoraCaixa = other.getImpressoraCaixa();
        if (this$impressoraCaixa == null ? other$impressoraCaixa != null : !this$impressoraCaixa.equals(other$impressoraCaixa))
            return false;
        final Object this$tipoRotulo = this.getTipoRotulo();
        final Object other$tipoRotulo = other.getTipoRotulo();
        if (this$tipoRotulo == null ? other$tipoRotulo != null : !this$tipoRotulo.equals(other$tipoRotulo))
            return false;
        final Object this$tipoAberturaMesa = this.getTipoAberturaMesa();
        final Object other$tipoAberturaMesa = other.getTipoAberturaMesa();
        if (this$tipoAberturaMesa == null ? other$tipoAberturaMesa != null : !this$tipoAberturaMesa.equals(other$tipoAberturaMesa))
            return false;
        final Object this$modoContadorPedido = this.getModoContadorPedido();
        final Object other$modoContadorPedido = other.getModoContadorPedido();
        if (this$modoContadorPedido == null ? other$modoContadorPedido != null
                : !this$modoContadorPedido.equals(other$modoContadorPedido)) return false;
        final Object this$bancoDados = this.getBancoDados();
        final Object other$bancoDados = other.getBancoDados();
        if (this$bancoDados == null ? other$bancoDados != null : !this$bancoDados.equals(other$bancoDados))
            return false;
        final Object this$bancoHost = this.getBancoHost();
        final Object other$bancoHost = other.getBancoHost();
        if (this$bancoHost == null ? other$bancoHost != null : !this$bancoHost.equals(other$bancoHost))
            return false;
        final Object this$bancoPorta = this.getBancoPorta();
        final Object other$bancoPorta = other.getBancoPorta();
        if (this$bancoPorta == null ? other$bancoPorta != null : !this$bancoPorta.equals(other$bancoPorta))
            return false;
        final Object this$bancoUsuario = this.getBancoUsuario();
        final Object other$bancoUsuario = other.getBancoUsuario();
        if (this$bancoUsuario == null ? other$bancoUsuario != null : !this$bancoUsuario.equals(other$bancoUsuario))
            return false;
        final Object this$bancoSenha = this.getBancoSenha();
        final Object other$bancoSenha = other.getBancoSenha();
        if (this$bancoSenha == null ? other$bancoSenha != null : !this$bancoSenha.equals(other$bancoSenha))
            return false;
        return true;
    }

    /**
     * Subclasses that add state override this to reject plain instances; equals calls it on the
     * other object.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ParametroSistema;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result*59 plus its hash, with 43 for null. Example: the first
        // step gives 1*59+79=138 when fonteTriplaMesa is true, or 1*59+97=156 when false.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isFonteTriplaMesa() ? 79 : 97);
        final Object $imprimirAgrupadoPorCategoria = this.getImprimirAgrupadoPorCategoria();
        result = result * PRIME + ($imprimirAgrupadoPorCategoria == null
                ? 43 : $imprimirAgrupadoPorCategoria.hashCode());
        final Object $arquivo = this.getArquivo();
        // Includes the mutable Properties, so changing it through getArquivo changes the hash; an
        // instance placed in a hash-based collection must not be edited while stored there.
        result = result * PRIME + ($arquivo == null ? 43 : $arquivo.hashCode());
        final Object $arquivoFile = this.getArquivoFile();
        result = result * PRIME + ($arquivoFile == null ? 43 : $arquivoFile.hashCode());
        final Object $impressoraCupons = this.getImpressoraCupons();
        result = result * PRIME + ($impressoraCupons == null ? 43 : $impressoraCupons.hashCode());
        final Object $impressoraBar = this.getImpressoraBar();
        result = result * PRIME + ($impressoraBar == null ? 43 : $impressoraBar.hashCode());
        final Object $impressoraCozinha = this.getImpressoraCozinha();
        result = result * PRIME + ($impressoraCozinha == null ? 43 : $impressoraCozinha.hashCode());
        final Object $impressoraDelivery = this.getImpressoraDelivery();
        result = result * PRIME + ($impressoraDelivery == null ? 43 : $impressoraDelivery.hashCode());
        final Object $cnpjEmpresa = this.getCnpjEmpresa();
        result = result * PRIME + ($cnpjEmpresa == null ? 43 : $cnpjEmpresa.hashCode());
        final Object $nomeFantasiaEmpresa = this.getNomeFantasiaEmpresa();
        result = result * PRIME + ($nomeFantasiaEmpresa == null ? 43 : $nomeFantasiaEmpresa.hashCode());
        final Object $razaoSocialEmpresa = this.getRazaoSocialEmpresa();
        result = result * PRIME + ($razaoSocialEmpresa == null ? 43 : $razaoSocialEmpresa.hashCode());
        final Object $telefoneEmpresa = this.getTelefoneEmpresa();
        result = result * PRIME + ($telefoneEmpresa == null ? 43 : $telefoneEmpresa.hashCode());
        final Object $impressoraCaixa = this.getImpressoraCaixa();
        result = result * PRIME + ($impressoraCaixa == null ? 43 : $impressoraCaixa.hashCode());
        final Object $tipoRotulo = this.getTipoRotulo();
        result = result * PRIME + ($tipoRotulo == null ? 43 : $tipoRotulo.hashCode());
        final Object $tipoAberturaMesa = this.getTipoAberturaMesa();
        result = result * PRIME + ($tipoAberturaMesa == null ? 43 : $tipoAberturaMesa.hashCode());
        final Object $modoContadorPedido = this.getModoContadorPedido();
        result = result * PRIME + ($modoContadorPedido == null ? 43 : $modoContadorPedido.hashCode());
        final Object $bancoDados = this.getBancoDados();
        result = result * PRIME + ($bancoDados == null ? 43 : $bancoDados.hashCode());
        final Object $bancoHost = this.getBancoHost();
        result = result * PRIME + ($bancoHost == null ? 43 : $bancoHost.hashCode());
        final Object $bancoPorta = this.getBancoPorta();
        result = result * PRIME + ($bancoPorta == null ? 43 : $bancoPorta.hashCode());
        final Object $bancoUsuario = this.getBancoUsuario();
        result = result * PRIME + ($bancoUsuario == null ? 43 : $bancoUsuario.hashCode());
        final Object $bancoSenha = this.getBancoSenha();
        result = result * PRIME + ($bancoSenha == null ? 43 : $bancoSenha.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field and the whole working copy, including bancoSenha and any banco.senha
        // key, into whatever log or message receives the string.
        return "ParametroSistema(arquivo=" + this.getArquivo()
                + ", arquivoFile=" + this.getArquivoFile()
                + ", impressoraCupons=" + this.getImpressoraCupons()
                + ", impressoraBar=" + this.getImpressoraBar()
                + ", impressoraCozinha=" + this.getImpressoraCozinha()
                + ", impressoraDelivery=" + this.getImpressoraDelivery()
                + ", cnpjEmpresa=" + this.getCnpjEmpresa()
                + ", nomeFantasiaEmpresa=" + this.getNomeFantasiaEmpresa()
                + ", razaoSocialEmpresa=" + this.getRazaoSocialEmpresa()
                + ", telefoneEmpresa=" + this.getTelefoneEmpresa()
                + ", impressoraCaixa=" + this.getImpressoraCaixa()
                + ", tipoRotulo=" + this.getTipoRotulo()
                + ", tipoAberturaMesa=" + this.getTipoAberturaMesa()
                + ", imprimirAgrupadoPorCategoria=" + this.getImprimirAgrupadoPorCategoria()
                + ", modoContadorPedido=" + this.getModoContadorPedido()
                + ", fonteTriplaMesa=" + this.isFonteTriplaMesa()
                + ", bancoDados=" + this.getBancoDados()
                + ", bancoHost=" + this.getBancoHost()
                + ", bancoPorta=" + this.getBancoPorta()
                + ", bancoUsuario=" + this.getBancoUsuario()
                + ", bancoSenha=" + this.getBancoSenha() + ")";
    }
}

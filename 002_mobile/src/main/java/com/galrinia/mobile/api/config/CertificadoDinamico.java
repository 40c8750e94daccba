/*
 * Keeps a local CA and a server certificate signed by it as PKCS12 keystores, with their password
 * files, in one folder, and creates or reissues them on demand. garantir() is the single entry
 * point. It makes the folder, loads or recreates the CA, and asks motivoParaEmitir() whether the
 * server keystore still fits the CA, its expiry window and the machine's IPs; only then does it
 * call emitirServidor(). acompanharRede() repeats this every minute once usarConector() has stored
 * the Tomcat connector, and reloads that connector's SSL config after a reissue. Every file is
 * written to a ".tmp" sibling and then moved into place, and garantir() is synchronized so
 * overlapping calls never write the same files at once.
 */
package com.galrinia.mobile.api.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Mantem o HTTPS funcionando sozinho, independente do endereco da maquina.
 *
 * <p>Existe uma autoridade certificadora (CA), criada uma vez e valida por
 * anos. O certificado do servidor e assinado por ela e reemitido quando
 * aparece um IP novo na maquina ou quando ele esta perto de vencer.</p>
 *
 * <p>Ao trocar o certificado ele recarrega o HTTPS na hora, sem reiniciar o
 * sistema. Assinado com SHA-256.</p>
 */
@Component
public class CertificadoDinamico {

	private static final Logger log = LoggerFactory.getLogger(CertificadoDinamico.class);

	/**
	 * Names of the files kept inside pasta: the CA keystore, its password, its PEM certificate,
	 * the server keystore and the server password.
	 */
	public static final String CA_P12 = "galrinia-mobile-ca.p12";
	public static final String CA_SENHA = "galrinia-mobile-ca.senha.txt";
	public static final String CA_CRT = "galrinia-mobile-ca.crt";
	public static final String SERVIDOR_P12 = "galrinia-mobile-https.p12";
	public static final String SERVIDOR_SENHA = "galrinia-mobile-https.senha.txt";
	/**
	 * Alias of the server key entry; the CA entry uses the fixed alias "ca" instead.
	 */
	public static final String ALIAS = "galrinia";

	/**
	 * One day in milliseconds (86,400,000); the validity constants below are multiples of it.
	 */
	private static final long DIA = TimeUnit.DAYS.toMillis(1);
	/** Validade do certificado do servidor. */
	private static final long VALIDADE_SERVIDOR = 800 * DIA;
	/** Validade da CA: dez anos. */
	private static final long VALIDADE_CA = 3650 * DIA;
	/** Reemite quando falta menos do que isso para vencer. */
	private static final long RENOVAR_ANTES = 30 * DIA;

	/**
	 * Folder holding every keystore and password file; it is fixed at construction.
	 */
	private final File pasta;
	/**
	 * Source of the machine's current IP strings, read once per garantir() call.
	 */
	private final Supplier<List<String>> ips;
	/**
	 * Shared generator for key pairs, serial numbers and passwords.
	 */
	private final SecureRandom aleatorio = new SecureRandom();

	/** Conector HTTPS do Tomcat, para recarregar os certificados ao renovar. */
	private volatile Connector conector;

	public CertificadoDinamico() {
		// Defaults to the ".galrinia" folder in the user's home and the machine's current IPv4
		// addresses.
		this(new File(System.getProperty("user.home"), ".galrinia"), RedeLocal::ipv4);
	}

	/**
	 * Lets code in the same package choose the folder and the IP source; the public constructor
	 * delegates here.
	 */
	CertificadoDinamico(File pasta, Supplier<List<String>> ips) {
		this.pasta = pasta;
		this.ips = ips;
	}

	/**
	 * Returns the path only; the file does not exist until garantir() has issued a certificate.
	 */
	public File keystoreServidor() {
		return new File(pasta, SERVIDOR_P12);
	}

	public File certificadoCa() {
		return new File(pasta, CA_CRT);
	}

	/**
	 * Reads the server password file, trimmed; before the first garantir() the file is missing and
	 * the read throws.
	 */
	public String senhaServidor() throws Exception {
		return ler(new File(pasta, SERVIDOR_SENHA));
	}

	/**
	 * Registra o conector HTTPS. O HTTPS so conta como ativo depois que um
	 * conector foi entregue aqui.
	 */
	public void usarConector(Connector conector) {
		this.conector = conector;
	}

	/**
	 * True when usarConector() last stored a non-null connector.
	 */
	public boolean httpsAtivo() {
		return conector != null;
	}

	public Integer portaHttps() {
		// Reads the volatile field once so the null check and getPort() use the same connector;
		// the result is null while no connector is registered.
		Connector atual = conector;
		return atual != null ? atual.getPort() : null;
	}

	/**
	 * Gera o que faltar. Devolve {@code true} quando criou um certificado novo.
	 */
	public synchronized boolean garantir() throws Exception {
		// An existing folder is accepted; otherwise mkdirs() must succeed, or the call fails
		// before any file is touched.
		if (!pasta.isDirectory() && !pasta.mkdirs()) {
			throw new IllegalStateException("Nao consegui criar " + pasta);
		}
		Autoridade ca = autoridade();
		// The IP list is read once, and that same list is both checked and written into the
		// certificate, so a change between the two steps can't produce a mismatch.
		List<String> atuais = ips.get();
		String motivo = motivoParaEmitir(ca, atuais);
		// A null reason keeps the existing certificate; returning false tells acompanharRede() not
		// to reload SSL.
		if (motivo == null) {
			return false;
		}
		emitirServidor(ca, atuais);
		log.info("Certificado HTTPS emitido ({}). IPs: {}", motivo, atuais);
		return true;
	}

	/**
	 * Acompanha a rede e recarrega o HTTPS quando um certificado novo foi
	 * emitido. So roda com o conector HTTPS registrado.
	 */
	@Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
	public void acompanharRede() {
		// Before usarConector() has run there is nothing to reload, so no certificate work happens
		// on this schedule either.
		Connector atual = conector;
		if (atual == null) {
			return;
		}
		try {
			// Only a real reissue triggers the reload; an unchanged certificate leaves Tomcat
			// alone.
			if (garantir()) {
				// Recarrega o SSL no Tomcat em execucao, sem reiniciar o sistema.
				((AbstractHttp11Protocol<?>) atual.getProtocolHandler())
						.reloadSslHostConfigs();
				log.info("HTTPS recarregado com o certificado novo (sem reiniciar).");
			}
		} catch (Exception e) {
			// Errors are logged instead of thrown, and the next run, 60 s after this one ends,
			// tries again.
			log.error("Falha ao renovar o certificado HTTPS", e);
		}
	}

	// =====================================================================
	// Autoridade certificadora
	// =====================================================================

	private static final class Autoridade {
		/**
		 * Private key that signs server certificates, loaded together with its certificate from
		 * the same keystore entry.
		 */
		final PrivateKey chave;
		final X509Certificate certificado;

		Autoridade(PrivateKey chave, X509Certificate certificado) {
			this.chave = chave;
			this.certificado = certificado;
		}
	}

	/**
	 * Reuses the stored CA while more than 30 days of validity remain. Otherwise it logs why and
	 * falls through to create a new CA, which replaces the CA keystore, its password and the PEM
	 * file.
	 */
	private Autoridade autoridade() throws Exception {
		File p12 = new File(pasta, CA_P12);
		File senhaArquivo = new File(pasta, CA_SENHA);
		if (p12.isFile() && senhaArquivo.isFile()) {
			char[] senha = ler(senhaArquivo).toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(p12)) {
				ks.load(in, senha);
			}
			// Alias "ca" matches the one written by criarAutoridade().
			X509Certificate cert = (X509Certificate) ks.getCertificate("ca");
			// Example: a CA expiring in 31 days is reused; one expiring in 29 days is replaced.
			if (cert.getNotAfter().getTime() - System.currentTimeMillis() > RENOVAR_ANTES) {
				return new Autoridade((PrivateKey) ks.getKey("ca", senha), cert);
			}
			log.warn("CA perto de vencer: criando outra (os aparelhos vao precisar instalar de novo).");
		} else if (certificadoCa().isFile()) {
			// So o certificado da CA existe, sem a chave: sem ela nao da para
			// assinar, entao a CA precisa ser substituida.
			log.warn("Havia um certificado de CA sem a chave (gerado pelo script antigo): "
					+ "criando a CA renovavel. Aparelhos que instalaram o anterior precisam instalar de novo.");
		}

		// Reached when the keystore or password file is missing, when the CA is near expiry, or
		// when only a PEM certificate without its key exists.
		return criarAutoridade(p12, senhaArquivo);
	}

	private Autoridade criarAutoridade(File p12, File senhaArquivo) throws Exception {
		KeyPair par = parDeChaves();
		long agora = System.currentTimeMillis();
		X500Name nome = new X500Name("CN=GalriNia Mobile CA, O=GalriNia, L=Sinop, ST=MT, C=BR");
		JcaX509ExtensionUtils util = new JcaX509ExtensionUtils();

		// Issuer and subject are the same name, so the certificate is self-signed. notBefore is
		// one day in the past, so a client whose clock lags by up to a day still accepts it;
		// notAfter is 3650 days ahead.
		X509v3CertificateBuilder construtor = new JcaX509v3CertificateBuilder(nome, serial(),
				new Date(agora - DIA), new Date(agora + VALIDADE_CA), nome, par.getPublic());
		// Path length 0 lets the CA sign end-entity certificates but no further CA below it. It is
		// marked critical, like the key usage and name constraints, so X.509 clients that don't
		// understand these extensions must reject the certificate.
		construtor.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
		construtor.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		// This identifier is what emitirServidor() copies into each server certificate's authority
		// key identifier.
		construtor.addExtension(Extension.subjectKeyIdentifier, false, util.createSubjectKeyIdentifier(par.getPublic()));
		// Restricao de nome: a CA so pode assinar localhost, nomes .local e
		// enderecos IPv4; IPv6 fica de fora.
		construtor.addExtension(Extension.nameConstraints, true, new NameConstraints(
				new GeneralSubtree[] {
						new GeneralSubtree(new GeneralName(GeneralName.dNSName, "localhost")),
						new GeneralSubtree(new GeneralName(GeneralName.dNSName, "local")),
						new GeneralSubtree(new GeneralName(GeneralName.iPAddress,
								new DEROctetString(new byte[8]))) // all-zero: permite so IPv4
				}, null));

		// Signed with the new CA's own private key.
		X509Certificate cert = assinar(construtor, par.getPrivate());

		String senha = senhaNova();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("ca", par.getPrivate(), senha.toCharArray(), new Certificate[] { cert });

		// Writes the password, then the keystore, then the PEM. If a step after the password
		// fails, the keystore is missing, so the next autoridade() call creates the CA again.
		gravarSenha(senhaArquivo, senha);
		gravarKeystore(ks, p12, senha);
		// This PEM file is the one certificadoCa() points to; it carries no key.
		gravarTexto(certificadoCa(), pem(cert));

		log.info("CA GalriNia Mobile criada em {}", pasta);
		return new Autoridade(par.getPrivate(), cert);
	}

	// =====================================================================
	// Certificado do servidor
	// =====================================================================

	private String motivoParaEmitir(Autoridade ca, List<String> atuais) {
		// Checks run in order: missing files, missing entry, wrong CA, near expiry, uncovered IP.
		// The first one that applies becomes the logged reason; null means nothing to do.
		File p12 = keystoreServidor();
		File senhaArquivo = new File(pasta, SERVIDOR_SENHA);
		if (!p12.isFile() || !senhaArquivo.isFile()) {
			return "primeiro certificado";
		}
		try {
			char[] senha = ler(senhaArquivo).toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(p12)) {
				ks.load(in, senha);
			}
			X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
			if (cert == null) {
				return "keystore sem o certificado";
			}
			try {
				// verify() throws when the signature doesn't match the current CA's public key, as
				// happens after the CA was recreated.
				cert.verify(ca.certificado.getPublicKey());
			} catch (Exception e) {
				return "assinado por outra CA";
			}
			// With 800 days of validity, this reissues about 770 days after issue.
			if (cert.getNotAfter().getTime() - System.currentTimeMillis() < RENOVAR_ANTES) {
				return "perto de vencer";
			}
			Set<String> noCertificado = ipsDoCertificado(cert);
			for (String ip : atuais) {
				if (!noCertificado.contains(ip)) {
					return "IP novo " + ip;
				}
			}
			return null;
		} catch (Exception e) {
			// Any load failure, such as a wrong password or a corrupt file, becomes a reason, so
			// the keystore is replaced instead of garantir() failing.
			return "certificado ilegivel (" + e.getMessage() + ")";
		}
	}

	/**
	 * Always generates a new key pair; the previous server key is not reused.
	 */
	private void emitirServidor(Autoridade ca, List<String> atuais) throws Exception {
		KeyPair par = parDeChaves();
		long agora = System.currentTimeMillis();
		JcaX509ExtensionUtils util = new JcaX509ExtensionUtils();

		// The issuer name comes from the CA certificate's subject. Validity is backdated one day
		// and runs 800 days.
		X509v3CertificateBuilder construtor = new JcaX509v3CertificateBuilder(ca.certificado, serial(),
				new Date(agora - DIA), new Date(agora + VALIDADE_SERVIDOR),
				new X500Name("CN=GalriNia Mobile, O=GalriNia, L=Sinop, ST=MT, C=BR"), par.getPublic());

		List<GeneralName> nomes = new ArrayList<>();
		// localhost, o nome .local da maquina (se conhecido), 127.0.0.1 e os IPs atuais.
		nomes.add(new GeneralName(GeneralName.dNSName, "localhost"));
		// When the host name is unknown (null), the ".local" entry is left out.
		String maquina = RedeLocal.nomeMaquina();
		if (maquina != null) {
			nomes.add(new GeneralName(GeneralName.dNSName, maquina + ".local"));
		}
		nomes.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
		for (String ip : atuais) {
			nomes.add(new GeneralName(GeneralName.iPAddress, ip));
		}
		construtor.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(nomes.toArray(new GeneralName[0])));
		// BasicConstraints(false) marks an end-entity certificate, so clients won't accept it as
		// the signer of other certificates.
		construtor.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		construtor.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		construtor.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		construtor.addExtension(Extension.subjectKeyIdentifier, false, util.createSubjectKeyIdentifier(par.getPublic()));
		// Links this certificate to the CA's key identifier, which clients use to pick the issuer.
		construtor.addExtension(Extension.authorityKeyIdentifier, false, util.createAuthorityKeyIdentifier(ca.certificado));

		X509Certificate cert = assinar(construtor, ca.chave);

		// Reaproveita a senha ja gravada; so gera uma nova na primeira vez.
		File senhaArquivo = new File(pasta, SERVIDOR_SENHA);
		// Reusing the stored password means a value read earlier through senhaServidor() still
		// opens the reissued keystore.
		String senha = senhaArquivo.isFile() ? ler(senhaArquivo) : senhaNova();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain holds the server certificate followed by the CA, so clients receive the issuer
		// as well.
		ks.setKeyEntry(ALIAS, par.getPrivate(), senha.toCharArray(), new Certificate[] { cert, ca.certificado });
		// The password is written before the keystore; if the keystore write fails, the next
		// garantir() finds it missing and reissues with the same password.
		gravarSenha(senhaArquivo, senha);
		gravarKeystore(ks, keystoreServidor(), senha);
	}

	/** IPs que o certificado do servidor cobre. */
	static Set<String> ipsDoCertificado(X509Certificate cert) throws Exception {
		// Collects only iPAddress entries; DNS names such as localhost are skipped.
		Set<String> ips = new HashSet<>();
		Collection<List<?>> alternativos = cert.getSubjectAlternativeNames();
		if (alternativos != null) {
			for (List<?> nome : alternativos) {
				// getSubjectAlternativeNames() returns [type, value] pairs; for IP entries the
				// value is the address as text, which is then compared with the supplier's
				// strings.
				if (Integer.valueOf(GeneralName.iPAddress).equals(nome.get(0))) {
					ips.add(String.valueOf(nome.get(1)));
				}
			}
		}
		return ips;
	}

	// =====================================================================

	private KeyPair parDeChaves() throws Exception {
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA keys, matching the SHA256withRSA signatures made in assinar().
		gerador.initialize(2048, aleatorio);
		return gerador.generateKeyPair();
	}

	/** Numero de serie aleatorio de 64 bits, sempre positivo. */
	private BigInteger serial() {
		// new BigInteger(64, ...) falls between 0 and 2^64-1 and is never negative; adding 1
		// shifts the range to 1..2^64, so a zero draw still yields serial 1.
		return new BigInteger(64, aleatorio).abs().add(BigInteger.ONE);
	}

	private static X509Certificate assinar(X509v3CertificateBuilder construtor, PrivateKey chave) throws Exception {
		// Signs with SHA-256/RSA and converts the Bouncy Castle certificate holder into a JCA
		// X509Certificate.
		return new JcaX509CertificateConverter()
				.getCertificate(construtor.build(new JcaContentSignerBuilder("SHA256withRSA").build(chave)));
	}

	private String senhaNova() {
		// 18 random bytes encode to exactly 24 URL-safe Base64 characters, so no padding would be
		// produced anyway.
		byte[] bytes = new byte[18];
		aleatorio.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String pem(X509Certificate cert) throws Exception {
		// The MIME encoder wraps the DER bytes at 64 characters per line, separated by "\n".
		String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
				.encodeToString(cert.getEncoded());
		return "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n";
	}

	private static String ler(File arquivo) throws Exception {
		// Trimming removes surrounding whitespace, such as a trailing newline, so it never becomes
		// part of the password.
		return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.US_ASCII).trim();
	}

	private static void gravarKeystore(KeyStore ks, File destino, String senha) throws Exception {
		// Writing to a ".tmp" sibling and moving it keeps the old keystore intact if store() fails
		// midway; permissions are narrowed before the move.
		File temporario = new File(destino.getParentFile(), destino.getName() + ".tmp");
		try (OutputStream out = new FileOutputStream(temporario)) {
			ks.store(out, senha.toCharArray());
		}
		somenteDono(temporario);
		mover(temporario, destino);
	}

	/**
	 * Used for password files; the PEM certificate is written through gravarTexto() without the
	 * owner-only step.
	 */
	private static void gravarSenha(File arquivo, String senha) throws Exception {
		gravarTexto(arquivo, senha);
		somenteDono(arquivo);
	}

	private static void gravarTexto(File arquivo, String texto) throws Exception {
		File temporario = new File(arquivo.getParentFile(), arquivo.getName() + ".tmp");
		// ASCII matches the decoding in ler(); passwords and PEM text contain only ASCII
		// characters.
		Files.write(temporario.toPath(), texto.getBytes(StandardCharsets.US_ASCII));
		mover(temporario, arquivo);
	}

	private static void mover(File de, File para) throws Exception {
		try {
			// Replaces the target atomically where the file system supports it; otherwise the
			// fallback below still replaces it, but without the atomic guarantee.
			Files.move(de.toPath(), para.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			Files.move(de.toPath(), para.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void somenteDono(File arquivo) {
		// First removes read and write access for everyone, then grants it back to the owner only.
		arquivo.setReadable(false, false);
		arquivo.setReadable(true, true);
		arquivo.setWritable(false, false);
		arquivo.setWritable(true, true);
	}

	static String hostLocal() {
		try {
			// Returns "?" when the local host name can't be resolved.
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "?";
		}
	}

}

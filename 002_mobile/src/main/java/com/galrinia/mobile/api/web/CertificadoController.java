/*
 * Hands out the server's CA certificate in three forms, all built from the file returned by
 * CertificadoDinamico.certificadoCa(). The raw route streams that file as is. The Windows and
 * Apple routes read it through linhasPem and embed the lines in a batch script or in a plist
 * profile. Each route answers 404 when the file is absent, and every response carries no-cache, so
 * a regenerated certificate is fetched anew.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.config.CertificadoDinamico;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Distribui o certificado da CA da GalriNia Mobile.
 *
 * Três formatos, conforme quem abre:
 *  - /certificado          o arquivo da CA como está.
 *  - /certificado/windows  um .bat que instala a CA na loja Root do usuário, via certutil.
 *  - /certificado/apple    um perfil de configuração da Apple (.mobileconfig).
 *
 * Sem certificado gerado, as rotas respondem 404.
 */
@RestController
public class CertificadoController {

  @Inject private CertificadoDinamico certificado;

  @GetMapping(value = "/certificado")
  public ResponseEntity<Resource> certificado() {
    File ca = certificado.certificadoCa();
    // isFile is false both when the path is missing and when it names a directory, and either case
    // gives 404.
    if (!ca.isFile()) return ResponseEntity.notFound().build();
    return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType("application/x-x509-ca-cert"))
        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"GalriNia-Mobile.crt\"")
        .cacheControl(CacheControl.noCache())
        .body(new FileSystemResource(ca));
  }

  /**
   * Um .bat que grava o PEM num arquivo temporário, instala com certutil
   * e apaga o arquivo em seguida.
   */
  @GetMapping(value = "/certificado/windows")
  public ResponseEntity<byte[]> windows() throws IOException {
    // The list is empty when the path is not a regular file or when the file holds only blank
    // lines, and both cases give 404.
    List<String> pem = linhasPem();
    if (pem.isEmpty()) return ResponseEntity.notFound().build();

    StringBuilder bat = new StringBuilder();
    // Every script line ends in CRLF, the line ending that cmd batch files use.
    bat.append("@echo off\r\n");
    bat.append("REM Instala o certificado da GalriNia Mobile para este usuario do Windows.\r\n");
    bat.append("REM Depois disso o Chrome/Edge abrem o app com cadeado, mesmo quando o IP do servidor muda.\r\n");
    bat.append("REM Nao precisa ser administrador. O Windows pergunta: responda Sim.\r\n");
    // The PEM is written under the user's %TEMP% folder, which needs no administrator rights.
    bat.append("set \"ARQ=%TEMP%\\softjava-mobile-ca.crt\"\r\n");
    bat.append("(\r\n");
    // Each PEM line becomes one echo inside a parenthesised block whose whole output is redirected
    // once to %ARQ%. The base64 alphabet and the dashed marker lines need no escaping for echo.
    for (String linha : pem) {
      bat.append("echo ").append(linha).append("\r\n");
    }
    bat.append(") > \"%ARQ%\"\r\n");
    // -user: loja do usuário atual; Root: autoridades certificadoras confiáveis.
    bat.append("certutil -user -addstore Root \"%ARQ%\" >nul\r\n");
    // ERRORLEVEL is saved before del runs, so the value tested later is certutil's result and not
    // that of a later command.
    bat.append("set ERRO=%ERRORLEVEL%\r\n");
    bat.append("del \"%ARQ%\" >nul 2>&1\r\n");
    bat.append("echo.\r\n");
    bat.append("if \"%ERRO%\"==\"0\" (echo PRONTO. Feche e abra o navegador de novo.) else (echo Nao foi instalado. Abra de novo e responda Sim no aviso.)\r\n");
    bat.append("echo.\r\n");
    bat.append("pause\r\n");

    // The body is encoded as US-ASCII; under this encoding any non-ASCII character in the script
    // would be sent as '?'.
    return ResponseEntity.ok()
        .contentType(MediaType.APPLICATION_OCTET_STREAM)
        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"instalar-certificado-galrinia.bat\"")
        .cacheControl(CacheControl.noCache())
        .body(bat.toString().getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Perfil de configuração da Apple (.mobileconfig) com a CA como raiz confiável.
   */
  @GetMapping(value = "/certificado/apple")
  public ResponseEntity<byte[]> apple() throws IOException {
    List<String> pem = linhasPem();
    if (pem.isEmpty()) return ResponseEntity.notFound().build();

    // O <data> recebe o base64 do PEM numa linha só, sem as linhas de cabeçalho e rodapé.
    StringBuilder der = new StringBuilder();
    for (String linha : pem) {
      // Lines starting with five dashes are the BEGIN and END markers. The remaining lines are
      // joined with no separator; for example, 20 lines of 64 base64 characters become one
      // 1280-character string.
      if (!linha.startsWith("-----")) der.append(linha);
    }

    // UUIDs derivados do certificado: o mesmo certificado gera sempre os mesmos UUIDs.
    byte[] semente = der.toString().getBytes(StandardCharsets.US_ASCII);
    // nameUUIDFromBytes makes a version 3 (MD5-based) UUID. Appending a different suffix to the
    // same seed gives the certificate payload and the profile two distinct UUIDs, and each stays
    // the same for as long as the certificate does.
    String uuidCertificado = UUID.nameUUIDFromBytes(concatenar(semente, "certificado"))
        .toString().toUpperCase();
    String uuidPerfil = UUID.nameUUIDFromBytes(concatenar(semente, "perfil"))
        .toString().toUpperCase();

    // The XML is built by plain concatenation. The only inserted values are the base64 text and
    // the two UUIDs, whose characters need no XML escaping. The outer dict is the Configuration
    // profile, and its array holds a single com.apple.security.root payload whose data element
    // carries the certificate bytes as base64.
    String perfil = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
        + "<plist version=\"1.0\"><dict>\n"
        + "<key>PayloadContent</key><array><dict>\n"
        + "<key>PayloadCertificateFileName</key><string>GalriNia-Mobile-CA.cer</string>\n"
        + "<key>PayloadContent</key><data>" + der + "</data>\n"
        + "<key>PayloadDescription</key><string>Certificado da GalriNia Mobile</string>\n"
        + "<key>PayloadDisplayName</key><string>GalriNia Mobile CA</string>\n"
        + "<key>PayloadIdentifier</key><string>br.com.galrinia.mobile.ca." + uuidCertificado + "</string>\n"
        + "<key>PayloadType</key><string>com.apple.security.root</string>\n"
        + "<key>PayloadUUID</key><string>" + uuidCertificado + "</string>\n"
        + "<key>PayloadVersion</key><integer>1</integer>\n"
        + "</dict></array>\n"
        + "<key>PayloadDescription</key><string>Deixa este aparelho abrir o GalriNia Mobile com seguran\u00e7a (https), mesmo quando o endere\u00e7o da rede muda.</string>\n"
        + "<key>PayloadDisplayName</key><string>GalriNia Mobile</string>\n"
        + "<key>PayloadIdentifier</key><string>br.com.galrinia.mobile.perfil</string>\n"
        + "<key>PayloadRemovalDisallowed</key><false/>\n"
        + "<key>PayloadType</key><string>Configuration</string>\n"
        + "<key>PayloadUUID</key><string>" + uuidPerfil + "</string>\n"
        + "<key>PayloadVersion</key><integer>1</integer>\n"
        + "</dict></plist>\n";

    // application/x-apple-aspen-config is the type Apple devices recognise for configuration
    // profiles. The body is UTF-8 to match the XML declaration and the accented description.
    return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType("application/x-apple-aspen-config"))
        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"GalriNia-Mobile.mobileconfig\"")
        .cacheControl(CacheControl.noCache())
        .body(perfil.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Returns the CA file's lines trimmed, with blank ones removed, or an empty list when the path
   * is not a regular file. The file is decoded as US-ASCII, so a byte outside ASCII makes
   * readAllLines throw, and the IOException propagates out of the calling handler.
   */
  private List<String> linhasPem() throws IOException {
    File ca = certificado.certificadoCa();
    List<String> linhas = new ArrayList<>();
    if (!ca.isFile()) return linhas;
    for (String linha : Files.readAllLines(ca.toPath(), StandardCharsets.US_ASCII)) {
      // Linhas aparadas; as vazias ficam de fora.
      String limpa = linha.trim();
      if (!limpa.isEmpty()) linhas.add(limpa);
    }
    return linhas;
  }

  /**
   * Returns a new array holding the seed bytes followed by the ASCII bytes of texto; for example,
   * a 3-byte seed with "perfil" gives 9 bytes. Neither input is modified.
   */
  private static byte[] concatenar(byte[] semente, String texto) {
    byte[] sufixo = texto.getBytes(StandardCharsets.US_ASCII);
    byte[] tudo = new byte[semente.length + sufixo.length];
    System.arraycopy(semente, 0, tudo, 0, semente.length);
    System.arraycopy(sufixo, 0, tudo, semente.length, sufixo.length);
    return tudo;
  }
}

package com.galrinia.mobile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * O que os testes montam em volta do servidor: a pasta do usuario em target/,
 * o banco e as impressoras dos stand-ins (stubs/).
 */
public final class Ambiente {

    public static final String SENHA = System.getenv().getOrDefault("GALRINIA_SENHA", "galrinia");
    public static final Path PAPEL = Path.of(System.getenv().getOrDefault("GALRINIA_IMPRESSORAS", "/tmp/galrinia-impressoras"));

    /** O banco do stand-in e as filas do CUPS do stand-in. */
    public static final String[] CONECTADO = {
        "banco.host=127.0.0.1", "banco.porta=5432", "banco.nome=galrinia", "banco.usuario=postgres", "banco.senha=" + SENHA,
        "geral.impressora_cupons=CUPOM", "geral.impressora_bar=BAR", "geral.impressora_cozinha=COZINHA",
        "geral.impressora_delivery=DELIVERY", "geral.impressora_caixa=CAIXA" };

    private Ambiente() {
    }

    /** Uma pasta de usuario nova so para esta classe de teste, com o mobile.properties dado. */
    public static File home(Class<?> teste, String... propriedades) throws IOException {
        Path home = Path.of("target", "home", teste.getSimpleName()).toAbsolutePath();
        if (Files.exists(home)) {
            try (Stream<Path> tudo = Files.walk(home)) {
                tudo.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(home.resolve(".galrinia"));
        if (propriedades.length > 0) {
            Files.write(home.resolve(".galrinia/mobile.properties"), String.join("\n", propriedades).getBytes(StandardCharsets.ISO_8859_1));
        }
        System.setProperty("user.home", home.toString());
        return home.toFile();
    }

    /** Pasta nova conectada ao banco, com os dados de teste recarregados. */
    public static File conectado(Class<?> teste) throws Exception {
        File home = home(teste, CONECTADO);
        dados();
        return home;
    }

    /** Recarrega os dados de teste (dados.sql) no banco do stand-in. */
    public static void dados() throws Exception {
        sql(new String(Ambiente.class.getResourceAsStream("/dados.sql").readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Connection banco() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/galrinia", "postgres", SENHA);
    }

    public static void sql(String comandos) throws Exception {
        try (Connection c = banco()) {
            c.createStatement().execute(comandos);
        }
    }

    /** As colunas da primeira linha da consulta. */
    public static List<Object> linha(String consulta) throws Exception {
        try (Connection c = banco(); ResultSet r = c.createStatement().executeQuery(consulta)) {
            r.next();
            List<Object> colunas = new ArrayList<>();
            for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                colunas.add(r.getObject(i));
            }
            return colunas;
        }
    }

    /** O que a impressora (stand-in) recebeu ate agora. */
    public static String papel(String impressora) throws IOException {
        Path arquivo = PAPEL.resolve(impressora);
        return Files.exists(arquivo) ? new String(Files.readAllBytes(arquivo), StandardCharsets.ISO_8859_1) : "";
    }

    /** Espera ate 20 s a impressora receber um texto novo depois de {@code antes} bytes. */
    public static String esperarPapel(String impressora, int antes, String texto) throws Exception {
        for (int i = 0; i < 80; i++) {
            String novo = papel(impressora);
            novo = novo.length() > antes ? novo.substring(antes) : "";
            if (novo.contains(texto)) {
                return novo;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("Nao chegou '" + texto + "' na impressora " + impressora);
    }

    /** Entra com o codigo e devolve o cabecalho com o token. */
    @SuppressWarnings("unchecked")
    public static HttpHeaders entrar(TestRestTemplate rest, String codigo) {
        Map<String, Object> sessao = rest.postForObject("/api/auth/login", Map.of("codigo", codigo), Map.class);
        HttpHeaders cabecalho = new HttpHeaders();
        cabecalho.setBearerAuth((String) sessao.get("token"));
        return cabecalho;
    }

    /** POST com o cabecalho de quem esta logado. */
    @SuppressWarnings("rawtypes")
    public static ResponseEntity<Map> post(TestRestTemplate rest, HttpHeaders quem, String url, Object corpo) {
        return rest.exchange(url, HttpMethod.POST, com(quem, corpo), Map.class);
    }

    public static <T> HttpEntity<T> com(HttpHeaders cabecalho, T corpo) {
        return new HttpEntity<>(corpo, cabecalho);
    }
}

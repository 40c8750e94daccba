/*
 * Builds the PWA manifest as an ordered map that is serialized to JSON. The app name depends on
 * ConfigAplicacao.nomeApp(), and icon entries come from the icone helper.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.aplicacao.ConfigAplicacao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Manifesto do PWA. O nome segue a configuracao do app: PEDIDOS = Pedidos,
 * qualquer outro = Comanda.
 */
@RestController
public class PwaController {

    /**
     * Set explicitly on the response so the manifest is not served as plain application/json.
     */
    private static final MediaType MANIFEST = MediaType.parseMediaType("application/manifest+json");

    @GetMapping("/manifest.webmanifest")
    public ResponseEntity<Map<String, Object>> manifest() {
        // The comparison is written as "PEDIDOS".equals(...), so a null app name is safe and
        // yields "Comanda".
        String nome = "PEDIDOS".equals(ConfigAplicacao.nomeApp()) ? "Pedidos" : "Comanda";
        // LinkedHashMap keeps insertion order, so the keys come out in the order they are put
        // here.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("name", nome);
        m.put("short_name", nome);
        m.put("id", "/");
        m.put("start_url", "/");
        m.put("scope", "/");
        m.put("display", "standalone");   // abre como app, sem barra de navegador
        m.put("orientation", "any");
        m.put("background_color", "#F7F7F8");
        m.put("theme_color", "#fbbd23");
        m.put("lang", "pt-BR");
        m.put("description", "Mesas, comandas e delivery.");
        m.put("categories", Arrays.asList("business", "productivity"));

        // Two plain icons ("any") and two maskable icons, each at 192 and 512 pixels.
        List<Map<String, String>> icones = new ArrayList<Map<String, String>>();
        icones.add(icone("/icone-192.png", "192x192", "image/png", "any"));
        icones.add(icone("/icone-512.png", "512x512", "image/png", "any"));
        icones.add(icone("/icone-maskable-192.png", "192x192", "image/png", "maskable"));
        icones.add(icone("/icone-maskable-512.png", "512x512", "image/png", "maskable"));
        m.put("icons", icones);

        // With no-cache, clients revalidate on each load, so a change to the configured app name
        // reaches an installed app.
        return ResponseEntity.ok()
                .contentType(MANIFEST)
                .cacheControl(CacheControl.noCache())
                .body(m);
    }

    /**
     * Builds one icon entry, keeping the key order src, sizes, type, purpose.
     */
    private static Map<String, String> icone(String src, String tamanhos, String tipo, String uso) {
        Map<String, String> i = new LinkedHashMap<String, String>();
        i.put("src", src);
        i.put("sizes", tamanhos);
        i.put("type", tipo);
        i.put("purpose", uso);
        return i;
    }
}

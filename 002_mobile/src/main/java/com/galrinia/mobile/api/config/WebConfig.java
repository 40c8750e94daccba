package com.galrinia.mobile.api.config;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configuracoes de servidor web: paginas estaticas.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    /**
     * The assets are cached publicly for a year, so a changed file must get a new name or clients
     * keep the old copy.
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registro) {
        /* bundles do front: cache publico de um ano */
        registro.addResourceHandler("/assets/**")
                .addResourceLocations("classpath:/static/assets/")
                .setCacheControl(CacheControl
                        .maxAge(365, TimeUnit.DAYS).cachePublic());
        /* sw.js e registerSW.js: "no-cache" faz o navegador sempre revalidar */
        registro.addResourceHandler("/sw.js", "/registerSW.js")
                .addResourceLocations("classpath:/static/")
                .setCacheControl(CacheControl.noCache());
    }

    /**
     * Registra o tipo MIME da extensao "webmanifest" do manifest da PWA.
     */
    @Bean
    public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> tiposPwa() {
        // Starts from a copy of DEFAULT because setMimeMappings replaces the whole table; only the
        // webmanifest entry is added.
        return fabrica -> {
            MimeMappings tipos = new MimeMappings(MimeMappings.DEFAULT);
            tipos.add("webmanifest", "application/manifest+json");
            fabrica.setMimeMappings(tipos);
        };
    }
}

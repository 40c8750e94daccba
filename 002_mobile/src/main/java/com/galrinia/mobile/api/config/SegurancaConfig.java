package com.galrinia.mobile.api.config;

import com.galrinia.mobile.api.seguranca.SessaoService;
import com.galrinia.mobile.api.seguranca.TokenFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Seguranca da API: sem sessao HTTP e sem CSRF; o {@link TokenFilter} poe no
 * contexto o usuario do token. Todas as rotas passam: cada uma confere
 * {@code Acesso.atual()} quando precisa de usuario logado.
 */
@Configuration
public class SegurancaConfig {

    @Bean
    public SecurityFilterChain cadeiaDeSeguranca(HttpSecurity http, SessaoService sessoes) throws Exception {
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and().authorizeHttpRequests().anyRequest().permitAll()
                .and().addFilterBefore(new TokenFilter(sessoes), UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }
}

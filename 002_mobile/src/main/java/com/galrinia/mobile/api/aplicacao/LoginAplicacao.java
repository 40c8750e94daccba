/*
 * Signs a user in from a single access code typed in the app, and describes an existing session.
 * entrar first checks the per-IP lockout kept by BloqueioLoginService. It then resolves the code
 * as an upper-cased user name, otherwise by stored password, and accepts only an active user whose
 * stored password equals the code. Each failure is recorded against the IP and can turn into a
 * lockout on that same attempt. On success montar turns the user's groups and permission flags
 * into a SessaoAtiva, SessaoService issues a token for it, and usuario() copies the session into
 * the DTO returned with Telas' screen settings.
 */
package com.galrinia.mobile.api.aplicacao;

import com.galrinia.mobile.api.dto.AuthDto;
import com.galrinia.mobile.api.erro.ApiException;
import com.galrinia.mobile.api.seguranca.SessaoAtiva;
import com.galrinia.mobile.api.seguranca.SessaoService;
import com.galrinia.mobile.modelo.Usuario;
import com.galrinia.mobile.modelo.UsuarioGrupo;
import com.galrinia.mobile.repositorio.UsuarioRepository;
import com.galrinia.mobile.security.BloqueioLoginService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Caso de uso do login por código de acesso.
 *
 * <p>Fluxo:
 * <ol>
 *   <li>{@link BloqueioLoginService} bloqueia o <b>IP</b> após falhas repetidas.</li>
 *   <li>O código (nome de usuário/login) ou uma senha são resolvidos por
 *       {@link UsuarioRepository}; usuário inativo é recusado.</li>
 *   <li>O código digitado é comparado direto com a senha gravada do usuário.</li>
 * </ol>
 */
@Component
public class LoginAplicacao {

    private static final Logger log = LoggerFactory.getLogger(LoginAplicacao.class);

    @Inject private UsuarioRepository usuarioRepository;
    @Inject private SessaoService sessoes;
    @Inject private Telas telas;

    @Transactional(readOnly = true)
    public AuthDto.Sessao entrar(String codigoDigitado, String ip) {
        // The lockout check runs before input validation, so a blocked IP gets the 429 answer even
        // for an empty code.
        long bloqueio = BloqueioLoginService.segundosBloqueado(ip);
        if (bloqueio > 0) throw bloqueado(bloqueio);

        String codigo = codigoDigitado == null ? "" : codigoDigitado.trim();
        if (codigo.isEmpty()) throw ApiException.invalido("Digite seu código de acesso.");

        // Only the name lookup is upper-cased; the password fallback and the comparison below use
        // the trimmed code exactly as typed, so the comparison is case-sensitive.
        Usuario usuario = usuarioRepository.porNomeUsuario(codigo.toUpperCase());
        if (usuario == null) usuario = usuarioRepository.porSenha(codigo);

        if (usuario == null || !Boolean.TRUE.equals(usuario.getAtivo())
                || usuario.getSenha() == null || !usuario.getSenha().equals(codigo)) {
            // The failure is recorded and the lockout re-read at once, so the attempt that reaches
            // the limit already reports the lockout instead of the generic unauthenticated error.
            BloqueioLoginService.registrarFalha(ip);
            long agora = BloqueioLoginService.segundosBloqueado(ip);
            if (agora > 0) throw bloqueado(agora);
            throw ApiException.naoAutenticado("Usuário não autenticado");
        }

        BloqueioLoginService.registrarSucesso(ip);
        SessaoAtiva sessao = montar(usuario);
        // A token is issued only here; sessaoAtual answers with a null token because the caller
        // already holds one.
        String token = sessoes.abrir(sessao);
        log.info("Login: {} ({})", usuario.getNome(), ip);
        return new AuthDto.Sessao(token, usuario(sessao), telas.configTela());
    }

    /** Dados da sessão já aberta, sem novo token. */
    public AuthDto.Sessao sessaoAtual(SessaoAtiva sessao) {
        return new AuthDto.Sessao(null, usuario(sessao), telas.configTela());
    }

    private static ApiException bloqueado(long segundos) {
        // Seconds are rounded up to whole minutes: 60 gives (60+59)/60 = 1 minute and 61 gives
        // 120/60 = 2 minutes, so the message never shows 0 while a lockout remains.
        long minutos = (segundos + 59) / 60;
        // The answer is HTTP 429 with code BLOQUEADO, and the exact seconds are attached through
        // comBloqueio alongside the rounded minutes in the text.
        return new ApiException(HttpStatus.TOO_MANY_REQUESTS, "BLOQUEADO",
                "Muitas tentativas de acesso. Aguarde " + minutos + " min e tente novamente.")
                .comBloqueio(segundos);
    }

    // ---------- monta a sessão a partir dos grupos ----------

    private static SessaoAtiva montar(Usuario u) {
        // The set keeps first-seen order and merges names that differ only in case, e.g. "garcom"
        // and "GARCOM" give one GARCOM entry.
        Set<String> grupos = new LinkedHashSet<>();
        List<GrantedAuthority> auths = new ArrayList<>();
        for (UsuarioGrupo g : u.getGrupos()) {
            String nome = g.getNome().toUpperCase();
            grupos.add(nome);
            auths.add(new SimpleGrantedAuthority(nome));
            if ("VENDEDOR".equals(nome) || "VENDEDOR_EXTERNO".equals(nome))
                auths.add(new SimpleGrantedAuthority("DELIVERY")); // vendedor implica delivery
        }
        boolean garcom = grupos.contains("GARCOM");
        boolean vendedor = grupos.contains("VENDEDOR");
        boolean delivery = grupos.contains("DELIVERY") || vendedor || grupos.contains("VENDEDOR_EXTERNO");
        // admin is true for every user who is neither VENDEDOR nor GARCOM, including a user with
        // only VENDEDOR_EXTERNO or with no groups at all.
        boolean admin = !vendedor && !garcom; // não-garçom/vendedor = operador completo

        // Reprint and delivery cancellation need an explicit TRUE (null means denied), while
        // joining and changing tables are allowed unless explicitly FALSE (null means allowed);
        // cancelling delivery comes from the remove-table permission.
        return SessaoAtiva.builder()
                .usuarioId(u.getId()).nome(u.getNome()).grupos(grupos).autoridades(auths)
                .garcom(garcom).delivery(delivery).admin(admin)
                .podeReimprimir(Boolean.TRUE.equals(u.getPermissaoReimprimir()))
                .podeCancelarDelivery(Boolean.TRUE.equals(u.getPermissaoRemoverMesa()))
                .podeUnirMesa(!Boolean.FALSE.equals(u.getPermissaoUnirMesa()))
                .podeTrocarMesa(!Boolean.FALSE.equals(u.getPermissaoTrocarMesa()))
                .build();
    }

    private static AuthDto.Usuario usuario(SessaoAtiva s) {
        // The groups are copied into a list in the session set's order.
        return AuthDto.Usuario.builder()
                .id(s.getUsuarioId()).nome(s.getNome())
                .grupos(new ArrayList<>(s.getGrupos()))
                .garcom(s.isGarcom()).delivery(s.isDelivery()).admin(s.isAdmin())
                .permissoes(AuthDto.Permissoes.builder()
                        .reimprimir(s.isPodeReimprimir())
                        .cancelarDelivery(s.isPodeCancelarDelivery())
                        .unirMesa(s.isPodeUnirMesa())
                        .trocarMesa(s.isPodeTrocarMesa())
                        .build())
                .build();
    }
}

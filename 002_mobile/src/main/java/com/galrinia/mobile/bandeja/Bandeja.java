/*
 * Runs a tray icon that polls a local Windows service every 5 seconds, shows its state, and lets
 * the user open it in the browser, start it, restart it or roll it back to the previous version.
 * main takes a per-machine file lock and builds the tray icon and panel on the Swing thread. It
 * then schedules atualizar on the single daemon thread fundo. atualizar reads servidor.properties,
 * queries sc.exe and probes the HTTP port, turns the results into a Situacao and stores it in
 * volatile fields, which atualizarTela reads on the Swing thread to redraw the icon, tooltip and
 * panel. Admin actions go through emSegundoPlano: it lets only one run at a time and runs it on
 * the same fundo thread, so polling waits until the action ends.
 */
package com.galrinia.mobile.bandeja;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Ícone do GalriNia Mobile na bandeja do sistema (perto do relógio do Windows).
 *
 * <ul>
 *   <li>Mostra se o servidor está funcionando, parado ou ligando.</li>
 *   <li>Abre o sistema no navegador.</li>
 *   <li>Liga ou reinicia o servidor.</li>
 *   <li>Abre a pasta dos registros do servidor e volta para a versão anterior, para suporte.</li>
 * </ul>
 * <p>Para Ligar e Reiniciar usa {@code sc.exe} e, se o Windows negar o acesso, roda pelo
 * {@code Start-Process -Verb RunAs}.</p>
 */
public final class Bandeja {

    /**
     * Service name passed to sc.exe and to the PowerShell Start-Service and Restart-Service
     * commands. It must match the installed service name, and it is pasted unquoted into those
     * commands.
     */
    static final String SERVICO = "GalriNiaMobile";

    // Cores do sistema GalriNia Mobile.
    private static final Color VERDE = new Color(0x34C759);
    private static final Color VERMELHO = new Color(0xFF3B30);
    private static final Color AMARELO = new Color(0xFFD600);
    private static final Color LARANJA = new Color(0xF5A100);
    private static final Color TEXTO = new Color(0x1D1D1F);
    private static final Color TEXTO_2 = new Color(0x55555A);
    private static final Color FUNDO = new Color(0xF4F6F9);

    /**
     * What the tray shows. texto becomes the tooltip and the panel heading, and cor fills the
     * status dot on the icon and beside the heading.
     */
    enum Situacao {
        FUNCIONANDO("Funcionando", VERDE),
        LIGANDO("Ligando...", LARANJA),
        PARADO("Parado", VERMELHO),
        NAO_INSTALADO("Não instalado", VERMELHO);

        final String texto;
        final Color cor;

        Situacao(String texto, Color cor) {
            this.texto = texto;
            this.cor = cor;
        }
    }

    /**
     * Service state as parsed from sc.exe. NAO_EXISTE comes from exit code 1060 or a 1060 in the
     * output. DESCONHECIDO means sc.exe failed or printed no recognisable state.
     */
    enum EstadoServico { RODANDO, LIGANDO, PARANDO, PARADO, NAO_EXISTE, DESCONHECIDO }

    private final File pastaApp;
    /**
     * One daemon thread runs both the periodic poll and every admin task, one after another. A
     * long restart therefore delays the next poll instead of racing with it.
     */
    private final ScheduledExecutorService fundo =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "bandeja");
                t.setDaemon(true);
                return t;
            });

    // A janelinha e o ícone.
    private Image iconeBase;
    private TrayIcon icone;

    // O que o servidor está fazendo agora - a bandeja só MOSTRA isso, não decide nada.
    private volatile Situacao situacao = Situacao.LIGANDO;
    /**
     * These fields are written on the fundo thread (by lerServidorProperties and respondeNaPorta)
     * and read on the Swing thread, hence volatile. porta stays at 8080 until the properties file
     * or a probe supplies another value.
     */
    private volatile String versao = "";
    private volatile String iniciadoEm = "";
    private volatile int porta = 8080;
    /**
     * Non-null while an admin action runs. It is both the text shown in place of the situation and
     * the guard that stops a second action from starting.
     */
    private volatile String acaoEmAndamento; // "Ligando...", "Reiniciando..."
    /**
     * Only atualizar touches these two fields, and every call of it runs on the fundo thread, so
     * they need no synchronisation.
     */
    private int paradoSeguidas;
    private boolean avisouParado;

    /**
     * Built once by montarPainel and afterwards changed only on the Swing thread.
     */
    private JFrame painel;
    private JLabel rotuloSituacao;
    private JLabel rotuloDesde;
    private JLabel rotuloEndereco;
    private JLabel rotuloVersao;
    private JButton botaoAbrir;
    private JButton botaoReiniciar;
    private JButton botaoLigar;

    // Largura fixa, em pixels, da caixa onde as mensagens do painel quebram linha.
    private static final int LARGURA_TEXTO = 420;

    /**
     * pastaApp is the server folder; dados and scripts are looked up under it.
     */
    private Bandeja(File pastaApp) {
        this.pastaApp = pastaApp;
    }

    /**
     * {@code --imagem-painel <SITUACAO> <arquivo.png>}: gera a foto do painel numa situação só,
     * com dados de exemplo, sem pôr o ícone na bandeja.
     */
    public static void main(String[] args) throws Exception {
        // The image mode is checked before the tray check and the lock, so it works where there is
        // no tray and next to a running icon. It exits right after, so no tray icon or polling
        // ever starts.
        if (args.length == 3 && "--imagem-painel".equals(args[0])) {
            // valueOf needs the exact constant name: FUNCIONANDO works, funcionando throws
            // IllegalArgumentException.
            imagemDoPainel(Situacao.valueOf(args[1]), new File(args[2]));
            System.exit(0);
        }
        if (!SystemTray.isSupported()) {
            System.err.println("Bandeja do sistema indisponivel neste computador.");
            return;
        }
        // Só um ícone por computador. Se outro já está aqui, esse simplesmente fecha.
        File trava = new File(System.getProperty("java.io.tmpdir"), "galrinia-mobile-bandeja.lock");
        // tryLock returns null when another process holds the lock on this file in the temp
        // folder, so a second copy returns quietly without showing anything.
        FileLock lock = new RandomAccessFile(trava, "rw").getChannel().tryLock();
        if (lock == null) {
            return; // já tem um rodando
        }
        // A pasta do servidor vem no primeiro argumento; sem ele, é a pasta do jar.
        File pasta = args.length > 0 ? new File(args[0]) : pastaDoJar();
        Bandeja bandeja = new Bandeja(pasta);
        // invokeAndWait makes sure icone and painel exist before the first atualizar, which calls
        // icone.displayMessage and painel.isVisible.
        SwingUtilities.invokeAndWait(bandeja::montar);
        // The first poll runs at once. Each later one starts 5 seconds after the previous one
        // ends, so a slow sc.exe call or HTTP probe pushes the schedule back instead of
        // overlapping it.
        bandeja.fundo.scheduleWithFixedDelay(bandeja::atualizar, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Fills the fields with sample values and renders the panel into a PNG without a tray icon.
     * icone stays null, so atualizarTela only updates the panel.
     */
    private static void imagemDoPainel(Situacao s, File saida) throws Exception {
        Bandeja b = new Bandeja(pastaDoJar());
        b.situacao = s;
        b.versao = "0.1.0";
        b.porta = 8080;
        // Seconds and nanos are zeroed so toString gives the yyyy-MM-ddTHH:mm form that
        // ligadoDesde parses; three hours twenty minutes ago shows as há 3 h 20 min.
        b.iniciadoEm = LocalDateTime.now().minusHours(3).minusMinutes(20).withSecond(0).withNano(0).toString();
        // Monta e renderiza direto (sem show() nem setVisible): a foto sai sem piscar na tela.
        SwingUtilities.invokeAndWait(() -> {
            letrasGrandes();
            b.iconeBase = b.carregarIcone();
            b.montarPainel();
            b.painel.pack();
            // Same minimum width of 520 as mostrarPainel, so the picture matches the real panel.
            b.painel.setSize(Math.max(520, b.painel.getWidth()), b.painel.getHeight());
            b.painel.validate();
            Container c = b.painel.getContentPane();
            // A canvas twice the size plus scale(2, 2) draws the text at double resolution.
            // printAll paints the content pane even though the frame was never shown.
            BufferedImage img = new BufferedImage(c.getWidth() * 2, c.getHeight() * 2, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.scale(2, 2);
            c.printAll(g);
            g.dispose();
            try {
                ImageIO.write(img, "png", saida);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            b.painel.dispose();
        });
    }

    /**
     * Uses the code source location. From a jar this is the folder holding the jar; from a classes
     * directory it is that directory's parent. Any failure falls back to the working directory.
     */
    private static File pastaDoJar() {
        try {
            File jar = new File(Bandeja.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            return jar.getParentFile();
        } catch (Exception e) {
            return new File(".");
        }
    }

    /**
     * Must run on the Swing thread. iconeBase is loaded first because both desenharIcone and
     * montarPainel read it.
     */
    private void montar() {
        letrasGrandes();
        iconeBase = carregarIcone();

        // Menu do clique com o botão direito.
        PopupMenu menu = new PopupMenu();
        MenuItem itemPainel = new MenuItem("Ver situação");
        itemPainel.addActionListener(e -> mostrarPainel());
        MenuItem itemAbrir = new MenuItem("Abrir o GalriNia Mobile");
        itemAbrir.addActionListener(e -> abrirNoNavegador());
        MenuItem itemReiniciar = new MenuItem("Reiniciar");
        itemReiniciar.addActionListener(e -> perguntarReiniciar());
        MenuItem itemLigar = new MenuItem("Ligar");
        itemLigar.addActionListener(e -> ligar());
        MenuItem itemRegistros = new MenuItem("Abrir pasta dos registros (suporte)");
        // The registros (logs) folder opened here is pastaApp/dados, the same folder that holds
        // .galrinia/servidor.properties.
        itemRegistros.addActionListener(e -> abrirPasta(new File(pastaApp, "dados")));
        MenuItem itemVoltar = new MenuItem("Voltar para a versão anterior (suporte)");
        itemVoltar.addActionListener(e -> perguntarVoltarVersao());
        MenuItem itemFechar = new MenuItem("Fechar este ícone");
        itemFechar.addActionListener(e -> fechar());
        menu.add(itemPainel);
        menu.add(itemAbrir);
        menu.addSeparator();
        menu.add(itemReiniciar);
        menu.add(itemLigar);
        menu.addSeparator();
        menu.add(itemRegistros);
        menu.add(itemVoltar);
        menu.add(itemFechar);

        // Shows the LIGANDO colour until the first poll sets the real situation.
        icone = new TrayIcon(desenharIcone(Situacao.LIGANDO), "GalriNia Mobile", menu);
        // Auto-size lets the platform shrink the double-size image drawn by desenharIcone to the
        // tray slot.
        icone.setImageAutoSize(true);
        // Clique com o botão esquerdo ou a ação do ícone abrem o painel.
        icone.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    mostrarPainel();
                }
            }
        });
        // The mouse listener covers a left click and the action listener covers the tray's default
        // action; both open the same panel.
        icone.addActionListener(e -> mostrarPainel());

        try {
            // Without a tray slot there is nothing to show, so the process exits with code 1; the
            // lock goes with the process.
            SystemTray.getSystemTray().add(icone);
        } catch (AWTException e) {
            // Sem bandeja não há ícone para mostrar.
            System.err.println("Nao consegui por o icone perto do relogio: " + e.getMessage());
            System.exit(1);
        }
        montarPainel();
    }

    /** Todas as janelas de mensagem deste programa usam a fonte grande. */
    private static void letrasGrandes() {
        // These UIManager defaults are read when a JOptionPane is created, so they must be set
        // before any dialog opens; frames and labels are not affected.
        Font texto = new Font("Segoe UI", Font.PLAIN, 20);
        UIManager.put("OptionPane.messageFont", texto);
        UIManager.put("OptionPane.buttonFont", texto.deriveFont(Font.BOLD));
    }

    private Image carregarIcone() {
        // A missing or unreadable resource gives null. The icon then falls back to a rounded
        // yellow square and the panel gets no window icon.
        try (InputStream in = Bandeja.class.getResourceAsStream("/static/icone-192.png")) {
            if (in == null) {
                return null;
            }
            return ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Worked example for a 16x16 tray slot: lado is 32 and the dot area is 16 at (16,16). The
     * white ring is a 17x17 oval at (15,15). The coloured dot is inset by lado/16 = 2 and measures
     * 16 - 32/8 = 12, so it is a 12x12 oval at (18,18).
     */
    private Image desenharIcone(Situacao s) {
        Dimension tamanho = SystemTray.getSystemTray().getTrayIconSize();
        // Desenha em dobro e deixa o Windows reduzir: a bolinha fica nítida no 125 e 150% de escala.
        int lado = Math.max(16, Math.max(tamanho.width, tamanho.height)) * 2;
        BufferedImage img = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // O ícone do sistema; sem ele, um quadrado amarelo.
        if (iconeBase != null) {
            g.drawImage(iconeBase, 0, 0, lado, lado, null);
        } else {
            g.setColor(AMARELO);
            g.fillRoundRect(0, 0, lado, lado, lado / 3, lado / 3);
        }

        // Bolinha da situação no canto, com borda clara para aparecer em fundo claro e escuro.
        int bolinha = lado / 2;
        int x = lado - bolinha;
        int y = lado - bolinha;
        g.setColor(Color.WHITE);
        g.fillOval(x - 1, y - 1, bolinha + 1, bolinha + 1);
        g.setColor(s.cor);
        g.fillOval(x + lado / 16, y + lado / 16, bolinha - lado / 8, bolinha - lado / 8);
        g.setStroke(new BasicStroke(1f));
        g.dispose();
        return img;
    }

    /**
     * Built once and reused. HIDE_ON_CLOSE keeps the frame alive when the user closes it, so
     * mostrarPainel can show it again. The labels start empty and atualizarTela fills them at the
     * end.
     */
    private void montarPainel() {
        painel = new JFrame("GalriNia Mobile");
        painel.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        painel.setAlwaysOnTop(true);
        painel.setResizable(false);
        if (iconeBase != null) {
            painel.setIconImage(iconeBase);
        }

        JPanel conteudo = new JPanel();
        conteudo.setLayout(new BoxLayout(conteudo, BoxLayout.Y_AXIS));
        conteudo.setBackground(FUNDO);
        conteudo.setBorder(BorderFactory.createEmptyBorder(24, 28, 24, 28));

        // A label with empty text has no text height; the single space keeps the heading's line in
        // the layout before the first update.
        rotuloSituacao = rotulo(" ", 30, Font.BOLD, TEXTO);
        rotuloDesde = rotulo("", 20, Font.PLAIN, TEXTO);
        rotuloEndereco = rotulo("", 20, Font.PLAIN, TEXTO);
        rotuloVersao = rotulo("", 16, Font.PLAIN, TEXTO_2);

        botaoAbrir = botao("Abrir o GalriNia Mobile", AMARELO, TEXTO);
        botaoAbrir.addActionListener(e -> abrirNoNavegador());
        botaoLigar = botao("Ligar", VERDE, TEXTO);
        botaoLigar.addActionListener(e -> ligar());
        botaoReiniciar = botao("Reiniciar", Color.WHITE, TEXTO);
        botaoReiniciar.addActionListener(e -> perguntarReiniciar());

        conteudo.add(rotuloSituacao);
        conteudo.add(Box.createVerticalStrut(10));
        conteudo.add(rotuloDesde);
        conteudo.add(Box.createVerticalStrut(6));
        conteudo.add(rotuloEndereco);
        conteudo.add(Box.createVerticalStrut(6));
        conteudo.add(rotuloVersao);
        conteudo.add(Box.createVerticalStrut(20));
        conteudo.add(botaoAbrir);
        conteudo.add(Box.createVerticalStrut(12));
        conteudo.add(botaoLigar);
        conteudo.add(Box.createVerticalStrut(12));
        conteudo.add(botaoReiniciar);

        painel.getContentPane().setLayout(new BorderLayout());
        painel.getContentPane().add(conteudo, BorderLayout.CENTER);
        atualizarTela();
    }

    /** Envolve o texto numa caixa de largura fixa; texto vazio vira um espaço. */
    private static String quebra(String texto) {
        // Example: Aguarde um pouco... becomes <html><div style='width:420px'>Aguarde um
        // pouco...</div></html>, which makes the JLabel wrap at 420 px. Null or blank text becomes
        // a space so the line keeps its height.
        return (texto == null || texto.trim().isEmpty()) ? " "
                : "<html><div style='width:" + LARGURA_TEXTO + "px'>" + texto + "</div></html>";
    }

    private static JLabel rotulo(String texto, int tamanho, int estilo, Color cor) {
        JLabel l = new JLabel(texto);
        l.setFont(new Font("Segoe UI", estilo, tamanho));
        l.setForeground(cor);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Builds a flat rounded button. The fill is the given colour, a fixed grey when disabled and
     * darker while pressed, and it has a dark outline. The maximum size lets BoxLayout stretch it
     * to the full panel width while capping its height at 68.
     */
    private static JButton botao(String texto, Color fundo, Color letra) {
        JButton b = new JButton(texto) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                // Botão redondo com borda escura.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color cor = isEnabled() ? fundo : new Color(0xE5E5EA);
                g2.setColor(getModel().isPressed() ? cor.darker() : cor);
                g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 24, 24);
                g2.setColor(TEXTO);
                g2.setStroke(new BasicStroke(2f));
                g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 24, 24);
                g2.dispose();
                // The super call paints only the label text on top of the custom shape, because
                // content-area filling and opacity are switched off below.
                super.paintComponent(g);
            }
        };
        b.setFont(new Font("Segoe UI", Font.BOLD, 22));
        b.setForeground(letra);
        b.setContentAreaFilled(false);
        b.setOpaque(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
        b.setAlignmentX(Component.LEFT_ALIGNMENT);
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        return b;
    }

    /**
     * Menu and mouse events arrive on the AWT event thread. The UI work goes through invokeLater,
     * and a fresh poll is queued on fundo, where it waits behind any running action.
     */
    private void mostrarPainel() {
        SwingUtilities.invokeLater(() -> {
            atualizarTela();
            // O tamanho depende do texto (que varia com o endereço e a versão), então recalcula
            // a cada abertura.
            painel.pack();
            painel.setSize(Math.max(520, painel.getWidth()), painel.getHeight());
            // Canto inferior direito, como os balõezinhos do Windows.
            Rectangle area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Example: a 1920x1040 work area at (0,0) and a 520x400 panel give the location (1384,
            // 624), 16 px from the bottom-right corner.
            painel.setLocation(area.x + area.width - painel.getWidth() - 16,
                    area.y + area.height - painel.getHeight() - 16);
            painel.setVisible(true);
            painel.toFront();
        });
        fundo.execute(this::atualizar);
    }

    /** Roda a cada 5 segundos. Só LÊ o estado - ligar ou reiniciar é sempre do usuário. */
    private void atualizar() {
        try {
            // Lê o servidor.properties de novo a cada rodada.
            lerServidorProperties();
            EstadoServico servico = estadoDoServico();
            boolean responde = servico == EstadoServico.NAO_EXISTE || servico == EstadoServico.PARADO
                    ? false : respondeNaPorta();
            Situacao nova = situacao(servico, responde);
            Situacao anterior = situacao;
            situacao = nova;

            // Só avisa a partir da segunda vez seguida parado.
            paradoSeguidas = nova == Situacao.PARADO ? paradoSeguidas + 1 : 0;
            if (paradoSeguidas >= 2 && !avisouParado && acaoEmAndamento == null) {
                avisouParado = true;
                icone.displayMessage("GalriNia Mobile parado",
                        "Os celulares estão sem acesso. Clique aqui e depois em Ligar.",
                        TrayIcon.MessageType.WARNING);
            }
            if (nova == Situacao.FUNCIONANDO) {
                avisouParado = false;
            }
            // The panel is also redrawn when it is open but unchanged, so the elapsed-time text
            // keeps advancing.
            if (nova != anterior || painel.isVisible()) {
                SwingUtilities.invokeLater(this::atualizarTela);
            }
        } catch (Exception e) {
            // Mostrar o estado nunca pode derrubar a bandeja.
        }
    }

    /** A regra inteira num lugar só: do estado do serviço e da resposta à situação mostrada. */
    static Situacao situacao(EstadoServico servico, boolean responde) {
        if (servico == EstadoServico.NAO_EXISTE) {
            return Situacao.NAO_INSTALADO;
        }
        if (responde) {
            return Situacao.FUNCIONANDO;
        }
        if (servico == EstadoServico.PARADO) {
            return Situacao.PARADO;
        }
        // Desconhecido conta como parado; ligando, parando ou rodando sem responder, como ligando.
        return servico == EstadoServico.DESCONHECIDO ? Situacao.PARADO : Situacao.LIGANDO;
    }

    /**
     * Copies the volatile fields into locals so one redraw uses consistent values. While an action
     * runs, the icon uses the LIGANDO colour and the tooltip and heading show the action text. It
     * returns after the icon part when the panel is not yet built.
     */
    private void atualizarTela() {
        Situacao s = situacao;
        String andamento = acaoEmAndamento;
        String desde = s == Situacao.FUNCIONANDO ? ligadoDesde(iniciadoEm, LocalDateTime.now()) : "";

        if (icone != null) {
            icone.setImage(desenharIcone(andamento != null ? Situacao.LIGANDO : s));
            // The tooltip text is cut to 120 characters by limitar.
            icone.setToolTip(limitar("GalriNia Mobile: "
                    + (andamento != null ? andamento : s.texto)
                    + (desde.isEmpty() ? "" : " - " + desde), 120));
        }
        if (painel == null) {
            return;
        }

        // A situação como frase grande, a cor na bolinha.
        Color cor = andamento != null ? LARANJA : s.cor;
        // getRGB() & 0xFFFFFF drops the alpha byte and %06X pads to six hex digits; for example,
        // RGB 0x34C759 becomes #34C759.
        rotuloSituacao.setText(String.format("<html><font color='#%06X'>●</font> %s</html>",
                cor.getRGB() & 0xFFFFFF, andamento != null ? andamento : s.texto));
        rotuloDesde.setText(quebra(s == Situacao.FUNCIONANDO ? desde
                : s == Situacao.PARADO ? "Os celulares estão sem acesso. Clique em Ligar."
                : s == Situacao.NAO_INSTALADO ? "Instale o GalriNia Mobile de novo." : "Aguarde um pouco..."));

        // ipDaRede scans the network interfaces on every redraw, on the Swing thread. A null
        // result hides the address line.
        String ip = ipDaRede();
        rotuloEndereco.setText(quebra(s == Situacao.FUNCIONANDO && ip != null
                ? "Nos celulares: http://" + ip + ":" + porta : ""));
        rotuloVersao.setText(versao.isEmpty() ? " " : "Versão " + versao);

        // Em parado só faz sentido ligar; com qualquer outra coisa viva, reiniciar.
        boolean livre = andamento == null;
        // Resulting buttons: FUNCIONANDO shows Abrir and Reiniciar; PARADO shows only Ligar;
        // LIGANDO shows only Reiniciar; NAO_INSTALADO shows none. An action in progress disables
        // Ligar and Reiniciar.
        botaoAbrir.setVisible(s == Situacao.FUNCIONANDO);
        botaoLigar.setVisible(s == Situacao.PARADO);
        botaoLigar.setEnabled(livre);
        botaoReiniciar.setVisible(s != Situacao.PARADO && s != Situacao.NAO_INSTALADO);
        botaoReiniciar.setEnabled(livre);

        // O texto mudou de tamanho: acerta a janela aberta.
        if (painel.isVisible()) {
            painel.pack();
            painel.setSize(Math.max(520, painel.getWidth()), painel.getHeight());
        }
    }

    /**
     * Reads dados/.galrinia/servidor.properties under pastaApp. A missing file leaves every field
     * as it was. A missing versao or iniciadoEm key resets that field to empty. A non-numeric
     * porta throws before versao and iniciadoEm are assigned, so both keep their old values.
     */
    private void lerServidorProperties() {
        File arquivo = new File(pastaApp, "dados" + File.separator + ".galrinia"
                + File.separator + "servidor.properties");
        if (!arquivo.isFile()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(arquivo)) {
            p.load(in);
            porta = Integer.parseInt(p.getProperty("porta", "8080").trim());
            versao = p.getProperty("versao", "").trim();
            iniciadoEm = p.getProperty("iniciadoEm", "").trim();
        } catch (Exception e) {
            // Arquivo com problema: fica com o que já foi lido.
        }
    }

    /** GET /api/instalacao na própria máquina (127.0.0.1), sem proxy: confere o
     *  "portaHttp" no JSON e atualiza versão/iniciadoEm com o que ele trouxe. */
    private boolean respondeNaPorta() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + porta + "/api/instalacao")
                    .openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(2000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() != 200) {
                return false;
            }
            String json = ler(c.getInputStream());
            String v = campo(json, "versao");
            String i = campo(json, "iniciadoEm");
            if (v != null) {
                versao = v;
            }
            if (i != null) {
                iniciadoEm = i;
            }
            return json.contains("\"portaHttp\"");
        } catch (Exception e) {
            return false;
        }
    }

    /** Pega "campo":"valor" do JSON sem trazer uma biblioteca para isso. */
    static String campo(String json, String nome) {
        // Example: for {"versao":"1.2.0"} and nome versao, the result is 1.2.0. Only string values
        // match. The first occurrence anywhere in the text wins, nested or not, and a value with
        // an escaped quote stops matching there. The result is null when nothing matches.
        Matcher m = Pattern
                .compile("\"" + Pattern.quote(nome) + "\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Exit code 1060 means the service does not exist. Any exception gives DESCONHECIDO. A timeout
     * gives code -1 with empty output, which estadoDoSc also turns into DESCONHECIDO.
     */
    private EstadoServico estadoDoServico() {
        try {
            Resultado r = executar("sc.exe", "query", SERVICO);
            if (r.codigo == 1060) {
                return EstadoServico.NAO_EXISTE;
            }
            return estadoDoSc(r.saida);
        } catch (Exception e) {
            return EstadoServico.DESCONHECIDO;
        }
    }

    /** Linhas como {@code 3 STOP_PENDING} viram um estado; sem estado reconhecido, é
     *  "não existe" se a saída tem 1060 e "desconhecido" nos outros casos. */
    static EstadoServico estadoDoSc(String saida) {
        // Example: a line STATE : 4 RUNNING matches digit 4 and RUNNING, giving RODANDO. Only the
        // first digit-and-name pair in the output is used.
        Matcher m = Pattern
                .compile("\\b([1-7])\\s+(STOPPED|START_PENDING|STOP_PENDING|RUNNING"
                        + "|CONTINUE_PENDING|PAUSE_PENDING|PAUSED)\\b")
                .matcher(saida);
        if (!m.find()) {
            // This fallback catches 1060 when sc.exe prints it without that exit code.
            return saida.contains("1060") ? EstadoServico.NAO_EXISTE : EstadoServico.DESCONHECIDO;
        }
        switch (m.group(2)) {
            case "RUNNING": return EstadoServico.RODANDO;
            case "START_PENDING":
            case "CONTINUE_PENDING": return EstadoServico.LIGANDO;
            case "STOP_PENDING":
            case "PAUSE_PENDING": return EstadoServico.PARANDO;
            // The remaining names, STOPPED and PAUSED, both count as stopped.
            default: return EstadoServico.PARADO;
        }
    }

    /** "Ligado desde 02/07 às 08:42 (há 3 h 23 min)".
     *  Com o horário vazio ou que não dá para ler, devolve "". */
    static String ligadoDesde(String iniciadoEm, LocalDateTime agora) {
        if (iniciadoEm == null || iniciadoEm.isEmpty()) {
            return "";
        }
        try {
            LocalDateTime inicio = LocalDateTime.parse(iniciadoEm);
            String quando = inicio.format(DateTimeFormatter.ofPattern("dd/MM 'às' HH:mm"));
            return "Ligado desde " + quando + " (" + tempo(Duration.between(inicio, agora)) + ")";
        } catch (Exception e) {
            return "";
        }
    }

    /** Tempo decorrido em palavras: "agora mesmo", minutos, horas e minutos, ou dias. */
    static String tempo(Duration d) {
        long minutos = Math.max(0, d.toMinutes());
        if (minutos < 1) {
            return "agora mesmo";
        }
        if (minutos < 60) {
            return "há " + minutos + " min";
        }
        long horas = minutos / 60;
        if (horas < 24) {
            long resto = minutos % 60;
            return resto == 0 ? "há " + horas + " h"
                    : "há " + horas + " h " + resto + " min";
        }
        long dias = horas / 24;
        return dias == 1 ? "há 1 dia" : "há " + dias + " dias";
    }

    /**
     * Example: a 130-character text with max 120 keeps the first 117 characters and adds ..., for
     * 120 in total.
     */
    private static String limitar(String texto, int max) {
        return texto.length() <= max ? texto : texto.substring(0, max - 3) + "...";
    }

    /**
     * Opens localhost on the current porta, not the network address shown for the phones. On
     * failure the message tells the user the address to type.
     */
    private void abrirNoNavegador() {
        try {
            Desktop.getDesktop().browse(new URI("http://localhost:" + porta + "/"));
        } catch (Exception e) {
            erro("Não consegui abrir o navegador. Abra http://localhost:" + porta + " no navegador.");
        }
    }

    private void abrirPasta(File pasta) {
        try {
            Desktop.getDesktop().open(pasta);
        } catch (Exception e) {
            erro("Não consegui abrir a pasta " + pasta);
        }
    }

    /**
     * Exit code 5 (access denied) retries through an elevated PowerShell. Exit codes 0 and 1056 go
     * on to the wait. Any other code shows an error and returns, skipping the wait;
     * emSegundoPlano's finally still clears the action. The wait lasts up to 180 seconds.
     */
    private void ligar() {
        emSegundoPlano("Ligando...", () -> {
            Resultado r = executar("sc.exe", "start", SERVICO);
            if (r.codigo == 5) {
                // Acesso negado: o Windows pede a senha do administrador.
                comoAdministrador("Start-Service -Name " + SERVICO);
            } else if (r.codigo != 0 && r.codigo != 1056) {
                erro("Não consegui ligar o GalriNia Mobile (código " + r.codigo
                        + "). Chame o suporte da GalriNia.");
                return;
            }
            esperarResponder(180);
        });
    }

    /**
     * Option index 0 is Sim, reiniciar. Não returns 1 and closing the dialog returns -1, so both
     * do nothing.
     */
    private void perguntarReiniciar() {
        SwingUtilities.invokeLater(() -> {
            int resposta = JOptionPane.showOptionDialog(painel.isVisible() ? painel : null,
                    "Reiniciar o GalriNia Mobile?\nOs celulares ficam sem acesso por cerca de 1 minuto.",
                    "GalriNia Mobile", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, new Object[] {"Sim, reiniciar", "Não"}, "Não");
            if (resposta == 0) {
                reiniciar();
            }
        });
    }

    /**
     * Access denied on stop hands the whole restart to one elevated Restart-Service. Otherwise it
     * polls once per second, for up to 60 seconds, until sc.exe reports stopped, then starts the
     * service whether or not that state was reached. Other exit codes from stop lead into the same
     * wait.
     */
    private void reiniciar() {
        emSegundoPlano("Reiniciando...", () -> {
            Resultado parar = executar("sc.exe", "stop", SERVICO);
            if (parar.codigo == 5) {
                comoAdministrador("Restart-Service -Name " + SERVICO + " -Force");
            } else {
                long limite = System.currentTimeMillis() + 60_000;
                while (estadoDoServico() != EstadoServico.PARADO && System.currentTimeMillis() < limite) {
                    Thread.sleep(1000);
                }
                Resultado ligar = executar("sc.exe", "start", SERVICO);
                if (ligar.codigo != 0 && ligar.codigo != 1056) {
                    erro("Não consegui ligar de novo (código " + ligar.codigo
                            + "). Chame o suporte da GalriNia.");
                    return;
                }
            }
            esperarResponder(180);
        });
    }

    /**
     * The dialog runs on the Swing thread, and only the confirmed choice starts the background
     * task.
     */
    private void perguntarVoltarVersao() {
        SwingUtilities.invokeLater(() -> {
            int resposta = JOptionPane.showOptionDialog(painel.isVisible() ? painel : null,
                    "Voltar o GalriNia Mobile para a versão anterior?\n"
                    + "Use só se a atualização deu problema. Vai pedir a senha do administrador.",
                    "GalriNia Mobile", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, new Object[] {"Sim, voltar", "Não"}, "Não");
            if (resposta != 0) {
                return;
            }
            // The script path and pastaApp are passed to an elevated PowerShell. Single quotes are
            // doubled, the escape inside PowerShell single-quoted strings, and each path is
            // wrapped in double quotes so spaces keep it one argument. The exit code is not
            // checked; the task always waits for the server to respond.
            File script = new File(pastaApp, "scripts" + File.separator + "voltar-versao-anterior.ps1");
            emSegundoPlano("Voltando a versão...", () -> {
                // Roda o script como administrador e espera o servidor voltar a responder.
                executar("powershell.exe", "-NoProfile", "-Command",
                        "Start-Process powershell.exe -Verb RunAs -Wait -ArgumentList "
                        + "'-NoProfile','-ExecutionPolicy','Bypass','-File','\""
                        + script.getAbsolutePath().replace("'", "''") + "\"','-App','\""
                        + pastaApp.getAbsolutePath().replace("'", "''") + "\"'");
                esperarResponder(180);
            });
        });
    }

    /** Roda o comando do PowerShell como administrador (o Windows pede a senha) e espera terminar. */
    private void comoAdministrador(String comando) throws Exception {
        executar("powershell.exe", "-NoProfile", "-Command",
                "Start-Process powershell.exe -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList '-NoProfile','-Command','"
                + comando + "'");
    }

    /** Volta assim que o servidor responde, ou quando o tempo acaba. */
    private void esperarResponder(int segundos) throws InterruptedException {
        long limite = System.currentTimeMillis() + segundos * 1000L;
        while (System.currentTimeMillis() < limite) {
            lerServidorProperties();
            if (respondeNaPorta()) {
                return;
            }
            Thread.sleep(2000);
        }
    }

    /** Roda uma ação de administração sem congelar a janelinha, e desativa os botões enquanto isso. */
    private void emSegundoPlano(String texto, Tarefa tarefa) {
        if (acaoEmAndamento != null) {
            return;
        }
        acaoEmAndamento = texto;
        SwingUtilities.invokeLater(this::atualizarTela);
        fundo.execute(() -> {
            try {
                tarefa.rodar();
            } catch (Exception e) {
                erro("Algo deu errado: " + e.getMessage());
            } finally {
                acaoEmAndamento = null;
                atualizar();
                SwingUtilities.invokeLater(this::atualizarTela);
            }
        });
    }

    /**
     * Safe to call from any thread, since the dialog is always shown on the Swing thread. It is
     * parented to the panel only when the panel is open.
     */
    private void erro(String mensagem) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                painel != null && painel.isVisible() ? painel : null,
                mensagem, "GalriNia Mobile", JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Removes the icon first so it does not linger in the tray; System.exit then ends the process,
     * and with it the single-instance lock.
     */
    private void fechar() {
        SystemTray.getSystemTray().remove(icone);
        System.exit(0);
    }

    // -------------------------------------------------- processos auxiliares

    interface Tarefa {
        /**
         * Like Runnable but may throw checked exceptions, which emSegundoPlano catches and
         * reports.
         */
        void rodar() throws Exception;
    }

    /**
     * Exit code plus standard output and error merged in one string; -1 with empty output means
     * the process was killed after the timeout.
     */
    static final class Resultado {
        final int codigo;
        final String saida;

        Resultado(int codigo, String saida) {
            this.codigo = codigo;
            this.saida = saida;
        }
    }

    /**
     * Merging stderr lets one reader drain everything, so the child cannot block on a full pipe.
     * After 120 seconds the child is killed and -1 is returned. After a normal exit, get waits for
     * the reader to reach the end of the stream.
     */
    private static Resultado executar(String... comando) throws Exception {
        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        // Read on its own thread, so a child that keeps its output open cannot hold off the
        // timeout.
        FutureTask<String> saida = new FutureTask<>(() -> ler(p.getInputStream()));
        Thread leitor = new Thread(saida, "saida-processo");
        leitor.setDaemon(true);
        leitor.start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return new Resultado(-1, "");
        }
        return new Resultado(p.exitValue(), saida.get());
    }

    /**
     * Reads as UTF-8 until end of stream, ends every line with a newline whatever the original
     * line ending, and closes the stream.
     */
    private static String ler(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String linha;
            while ((linha = r.readLine()) != null) {
                sb.append(linha).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * O IP da rede para mostrar no endereço dos celulares.
     *
     * <p>Escolhe uma interface física ativa com IPv4 e ignora as virtuais (VMware, Hyper-V, WSL,
     * Bluetooth...); se só houver virtuais, devolve o primeiro endereço delas.</p>
     */
    static String ipDaRede() {
        String virtual = null;
        try {
            for (NetworkInterface placa : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!placa.isUp() || placa.isLoopback()) {
                    continue;
                }
                String nome = (placa.getDisplayName() + " " + placa.getName()).toLowerCase();
                boolean ehVirtual = placa.isVirtual()
                        || nome.contains("virtual") || nome.contains("vmware")
                        || nome.contains("hyper-v") || nome.contains("vethernet")
                        || nome.contains("bluetooth") || nome.contains("wsl");
                for (InetAddress endereco : Collections.list(placa.getInetAddresses())) {
                    if (endereco instanceof Inet4Address && !endereco.isLoopbackAddress()
                            && !endereco.isLinkLocalAddress()) {
                        if (!ehVirtual) {
                            return endereco.getHostAddress();
                        }
                        if (virtual == null) {
                            virtual = endereco.getHostAddress();
                        }
                    }
                }
            }
            return virtual;
        } catch (Exception e) {
            return virtual;
        }
    }
}

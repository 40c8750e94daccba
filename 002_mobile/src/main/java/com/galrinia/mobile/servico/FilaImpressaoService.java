package com.galrinia.mobile.servico;

import com.galrinia.mobile.util.print.JobImpressao;
import com.galrinia.mobile.util.print.TransporteImpressao;
import com.galrinia.mobile.util.print.TransporteWindowsSpooler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fila de impressao com garantia de entrega (at-least-once).
 *
 * <p>Ciclo de vida de um job: {@code enfileirar} persiste o job em disco
 * antes de qualquer tentativa. Um scheduler tenta imprimir a cada poucos
 * segundos; falha MANTEM o job. Apos {@value #MAX_TENTATIVAS} tentativas o job
 * vai para {@code FALHOU} e so sai por reimpressao manual ou descarte manual.
 *
 * <p>"Pendente" fica restrito aos jobs que ainda nao sairam; "falha" aos que
 * se esgotaram. Nao ha rotina que descarta jobs — so o descarte manual.
 */
@ApplicationScoped
public class FilaImpressaoService {

	private static final Logger log = LoggerFactory.getLogger(FilaImpressaoService.class);

	/** Apos esta contagem de tentativas o job vai para "falhas". */
	static final int MAX_TENTATIVAS = 8;
	/** Base do backoff entre tentativas (multiplicada pelo numero de tentativas). */
	static final long BACKOFF_BASE_MS = 15000L;
	static final long BACKOFF_TETO_MS = 60000L;
	private static final long INTERVALO_WORKER_SEGUNDOS = 5L;
	private static final int TAMANHO_HISTORICO = 30;

	private final Map<String, JobImpressao> jobs = new ConcurrentHashMap<>();
	private final LinkedList<JobImpressao> historico = new LinkedList<>();
	private ScheduledExecutorService worker;
	private File diretorio;
	private TransporteImpressao transporte;

	@PostConstruct
	public void init() {
		// configurar loads the saved jobs before the worker is scheduled, so the first round
		// already sees them.
		configurar(new File(System.getProperty("user.home"),
				".galrinia" + File.separator + "fila-impressao"), new TransporteWindowsSpooler());

		// A single thread sends jobs one at a time. As a daemon thread, it does not keep the JVM
		// alive.
		worker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "fila-impressao");
			t.setDaemon(true);
			return t;
		});
		// The delay is fixed: each round starts 5 s after the last one ends, so a slow printer
		// never makes rounds overlap.
		worker.scheduleWithFixedDelay(this::processarPendentes,
				INTERVALO_WORKER_SEGUNDOS, INTERVALO_WORKER_SEGUNDOS, TimeUnit.SECONDS);

		log.info("Fila de impressao iniciada. Jobs recuperados do disco: {}", jobs.size());
	}

	/** Define diretorio e transporte da fila e recarrega os jobs salvos. */
	void configurar(final File diretorioFila, final TransporteImpressao transporteImpressao) {
		this.diretorio = diretorioFila;
		this.transporte = transporteImpressao;
		// If the folder cannot be created, this is only logged. persistir then fails per job, and
		// those jobs exist only in memory.
		if (!diretorio.exists() && !diretorio.mkdirs()) {
			log.error("Nao foi possivel criar o diretorio da fila de impressao: {}", diretorio);
		}
		carregarJobsDoDisco();
	}

	@PreDestroy
	public void shutdown() {
		// Stops new rounds from being scheduled. It does not wait for a round already running.
		if (worker != null) {
			worker.shutdown();
		}
	}

	/**
	 * Enfileira um job. Persiste antes de tentar imprimir, para que um crash
	 * entre este ponto e a impressao nao perca o cupom.
	 */
	public void enfileirar(String descricao, String impressora, byte[] dados) {
		JobImpressao job = new JobImpressao();
		job.setId(UUID.randomUUID().toString());
		job.setDescricao(descricao);
		job.setImpressora(impressora);
		job.setDados(dados);
		job.setCriadoEm(new Date());
		job.setStatus(JobImpressao.PENDENTE);
		// Due now, so the next worker round picks it up.
		job.setProximaTentativaEm(System.currentTimeMillis());
		jobs.put(job.getId(), job);
		persistir(job); // persiste ANTES da tentativa

		log.info("Job de impressao enfileirado: {} -> [{}]", descricao, impressora);
	}

	public List<JobImpressao> getPendentes() {
		return porStatus(JobImpressao.PENDENTE);
	}

	public List<JobImpressao> getFalhas() {
		return porStatus(JobImpressao.FALHOU);
	}

	public List<JobImpressao> getHistorico() {
		synchronized (historico) {
			return new ArrayList<>(historico);
		}
	}

	/** Recoloca um job (pendente ou falhou) na fila com tentativas zeradas. */
	public void reimprimir(String id) {
		JobImpressao job = jobs.get(id);
		if (job != null) {
			job.setStatus(JobImpressao.PENDENTE);
			job.setTentativas(0);
			job.setUltimoErro(null);
			job.setProximaTentativaEm(System.currentTimeMillis());
			// A job that the worker has just printed stays out of the disk.
			synchronized (job) {
				if (jobs.containsKey(id)) persistir(job);
			}
			log.info("Job {} recolocado na fila manualmente.", job.getDescricao());
		}
	}

	/** Descarte MANUAL e deliberado de um job. */
	public void descartar(String id) {
		// Removed from the map first so that later rounds no longer see it.
		JobImpressao job = jobs.remove(id);
		if (job != null) {
			synchronized (job) {
				apagarArquivo(job);
			}
			log.warn("Job de impressao DESCARTADO manualmente: {}", job.getDescricao());
		}
	}

	private List<JobImpressao> porStatus(String status) {
		return jobs.values().stream()
				.filter(j -> status.equals(j.getStatus()))
				.sorted(Comparator.comparing(JobImpressao::getCriadoEm))
				.collect(Collectors.toList());
	}

	/** Uma rodada do worker: tenta cada job pendente cujo backoff ja passou. */
	void processarPendentes() {
		long agora = System.currentTimeMillis();
		// Oldest pending jobs go first. agora is read once per round.
		List<JobImpressao> prontos = jobs.values().stream()
				.filter(j -> JobImpressao.PENDENTE.equals(j.getStatus()))
				.filter(j -> j.getProximaTentativaEm() <= agora)
				.sorted(Comparator.comparing(JobImpressao::getCriadoEm))
				.collect(Collectors.toList());

		for (JobImpressao job : prontos) {
			tentarImprimir(job);
		}
	}

	private void tentarImprimir(JobImpressao job) {
		try {
			// A blank printer name counts as a failed attempt, so after 8 rounds the job ends in
			// FALHOU.
			if (job.getImpressora() == null || job.getImpressora().trim().isEmpty()) {
				throw new IllegalStateException("Impressora nao configurada para este destino");
			}
			transporte.enviar(job);

			// Map entry and file are dropped only after a successful send. A crash between the
			// send and the delete reloads the job and prints it again.
			synchronized (job) {
				jobs.remove(job.getId());
				apagarArquivo(job);
			}
			job.setStatus(JobImpressao.IMPRESSO);
			// History entries keep no print data.
			job.setDados(null); // libera memoria
			registrarHistorico(job);
			log.info("Impresso com sucesso: {}", job.getDescricao());
		} catch (Exception e) {
			registrarFalha(job, e);
		}
	}

	private void registrarFalha(JobImpressao job, Exception e) {
		job.setTentativas(job.getTentativas() + 1);
		// ultimoErro is never null after a failure; the exception class name stands in for a
		// missing message.
		job.setUltimoErro(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());

		// Jobs in FALHOU are no longer chosen by the worker. Only reimprimir brings them back.
		if (job.getTentativas() >= MAX_TENTATIVAS) {
			job.setStatus(JobImpressao.FALHOU);
			log.error("Job de impressao FALHOU apos {} tentativas: {} — {}",
					job.getTentativas(), job.getDescricao(), job.getUltimoErro());
		} else {
			// Backoff is 15 s times the attempt count, capped at 60 s: attempt 1 gives 15 s, 2
			// gives 30 s, 3 gives 45 s, and 4 or more give 60 s.
			long backoff = Math.min(BACKOFF_BASE_MS * job.getTentativas(), BACKOFF_TETO_MS);
			job.setProximaTentativaEm(System.currentTimeMillis() + backoff);
			log.warn("Falha ao imprimir '{}' (tentativa {}/{}): {} — nova tentativa em {}s",
					job.getDescricao(), job.getTentativas(), MAX_TENTATIVAS,
					job.getUltimoErro(), backoff / 1000);
		}
		// Saving keeps the attempt count and status across a restart; a job discarded meanwhile
		// stays discarded.
		synchronized (job) {
			if (jobs.containsKey(job.getId())) persistir(job);
		}
	}

	private void registrarHistorico(JobImpressao job) {
		synchronized (historico) {
			// Newest first, holding at most 30 entries.
			historico.addFirst(job);
			while (historico.size() > TAMANHO_HISTORICO) {
				historico.removeLast();
			}
		}
	}

	private File arquivoDe(JobImpressao job) {
		// The file is named by job id, so each save overwrites that job's file.
		return new File(diretorio, job.getId() + ".job");
	}

	private void persistir(JobImpressao job) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(arquivoDe(job)))) {
			out.writeObject(job);
		} catch (Exception e) {
			log.error("Nao foi possivel persistir job de impressao {} em disco", job.getDescricao(), e);
		}
	}

	private void apagarArquivo(JobImpressao job) {
		File f = arquivoDe(job);
		if (f.exists() && !f.delete()) {
			log.warn("Nao foi possivel apagar arquivo de job impresso: {}", f);
		}
	}

	private void carregarJobsDoDisco() {
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// loaded.
		File[] arquivos = diretorio.listFiles((dir, name) -> name.endsWith(".job"));
		if (arquivos == null) {
			return;
		}
		for (File arquivo : arquivos) {
			try (FileInputStream entrada = new FileInputStream(arquivo);
					ObjectInputStream in = new ObjectInputStream(entrada)) {
				JobImpressao job = (JobImpressao) in.readObject();
				// After a restart, pending jobs are due at once and the saved backoff is ignored.
				// FALHOU jobs stay failed.
				if (JobImpressao.PENDENTE.equals(job.getStatus())) {
					job.setProximaTentativaEm(System.currentTimeMillis());
				}
				jobs.put(job.getId(), job);
			} catch (Exception e) {
				// An unreadable file is skipped and left on disk.
				log.error("Arquivo de job corrompido, ignorando: {}", arquivo, e);
			}
		}
	}
}

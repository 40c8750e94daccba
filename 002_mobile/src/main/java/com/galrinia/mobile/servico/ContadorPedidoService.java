package com.galrinia.mobile.servico;

import com.galrinia.mobile.modelo.Empresa;
import com.galrinia.mobile.modelo.ModoContadorPedido;
import com.galrinia.mobile.modelo.ParametroSistema;
import com.galrinia.mobile.modelo.VendaProduto;
import com.galrinia.mobile.repositorio.CaixaRepository;
import com.galrinia.mobile.repositorio.EmpresaRepository;
import com.galrinia.mobile.util.pedido.ArmazenamentoContadores;
import com.galrinia.mobile.util.pedido.NumeradorPedido;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Numerador de pedidos/cupons, vinculado ao caixa aberto mais recente.
 *
 * <p>Numeracao e sincronizacao sao best-effort: falhas de runtime sao logadas e
 * engolidas, para que o pedido siga mesmo sem numero.
 *
 * <p>Os contadores moram em {@link ArmazenamentoContadores}; o modo de numeracao
 * vem de {@link ParametroSistema#modoContadorPedido()} (ver {@link NumeradorPedido}).
 * Quando os contadores zeram, os contadores de delivery da {@link Empresa} tambem
 * sao zerados.
 */
@ApplicationScoped
public class ContadorPedidoService implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(ContadorPedidoService.class);

	private static final long serialVersionUID = 1L;

	@Inject
	private CaixaRepository caixaRepository;
	@Inject
	private EmpresaRepository empresaRepository;

	/** Os contadores desta estacao, instanciados sob demanda. */
	private volatile ArmazenamentoContadores armazenamento;

	/**
	 * Lazy init with a double check. The field must stay volatile so other threads see a fully
	 * built object. The local copy avoids a second volatile read on the fast path.
	 */
	private ArmazenamentoContadores armazenamento() {
		ArmazenamentoContadores atual = armazenamento;
		if (atual == null) {
			synchronized (this) {
				if (armazenamento == null) {
					// Built on first use, not at injection, from the path that
					// ParametroSistema.arquivoConfiguracao() returns.
					armazenamento = new ArmazenamentoContadores(ParametroSistema.arquivoConfiguracao());
				}
				atual = armazenamento;
			}
		}
		return atual;
	}

	/**
	 * Enriquece os itens do pedido com o numero calculado. Nao persiste a venda —
	 * quem chama e quem salva. O caixa da numeracao e o mais recente ABERTO.
	 * Engole excecoes de runtime (best-effort).
	 */
	public void numerarPedido(final List<VendaProduto> itens, boolean agrupadoPorCategoria) {
		try {
			final ModoContadorPedido modo = modoConfigurado();
			final List<NumeradorPedido.Cupom> cupons =
					NumeradorPedido.montarCupons(itens, agrupadoPorCategoria, modo);
			// With no coupons, nothing is reserved and the counters stay as they are.
			if (cupons.isEmpty()) {
				return;
			}
			// Counters are reserved against the most recent open register, one key per coupon.
			final ArmazenamentoContadores.Reserva reserva = armazenamento().reservar(
					caixaRepository.idCaixaAbertoMaisRecente(), NumeradorPedido.chavesDeContador(cupons));
			NumeradorPedido.aplicar(cupons, reserva.getNumeros());

			// Os contadores zeraram nesta reserva: zera tambem os de delivery.
			if (reserva.isZerou()) {
				zerarContadoresDelivery();
			}
			log.info("Pedido numerado no modo {} — cupons: {}", modo, reserva.getNumeros());
		} catch (RuntimeException e) {
			log.error("Falha ao numerar o pedido — itens seguem sem numero", e);
		}
	}

	/**
	 * Sincroniza os contadores com o caixa aberto mais recente; se isso os zerar,
	 * zera tambem os de delivery. Engole excecoes de runtime.
	 */
	public void sincronizarCaixa() {
		try {
			if (armazenamento().sincronizarCaixa(caixaRepository.idCaixaAbertoMaisRecente())) {
				zerarContadoresDelivery();
			}
		} catch (RuntimeException e) {
			log.error("Falha ao sincronizar contadores com o caixa — numeracao segue sem zerar", e);
		}
	}

	/**
	 * Reset manual: volta os contadores do caixa aberto mais recente a zero, junto
	 * com os de delivery.
	 */
	public void zerarAgora() {
		// Unlike the other two entry points, failures here reach the caller. Delivery counters are
		// reset only if this reset succeeded.
		armazenamento().zerar(caixaRepository.idCaixaAbertoMaisRecente());
		zerarContadoresDelivery();
	}

	/** Contadores desta estacao. */
	public Map<String, Integer> contadoresAtuais() {
		return armazenamento().valores();
	}

	/** Caixa a que os contadores pertencem agora. */
	public Long caixaReferencia() {
		return armazenamento().caixaReferencia();
	}

	public ModoContadorPedido modoConfigurado() {
		return ParametroSistema.modoContadorPedido();
	}

	/**
	 * Zera os contadores de delivery da empresa (delivery e cozinha). Best-effort:
	 * qualquer falha e apenas logada.
	 */
	private void zerarContadoresDelivery() {
		try {
			Empresa empresa = empresaRepository.pegarEmpresa();
			// With no company record, there is nothing to reset, so it returns quietly.
			if (empresa == null) {
				return;
			}
			empresa.setContadorDelivery(0);
			empresa.setContadorDeliveryCozinha(0);
			empresaRepository.salvar(empresa);
		} catch (Exception e) {
			log.error("Erro zerando contadores de delivery da empresa", e);
		}
	}
}

/*
 * Finds the print server on the phone hotspot's network and reports the outcome as a Result for
 * the Activities, with a text trace through the log callback. locate always ends in an operator
 * choice, while check first connects directly to the saved host and falls back to recover. recover
 * scans the network and lets RecoveryPolicy decide whether the destination stays, moves to a new
 * host or needs an operator. Every scan goes through the shared discovery instance, and discovery
 * reads the mutable dialer field, so scan() must set that field before each run.
 */
package app.velox.printagent.proto

import android.content.Context

import app.velox.printagent.proto.discovery.Candidate
import app.velox.printagent.proto.discovery.DiscoveryOptions
import app.velox.printagent.proto.discovery.HotspotLookup
import app.velox.printagent.proto.discovery.HttpTitleIdentityProbe
import app.velox.printagent.proto.discovery.Preflight
import app.velox.printagent.proto.discovery.PrintServerDiscovery
import app.velox.printagent.proto.discovery.RecoveryDecision
import app.velox.printagent.proto.discovery.RecoveryPolicy
import app.velox.printagent.proto.discovery.SavedDestination
import app.velox.printagent.proto.discovery.ScanResult
import app.velox.printagent.proto.discovery.TcpConnectProber

/**
 * Orquestra a localização do Print Server na rede do hotspot.
 *
 * Regras:
 *  - a checagem do destino salvo faz connect real em host:port; só se ele não responder há varredura
 *  - porta aberta ≠ impressora: a decisão de adotar outro host fica com [RecoveryPolicy]
 *  - candidatos ambíguos → pergunta ao operador (Result.Choose)
 *  - hotspot ausente → NoHotspot, com motivo explícito
 *
 * As Activities consomem [Result] e as mensagens de [log].
 */
object PrinterLocator {

    /** Resultado de uma localização/checagem/recuperação. */
    sealed class Result {
        /** Não há hotspot usável; [reason] diz por quê. */
        data class NoHotspot(val reason: String) : Result()

        /** O destino confirmado responde: seguir em frente. [connectMs] = tempo do connect (-1
         *  quando a varredura confirmou que o salvo responde de novo). */
        data class Ready(val host: String, val port: Int, val connectMs: Long) : Result()

        /** O salvo mudou de IP e OUTRO host foi adotado como a mesma impressora — o destino já
         *  foi atualizado; nada foi impresso. */
        data class Adopted(
            val fromHost: String,
            val candidate: Candidate,
            val scan: ScanResult.Done,
        ) : Result()

        /** Varredura terminada sem impressora provada: candidatos para o operador escolher. */
        data class Choose(
            val candidates: List<Candidate>,
            val scan: ScanResult.Done,
            val reason: String?,
        ) : Result()

        /** Nem o salvo nem a varredura acharam impressora; [reason] vai ao operador. */
        data class NotFound(val scan: ScanResult.Done?, val reason: String) : Result()

        /** Outra busca já roda; não abrir segunda. */
        object Busy : Result()
    }

    /** Opções de descoberta usadas pelo app (todas no padrão). */
    private val options = DiscoveryOptions()

    /** Dialer usado pela descoberta; trocado pelo do hotspot a cada varredura. Padrão =
     *  roteamento do sistema. */
    @Volatile
    private var dialer: Dialer = SystemDialer

    /**
     * The prober and identifier lambdas read the dialer field on every call, so each probe uses
     * the dialer that scan() installed most recently. A new TcpConnectProber is built per probe,
     * using the scan timeout from options.
     */
    private val discovery = PrintServerDiscovery(
        prober = { host, port ->
            TcpConnectProber(dialer = dialer, connectTimeoutMs = options.connectTimeoutMs)
                .isOpen(host, port)
        },
        identity = { host -> HttpTitleIdentityProbe(dialer = dialer).identify(host) },
        options = options,
    )

    /** Porta do Print Server usada na descoberta. */
    val port: Int get() = options.port

    /**
     * Localização completa (o que o botão "Localizar impressora" faz): varre a sub-rede do
     * hotspot, priorizando o destino salvo, e devolve os candidatos para o operador escolher.
     */
    fun locate(context: Context, saved: SavedDestination?, log: (String) -> Unit): Result {
        val hotspot = NetworkSupport.hotspot(context)
        if (hotspot !is HotspotLookup.Found) {
            // This cast relies on Unavailable being the only outcome of the hotspot lookup other
            // than Found.
            val reason = (hotspot as HotspotLookup.Unavailable).reason
            log("DESCOBERTA | hotspot não encontrado: $reason | ${NetworkSupport.brief(context)}")
            return Result.NoHotspot(reason)
        }

        val scan = scan(context, hotspot, saved, log)
        // A Refused scan maps to NotFound with a null scan, so notFoundMessage leaves out the
        // network label for it.
        return when (scan) {
            is ScanResult.Busy -> Result.Busy
            is ScanResult.Refused -> Result.NotFound(scan = null, reason = scan.reason)
            is ScanResult.Done -> {
                // Unlike recover, locate never adopts a host on its own: even a single identified
                // candidate goes to the operator through Choose.
                if (scan.candidates.isEmpty()) {
                    Result.NotFound(
                        scan,
                        "nenhum equipamento com a porta ${options.port} aberta",
                    )
                } else {
                    Result.Choose(scan.candidates, scan, null)
                }
            }
        }
    }

    /**
     * Checagem do destino salvo: confere o hotspot e se o alvo ainda pertence à sua rede, faz
     * connect real em host:port e, se o salvo não responder, tenta a recuperação por varredura.
     */
    fun check(context: Context, saved: SavedDestination, log: (String) -> Unit): Result {
        val lookup = NetworkSupport.hotspot(context)
        // The preflight classifies the saved destination against the current lookup, and each
        // branch below relies on that classification.
        return when (val p = RecoveryPolicy.preflight(saved, lookup)) {
            is Preflight.NoHotspot -> {
                log("INÍCIO | destino ${saved.host} não conferido: hotspot não encontrado (${p.reason})")
                Result.NoHotspot(p.reason)
            }
            is Preflight.OutsideHotspot ->
                // A sub-rede do alvo não é a do hotspot: recuperar por varredura.
                recover(context, saved, lookup as HotspotLookup.Found, "INÍCIO",
                    "${saved.host} não pertence mais à rede do hotspot (${p.subnet.label})", log)
            is Preflight.Ok -> {
                // O connect usa a rede do hotspot quando ele existe; senão, o roteamento do sistema.
                val found = lookup as? HotspotLookup.Found
                val dialerForCheck = found?.let { NetworkSupport.hotspotDialer(context, it) }
                    ?: SystemDialer
                // This direct check uses a fixed 1500 ms connect timeout, separate from the scan's
                // options.connectTimeoutMs. It also uses a local dialer and leaves the shared
                // dialer field untouched.
                val probe = TcpRawClient(dialerForCheck)
                    .probe(Target(saved.host, saved.port), TcpRawClient.Options(connectTimeoutMs = 1500))
                if (probe is TcpRawClient.ProbeResult.Reachable) {
                    log("INÍCIO | Print Server responde em ${saved.host}:${saved.port} (${probe.connectMs} ms) | ${NetworkSupport.brief(context)}")
                    Result.Ready(saved.host, saved.port, probe.connectMs)
                } else {
                    // Sem hotspot não há como varrer; com hotspot, recuperar.
                    if (found == null) {
                        // Without a hotspot there is no subnet to scan, so an unreachable saved
                        // host ends the check here.
                        Result.NotFound(null, "${saved.host} não respondeu")
                    } else {
                        // Passing the Found lookup selects the private overload, which avoids a
                        // second hotspot lookup.
                        recover(context, saved, found, "INÍCIO", "${saved.host} não respondeu", log)
                    }
                }
            }
        }
    }

    /**
     * Recuperação quando o host salvo não responde: varre a sub-rede do hotspot e aplica a regra
     * de [RecoveryPolicy]. Igual → [Result.Ready] (nada muda); mesma impressora em IP novo →
     * atualiza o destino → [Result.Adopted]; ambíguo → o operador escolhe ([Result.Choose]);
     * nenhum → [Result.NotFound]. Tudo auditado por [log].
     */
    fun recover(
        context: Context,
        saved: SavedDestination,
        trigger: String,
        why: String,
        log: (String) -> Unit,
    ): Result {
        // The public entry point has no lookup from its caller, so it queries the hotspot itself
        // before delegating.
        val hotspot = NetworkSupport.hotspot(context)
        if (hotspot !is HotspotLookup.Found) {
            val reason = (hotspot as HotspotLookup.Unavailable).reason
            log("RECONEXÃO[$trigger] | $why | hotspot não encontrado: $reason")
            return Result.NoHotspot(reason)
        }
        return recover(context, saved, hotspot, trigger, why, log)
    }

    private fun recover(
        context: Context,
        saved: SavedDestination,
        hotspot: HotspotLookup.Found,
        trigger: String,
        why: String,
        log: (String) -> Unit,
    ): Result {
        val scan = scan(context, hotspot, saved, log)
        // Busy is checked first. Any other result that is not Done is then treated as Refused.
        if (scan is ScanResult.Busy) return Result.Busy
        if (scan !is ScanResult.Done) {
            return Result.NotFound(scan = null, reason = (scan as ScanResult.Refused).reason)
        }
        // RecoveryPolicy.decide compares the saved destination with the scan candidates, and the
        // branches below only log and translate its decision.
        return when (val decision = RecoveryPolicy.decide(saved, scan.candidates)) {
            is RecoveryDecision.StillThere -> {
                log("RECONEXÃO[$trigger] | $why, mas o Print Server responde de novo em ${saved.host} | nada mudou")
                // The saved host and port are returned unchanged, and the destination store is not
                // written.
                Result.Ready(saved.host, saved.port, -1L)
            }
            is RecoveryDecision.Adopt -> {
                val store = DestinationStore(context)
                // The new host is persisted before returning, so later checks target it. Adopted
                // still carries the old host for the operator message.
                store.storeConfirmed(decision.candidate)
                log(
                    "RECONEXÃO[$trigger] | $why | Print Server reencontrado em ${decision.candidate.host} " +
                        "(mesma identificação, único na rede ${scan.subnet.label}) " +
                        "| destino atualizado ${saved.host} → ${decision.candidate.host}; nada foi impresso",
                )
                Result.Adopted(saved.host, decision.candidate, scan)
            }
            is RecoveryDecision.AskOperator -> {
                log("RECONEXÃO[$trigger] | $why | ${decision.reason} | aguardando escolha do operador")
                Result.Choose(decision.candidates, scan, decision.reason)
            }
            is RecoveryDecision.NotFound -> {
                log("RECONEXÃO[$trigger] | $why | ${decision.reason}")
                Result.NotFound(scan, decision.reason)
            }
        }
    }

    /** Varre a sub-rede do hotspot atual pelo dialer do hotspot e registra o resultado. O salvo
     *  (e o mesmo final de endereço na sub-rede atual) entram como hosts prioritários. */
    private fun scan(
        context: Context,
        hotspot: HotspotLookup.Found,
        saved: SavedDestination?,
        log: (String) -> Unit,
    ): ScanResult {
        // The hotspot dialer is installed before the scan because the discovery lambdas read it
        // lazily. It stays in place after the scan until the next scan replaces it.
        dialer = NetworkSupport.hotspotDialer(context, hotspot)
        val scan = discovery.scan(
            subnet = hotspot.subnet,
            // O próprio endereço da interface do hotspot não é sondado.
            exclude = setOf(hotspot.iface.address),
            preferred = listOfNotNull(
                saved?.host?.let { hotspot.subnet.withHostPartOf(it) },
                saved?.host,
            ),
        )
        // Only completed scans are logged here. Busy and Refused results are returned without a
        // DESCOBERTA line.
        if (scan is ScanResult.Done) {
            val found = if (scan.candidates.isEmpty()) "nenhum"
            else scan.candidates.joinToString("; ") { c ->
                "${c.host}:${c.port} [${if (c.identity.identified) "identificado" else "NÃO identificado"}]"
            }
            log(
                "DESCOBERTA | hotspot ${hotspot.iface.name} ${hotspot.subnet.label} | " +
                    "${scan.probed}/${scan.total} endereços em ${scan.elapsedMs} ms" +
                    (if (scan.timedOut) " (INCOMPLETA: tempo esgotado)" else "") +
                    " | porta ${options.port} | candidatos: $found",
            )
        }
        return scan
    }

    /** Mensagem ao operador quando nada foi encontrado. */
    fun notFoundMessage(scan: ScanResult.Done?): String {
        // With a null scan, both where and timeout are empty, and the message starts with "Nenhum
        // Print Server encontrado.".
        val where = scan?.let { " na rede do hotspot (${it.subnet.label})" } ?: ""
        // The timeout clause is added only when a scan exists and it reports timedOut.
        val timeout = if (scan?.timedOut == true) ", e a busca não terminou a tempo" else ""
        return "Nenhum Print Server encontrado$where$timeout.\n" +
            "Confira: Print Server ligado na tomada e aparecendo em Roteador Wi-Fi → aparelhos conectados. " +
            "Se ele aparece sem endereço IP, tire-o da tomada e ligue de novo."
    }
}

/*
 * Turns one snapshot of agent inputs into what the home screen shows: a single verdict with
 * headline, instruction, tone, action and priority, plus printer, service and connection lines.
 * `derive` tests cases in a fixed order, and the first match wins: not linked, lost credentials,
 * pending printer choice, paused, stopped, cloud failures, printer problems, test-label
 * confirmation, uncertain labels, then normal states. `links` follows much of that order to grade
 * the cloud link and the printer link, and `linksDescription` turns both grades into one sentence.
 * Staleness of a reachable printer comes from `printerStale` and is shared by `printerLine`, the
 * view's flag and the printer link.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.AgentState

object HomeStatus {

    /**
     * 120 000 ms is two minutes. A Reachable check older than this, by a strict comparison, counts
     * as stale.
     */
    const val PRINTER_CHECK_STALE_MS = 120_000L

    /** Monta a HomeView com as linhas comuns e o veredito escolhido. */
    private fun deriveView(
        printerLine: String, serviceLine: String, connectionLine: String?,
        printerStale: Boolean, priority: Priority,
        headline: String, instruction: String, tone: Tone, action: HomeAction?,
    ) = HomeView(
        headline = headline, instruction = instruction, tone = tone,
        action = action, priority = priority,
        printerLine = printerLine, serviceLine = serviceLine,
        connectionLine = connectionLine, printerStale = printerStale,
    )

    /**
     * Status da impressora RECUA do OK depois de [PRINTER_CHECK_STALE_MS] sem
     * verificar: separamos "verificado há pouco" de "sem garantia atual".
     *
     * [nowMs] null = relógio indisponível: sem ele não dá pra envelhecer, e a
     * ÚLTIMA informação conhecida continua valendo.
     */
    fun printerStale(p: PrinterStatus, nowMs: Long?): Boolean =
        nowMs != null && p is PrinterStatus.Reachable &&
            nowMs - p.atMs > PRINTER_CHECK_STALE_MS

    /**
     * "agora" abaixo de 1 min; depois disso, "há N min".
     */
    fun checkedAgo(atMs: Long, nowMs: Long?): String {
        // A null clock gives 0 minutes, and a clock behind `atMs` is clamped to 0, so both show
        // "agora". Integer division truncates: 150 000 ms elapsed gives 2, so "há 2 min", while 59
        // 999 ms gives 0, so "agora".
        val minutes = nowMs?.let { ((it - atMs).coerceAtLeast(0)) / 60_000 } ?: 0L
        return when {
            minutes < 1 -> "agora"
            else -> "há $minutes min"
        }
    }

    /** Monta o estado da Home. */
    fun derive(i: HomeInputs, time: (Long) -> String): HomeView {
        // The lines and the stale flag are computed once, before any verdict is chosen, and `v`
        // attaches them to every result, so they appear whichever case wins.
        val printerLine = printerLine(i.printer, i.connection, i.nowMs)
        val serviceLine = serviceLine(i)
        val connectionLine = i.connection?.let { "Conexão: ${it.label}" }
        val stale = printerStale(i.printer, i.nowMs)

        fun v(priority: Priority, headline: String, instruction: String, tone: Tone, action: HomeAction?) =
            deriveView(printerLine, serviceLine, connectionLine, stale, priority, headline, instruction, tone, action)

        // Each early return hides every later check. For example, a paused service with no printer
        // configured shows the pause, not the printer setup.
        if (!i.linked) {
            // Without `buildReady` a login cannot help, so no action is offered.
            return if (i.buildReady) {
                v(Priority.HUMAN_ACTION, "Vamos configurar o ValidaChef Print",
                    "Entre com a sua conta ValidaChef para começar.", Tone.INFO, HomeAction.LOGIN,
                )
            } else {
                v(Priority.HUMAN_ACTION, "Aplicativo sem configuração do ValidaChef",
                    "Fale com o suporte do ValidaChef.", Tone.ERROR, null,
                )
            }
        }
        // Lost credentials are checked before `choicePending` and the pause, so once linked,
        // re-login outranks both.
        if (i.state == AgentState.CREDENTIALS_INVALID || i.state == AgentState.NOT_ENROLLED) {
            return v(Priority.HUMAN_ACTION, "Entre novamente na sua conta",
                "Este celular foi desconectado do ValidaChef. Entre de novo para voltar a receber etiquetas.",
                Tone.ERROR, HomeAction.RELOGIN,
            )
        }
        if (i.choicePending) {
            return v(Priority.HUMAN_ACTION, "Escolha a sua impressora",
                "Encontramos mais de um equipamento e precisamos que você indique qual é o seu.",
                Tone.WARN, HomeAction.CHOOSE_PRINTER,
            )
        }
        if (!i.desiredActive) {
            return v(Priority.SERVICE, "Recebimento de etiquetas pausado",
                "As etiquetas do ValidaChef não chegam a este celular enquanto estiver pausado.",
                Tone.WARN, HomeAction.CONNECT,
            )
        }
        // This counts as stopped only when the service is not running and the state is null or
        // STOPPED. A stopped service that still reports another state falls through to the state
        // switch below.
        if (!i.serviceRunning && (i.state == null || i.state == AgentState.STOPPED)) {
            return v(Priority.SERVICE, "Recebimento interrompido", "Toque para voltar a receber etiquetas.",
                Tone.WARN, HomeAction.CONNECT,
            )
        }
        // OFFLINE, SERVER_ERROR and CONTRACT_DISABLED take precedence over any printer problem.
        // Every other state, including null, reaches the printer checks.
        return when (i.state) {
            // Falha de rede do celular ou da nuvem: o app tenta de novo sozinho,
            // então não há ação para o operador.
            AgentState.OFFLINE -> v(Priority.CLOUD, "Verifique a conexão com a Internet",
                "O aplicativo tenta de novo sozinho. Confira os dados móveis do celular.", Tone.WARN, null)
            AgentState.SERVER_ERROR -> v(Priority.CLOUD, "Impressão temporariamente indisponível",
                "O ValidaChef não respondeu. O aplicativo tenta de novo sozinho.", Tone.WARN, null)
            // A impressão por este celular ainda não foi liberada pela nuvem.
            AgentState.CONTRACT_DISABLED -> v(Priority.CLOUD,
                "Impressão temporariamente indisponível",
                "O ValidaChef ainda não liberou a impressão por este celular. O aplicativo tenta de novo sozinho.",
                Tone.WARN, HomeAction.RETRY)
            else -> when {
                // The printer cases run before confirmation, so the confirmation and uncertain
                // checks are reached only for a Reachable printer. A stale Reachable printer still
                // passes here: staleness affects only the flag and the line, not the verdict.
                i.printer is PrinterStatus.NoDestination -> v(Priority.PRINTER, "Configure a sua impressora",
                    "Vamos localizar a impressora e imprimir uma etiqueta de teste.", Tone.WARN, HomeAction.SETUP_PRINTER,
                )
                i.printer is PrinterStatus.NoHotspot -> v(Priority.PRINTER, "Ligue o Roteador Wi-Fi do celular",
                    "É por ele que o celular fala com a impressora.", Tone.WARN, HomeAction.LOCATE_PRINTER,
                )
                // Unverified is treated exactly like NotFound, here, in `links` and in
                // `printerLine`.
                i.printer is PrinterStatus.NotFound || i.printer is PrinterStatus.Unverified ->
                    v(Priority.PRINTER, "Não foi possível localizar a impressora",
                        "Tente desligar e ligar o adaptador de impressão da tomada e aguarde um minuto.",
                        Tone.ERROR, HomeAction.LOCATE_PRINTER,
                    )
                i.printer is PrinterStatus.Checking -> v(Priority.PRINTER, "Procurando sua impressora…",
                    "Aguarde alguns segundos.", Tone.INFO, null,
                )
                // Bluetooth: ação escolhida pela CAUSA do problema.
                i.printer is PrinterStatus.BluetoothOff -> v(Priority.PRINTER, "Ative o Bluetooth do celular",
                    "É por ele que o celular fala com a impressora.", Tone.WARN, HomeAction.ENABLE_BLUETOOTH,
                )
                i.printer is PrinterStatus.BluetoothPermission -> v(Priority.PRINTER,
                    "Permita o acesso a dispositivos próximos",
                    "Sem essa permissão o celular não consegue falar com a impressora Bluetooth.",
                    Tone.WARN, HomeAction.ALLOW_NEARBY,
                )
                i.printer is PrinterStatus.BluetoothUnpaired -> v(Priority.PRINTER,
                    "A impressora não está mais pareada", "Configure a impressora Bluetooth de novo.",
                    Tone.ERROR, HomeAction.SETUP_PRINTER,
                )
                i.printer is PrinterStatus.BluetoothUnavailable -> v(Priority.PRINTER,
                    "Impressora Bluetooth indisponível",
                    "Confira se a impressora está ligada e perto do celular, e se nenhum outro celular está conectado a ela.",
                    Tone.ERROR, HomeAction.LOCATE_PRINTER,
                )
                // Sem protocolo confirmado para o destino atual, o operador
                // confirma a etiqueta de teste.
                !i.protocolConfirmed || !i.destinationMatchesConfirmation ||
                    i.state == AgentState.PROTOCOL_NOT_CONFIRMED ->
                    v(Priority.CONFIRMATION, "Confirme a etiqueta de teste",
                        "Imprima uma etiqueta de teste e diga se ela saiu correta.", Tone.WARN, HomeAction.CONFIRM_PRINTER,
                    )
                // The uncertain count is checked only after the protocol is confirmed for the
                // current destination, and the count itself goes into the message.
                i.uncertainCount > 0 -> v(Priority.UNCERTAIN, "Confira a impressora",
                    "${i.uncertainCount} etiqueta(s) pode(m) não ter saído completa(s). Confira antes de imprimir de novo — o aplicativo não reimprime sozinho.", Tone.WARN, HomeAction.ACK_UNCERTAIN,
                )
                // PROCESSING and WAITING are the only normal states with their own verdict. Null
                // and any other state end in "Conectando".
                i.state == AgentState.PROCESSING -> v(Priority.NORMAL, "Imprimindo etiqueta…",
                    "Recebida do ValidaChef. Confira a impressora.", Tone.INFO, null,
                )
                i.state == AgentState.WAITING -> v(Priority.NORMAL, "Pronto para receber etiquetas",
                    "Mantenha a impressora ligada e com etiquetas.", Tone.OK, null,
                )
                else -> v(Priority.NORMAL, "Conectando ao ValidaChef…", "Aguarde alguns segundos.", Tone.INFO, null)
            }
        }
    }

    /**
     * Estado dos dois elos. O `cloud` segue o veredito da conexão com a
     * nuvem; o `printer` separa o problema físico da prova de negócio
     * (confirmar a etiqueta).
     */
    fun links(i: HomeInputs): Links {
        // The cloud grade mirrors `derive`'s order. PROTOCOL_NOT_CONFIRMED counts as OK here
        // because it is a printer matter, and it is graded on the printer link instead.
        val cloud = when {
            !i.linked -> LinkState.OFF
            i.state == AgentState.CREDENTIALS_INVALID || i.state == AgentState.NOT_ENROLLED -> LinkState.BROKEN
            !i.desiredActive -> LinkState.OFF
            !i.serviceRunning && (i.state == null || i.state == AgentState.STOPPED) -> LinkState.OFF
            i.state == AgentState.OFFLINE || i.state == AgentState.SERVER_ERROR -> LinkState.BROKEN
            // Impressão não liberada pela nuvem: pede atenção.
            i.state == AgentState.CONTRACT_DISABLED -> LinkState.ATTENTION
            // Envio acontecendo AGORA: o elo diz "enviando", não "conectado".
            i.state == AgentState.PROCESSING -> LinkState.ACTIVE
            i.state == AgentState.WAITING || i.state == AgentState.PROTOCOL_NOT_CONFIRMED -> LinkState.OK
            else -> LinkState.CONNECTING
        }
        // Not being linked and a pending printer choice override every printer status.
        val printer = when {
            !i.linked -> LinkState.OFF
            i.choicePending -> LinkState.ATTENTION
            else -> when (i.printer) {
                is PrinterStatus.NoDestination -> LinkState.OFF
                is PrinterStatus.Checking -> LinkState.CONNECTING
                is PrinterStatus.NotFound, is PrinterStatus.Unverified,
                is PrinterStatus.NoHotspot, is PrinterStatus.BluetoothOff,
                is PrinterStatus.BluetoothUnpaired, is PrinterStatus.BluetoothUnavailable -> LinkState.BROKEN
                is PrinterStatus.BluetoothPermission -> LinkState.ATTENTION
                is PrinterStatus.Reachable -> when {
                    // verificação velha = sem garantia atual → "não verificado".
                    printerStale(i.printer, i.nowMs) -> LinkState.OFF
                    // Confirmation problems and uncertain labels both give ATTENTION, matching
                    // `derive`'s CONFIRMATION and UNCERTAIN verdicts. Staleness is checked first,
                    // so a stale printer shows OFF even if it is unconfirmed.
                    !i.protocolConfirmed || !i.destinationMatchesConfirmation ||
                        i.state == AgentState.PROTOCOL_NOT_CONFIRMED -> LinkState.ATTENTION
                    i.uncertainCount > 0 -> LinkState.ATTENTION
                    // A printer that is OK becomes ACTIVE while the cloud is processing, which is
                    // why `cloud` must be computed before `printer`.
                    cloud == LinkState.ACTIVE -> LinkState.ACTIVE
                    else -> LinkState.OK
                }
            }
        }
        return Links(cloud, printer)
    }

    /**
     * The `when` has no else, so adding a LinkState value requires a word here.
     */
    private fun linksDescriptionWord(state: LinkState) = when (state) {
        LinkState.ACTIVE -> "enviando etiqueta"
        LinkState.OK -> "conectado"
        LinkState.CONNECTING -> "conectando"
        LinkState.ATTENTION -> "precisa de atenção"
        LinkState.BROKEN -> "sem conexão"
        LinkState.OFF -> "desligado"
    }

    /**
     * Resumo dos dois elos em uma frase.
     */
    fun linksDescription(l: Links): String =
        "ValidaChef e este celular: ${linksDescriptionWord(l.cloud)}. " +
            "Este celular e a impressora: ${linksDescriptionWord(l.printer)}."

    /**
     * The pause is checked first, so a paused agent reads as paused even if the service is still
     * running.
     */
    private fun serviceLine(i: HomeInputs): String = when {
        !i.desiredActive -> "Recebimento de etiquetas pausado"
        i.serviceRunning -> "Recebendo etiquetas do ValidaChef"
        else -> "Recebimento de etiquetas parado"
    }

    /**
     * The `when` has no else and must list every PrinterStatus.
     */
    private fun printerLine(p: PrinterStatus, connection: ConnectionKind?, nowMs: Long?): String = when (p) {
        is PrinterStatus.NoDestination -> "Impressora ainda não configurada"
        is PrinterStatus.Checking -> "Procurando a impressora…"
        is PrinterStatus.Reachable -> {
            // A null connection or any non-Bluetooth kind gives the plain "Impressora".
            val kind = if (connection == ConnectionKind.BLUETOOTH) "Impressora Bluetooth" else "Impressora"
            // With atMs 0 and nowMs 130 000, 130 000 > 120 000, so it shows "não verificada". At
            // exactly 120 000 it is not stale, and it shows "verificada há 2 min".
            if (printerStale(p, nowMs)) "$kind não verificada · toque para verificar"
            else "$kind verificada ${checkedAgo(p.atMs, nowMs)}"
        }
        is PrinterStatus.NotFound, is PrinterStatus.Unverified -> "Impressora não encontrada"
        is PrinterStatus.NoHotspot -> "Roteador Wi-Fi do celular desligado"
        is PrinterStatus.BluetoothOff -> "Bluetooth do celular desligado"
        is PrinterStatus.BluetoothPermission -> "Falta permitir dispositivos próximos"
        is PrinterStatus.BluetoothUnpaired -> "Impressora Bluetooth não pareada"
        is PrinterStatus.BluetoothUnavailable -> "Impressora Bluetooth indisponível"
    }
}

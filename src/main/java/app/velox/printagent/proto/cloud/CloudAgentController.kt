/*
 * Drives one cloud print target through its whole agent lifecycle. A merchant login opens a
 * short-lived session held in memory. Enrollment then stores an identity and account email under
 * target.key, the user confirms a printer binding, and only after that does polling fetch jobs and
 * pass them to a JobProcessor to send and acknowledge. Identity, binding and email are read fresh
 * from SecretStore and CloudSettings on every call rather than cached here. Calls must run in the
 * order enroll (optionally continueEnrollment), confirmProtocol, pollOnce, and each later step
 * returns a failure or status when an earlier one is missing.
 */
package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.DeviceNames
import app.velox.printagent.proto.PrintProtocol
import app.velox.printagent.proto.Target
import org.json.JSONObject

/**
 * Controlador do modo cloud para UM alvo: orquestra registro → confirmação de
 * destino → poll → envio RAW → ACK. Só faz poll depois da confirmação humana
 * do destino.
 */
class CloudAgentController(
    private val target: CloudTarget,
    http: HttpTransport,
    private val secrets: SecretStore,
    private val settings: CloudSettings,
    private val journal: JobJournal,
    private val sender: RawSender,
    private val agentVersion: String,
    private val ackPolicy: AckRetryPolicy = AckRetryPolicy(),
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val log: (String) -> Unit = { },
    private val deviceModel: String? = null,
    /**
     * Identificador estável do telefone, enviado no pedido de vínculo. Uma falha
     * deste provedor nunca derruba o enrollment: o valor vira null.
     */
    private val deviceKey: () -> String = { "" },
    private val diagnostics: DiagnosticsSource = DiagnosticsSource.NONE,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    /**
     * Fonte do NOME visível do aparelho, enviado no pedido de vínculo. Uma falha
     * deste provedor nunca derruba o enrollment: o valor vira null.
     */
    private val deviceName: () -> String = { "" },
    /** Espera máxima pelo ACK de PRINTING depois do RAW. */
    private val printingAckWaitMs: Long = 2000L,
    private val deviceNames: DeviceNameStore = InMemoryDeviceNameStore(),
) {
    /**
     * Token recém-validado que AINDA não virou agente registrado (o servidor
     * pediu nome/escolha, ou acusou nome duplicado) — guardado só na memória para
     * o segundo passo (`continueEnrollment`) reusar o MESMO token.
     *
     * Vale por [PENDING_ACCESS_TTL_MS]; depois disso o próximo passo pede um
     * login novo.
     */
    private class PendingAccess(val token: String, val email: String, val atMs: Long)

    // All server traffic for this target goes through this one client, built once from the target
    // and the transport.
    private val client = AgentCloudClient(target, http)

    // Volatile so that a session set by enroll on one thread is seen by continueEnrollment or
    // hasPendingEnrollment on another.
    @Volatile
    private var pendingAccess: PendingAccess? = null

    /** Se a recuperação após reinício já rodou neste processo. */
    private var recovered = false

    /** Identidade do agente NESTE alvo (nunca reusada entre alvos). */
    fun identity(): AgentIdentity? {
        // A missing record means the agent is not enrolled here, and every operation below that
        // needs an identity turns this null into a failure or a null result.
        val stored = secrets.load(target.key) ?: return null
        // Só libera a identidade se pertencer EXATAMENTE a este servidor+alvo.
        if (stored.targetKey != target.key || stored.serverUrl != target.serverUrl) return null
        // The returned identity is the one from the store, so its agentId and tenantId are what
        // every authenticated request below uses.
        return stored
    }

    /** Binding confirmado no servidor (persistido localmente por alvo). */
    fun confirmedBinding(): PrinterBinding? = settings.confirmedBinding(target.key)

    /** Último e-mail usado para entrar neste alvo, para pré-preencher a tela. */
    fun accountEmail(): String? = settings.accountEmail(target.key)

    /**
     * Primeiro acesso: valida o LOGIN do lojista e depois registra o agente com a
     * sessão DELE. Sucesso persiste identidade e e-mail por alvo.
     *
     * Se o servidor pedir o nome do local ou acusar um duplicado, retorna o
     * [ActionOutcome] com dados estruturados em [ActionOutcome.Failed.namesRequired]
     * / [ActionOutcome.Failed.conflict]: a tela monta a escolha/aviso e chama
     * [continueEnrollment] REUSANDO o mesmo token (sem novo login).
     */
    fun enroll(
        email: String,
        password: String,
        supabaseAnonKey: String,
        printingPointName: String,
    ): ActionOutcome = when (val login = client.signInForEnrollment(email, password, supabaseAnonKey)) {
        is CloudResult.Ok -> {
            // The session is stored before enrollWith runs so that a NameRequired or Conflict
            // reply can be resumed later; enrollWith clears it again on any other outcome.
            pendingAccess = PendingAccess(login.value, email.trim(), nowMs())
            // The email is trimmed once here, so the session and the email persisted on success
            // carry the same value.
            enrollWith(login.value, email.trim(), printingPointName.trim(), null)
        }
        is CloudResult.Rejected -> ActionOutcome.Failed(loginRejected(login))
        is CloudResult.Unreachable -> ActionOutcome.Failed("Sem conexão com o login: ${login.message}")
    }

    /**
     * Segundo passo do registro (nome do local e/ou `resolution`) REUSANDO o token
     * do login recém-feito. Sem token guardado (ou com o TTL vencido) pede um
     * login novo.
     */
    fun continueEnrollment(
        printingPointName: String,
        resolution: PointResolution?,
    ): ActionOutcome {
        // The blank check runs before the session is touched, so an empty entry leaves a
        // still-valid session available for a retry.
        if (printingPointName.isBlank()) return ActionOutcome.Failed("Informe o nome do local.")
        // Token vencido pelo TTL não é reusado: cai em "Entre de novo".
        pendingAccess?.takeIf { nowMs() - it.atMs < PENDING_ACCESS_TTL_MS }
            ?.let { return enrollWith(it.token, it.email, printingPointName.trim(), resolution) }
        // This line is reached with no session or an expired one. For example, a login at t=0
        // followed by continuing at t=300000 ms gives 300000 < 300000, which is false, so the
        // session is dropped.
        pendingAccess = null
        // needsLogin tells the caller to send the user back to the login step instead of showing
        // a plain error.
        return ActionOutcome.Failed("Entre de novo para continuar.", needsLogin = true)
    }

    /** Há um login já validado AINDA pendente (dentro do TTL)? */
    fun hasPendingEnrollment(): Boolean =
        pendingAccess?.takeIf { nowMs() - it.atMs < PENDING_ACCESS_TTL_MS } != null

    /**
     * O lojista abandonou a escolha/aviso: descarta o token recém-validado para o
     * próximo "registrar" recomeçar pelo login.
     */
    fun cancelPendingEnrollment() {
        // After this, continueEnrollment finds nothing and asks for a new login.
        pendingAccess = null
    }

    // Wraps the enrollment request and decides only whether the login session outlives it.
    private fun enrollWith(
        access: String,
        email: String,
        printingPointName: String,
        resolution: PointResolution?,
    ): ActionOutcome {
        // All request building and reply mapping happens in enrollWithKept; this wrapper only
        // inspects the outcome.
        val outcome = enrollWithKept(access, email, printingPointName, resolution)
        // Guarda a sessão só enquanto o enrollment está PENDENTE (aviso/escolha).
        // Qualquer outro desfecho descarta a sessão.
        if (outcome is ActionOutcome.Failed && (outcome.conflict != null || outcome.namesRequired != null)) {
            // Only the two pending replies keep the session. For example, a Conflict returns here
            // with the token intact, so continueEnrollment can resend it with a resolution.
            return outcome
        }
        // Success, rejection and lost connection all end the session, so any later retry starts
        // from login.
        pendingAccess = null
        return outcome
    }

    // Builds the enrollV2 request and maps each reply kind to an ActionOutcome. It never touches
    // pendingAccess except on Enrolled.
    private fun enrollWithKept(
        access: String,
        email: String,
        printingPointName: String,
        resolution: PointResolution?,
    ): ActionOutcome {
        // Os provedores nunca podem derrubar o enrollment: uma falha vira null.
        val extras = EnrollExtras(
            deviceModel = deviceModel,
            deviceKey = runCatching { deviceKey() }.getOrNull(),
            resolution = resolution,
            deviceName = runCatching { deviceName() }.getOrNull(),
        )

        // installationId is looked up with this target's key, so each target sends its own
        // installation identifier.
        return when (val result = client.enrollV2(
            accessToken = access,
            installationId = settings.installationId(target.key),
            printingPointName = printingPointName,
            agentVersion = agentVersion,
            extras = extras,
        )) {
            is CloudResult.Ok -> when (val reply = result.value) {
                is EnrollReply.NameRequired -> {
                    // The log records only how many names came back, not the names themselves.
                    log("ENROLLMENT: primeiro acesso sem nome em ${target.label} (${reply.names.size} nome(s) do restaurante para escolher)")
                    // namesRequired carries the server's names so the screen can offer them as
                    // choices. The message is only a short prompt.
                    ActionOutcome.Failed("Escolha o local deste aparelho.", namesRequired = reply.names)
                }
                is EnrollReply.Conflict -> {
                    // The log states whether the server refused the request outright, based on
                    // info.refused.
                    log("ENROLLMENT: nome \"${reply.info.requestedName}\" em uso em ${target.label} (${reply.info.cards.size} local(is)${if (reply.info.refused) ", pedido recusado" else ""})")
                    // conflict carries the whole info object, including the cards for existing
                    // locations, for the screen's warning.
                    ActionOutcome.Failed("Já existe um local \"${reply.info.requestedName}\".", conflict = reply.info)
                }
                is EnrollReply.Enrolled -> {
                    // The session is cleared here as well as in enrollWith, so success never
                    // leaves a reusable token.
                    pendingAccess = null
                    // identity() later returns this record only if its stored targetKey and
                    // serverUrl match this target.
                    secrets.save(reply.identity)
                    settings.saveConfirmedBinding(target.key, null) // re-registro exige reconfirmar
                    // The email is saved only on success, so accountEmail pre-fills the last email
                    // that completed enrollment, not merely one that was typed.
                    settings.saveAccountEmail(target.key, email)
                    // For the resolution suffix, action "share" is logged as sharing the name with
                    // other devices. Any other action string is logged as that action applied to
                    // the previous location.
                    log(
                        "ENROLLMENT ok em ${target.label}: agente ${reply.identity.agentId} (tenant ${reply.identity.tenantId}, ${reply.identity.artifactContract})" +
                            (resolution?.let { " — ${if (it.action == "share") "com o mesmo nome de outro(s) aparelho(s)" else "${it.action} do local anterior"}" }.orEmpty()),
                    )
                    // The point name comes from the server's identity and may differ from the name
                    // that was typed.
                    ActionOutcome.Ok(
                        "Agente registrado (${reply.identity.artifactContract}). " +
                            "Agora faça o teste de impressão e confirme o protocolo.",
                        pointName = reply.identity.printingPointName,
                        nameConflict = reply.nameConflict,
                        sharedName = reply.sharedName,
                    )
                }
            }
            is CloudResult.Rejected -> ActionOutcome.Failed(
                when (result.kind) {
                    // Known rejection kinds get specific messages. Any other kind falls through to
                    // the generic text with the HTTP status.
                    RejectKind.CONTRACT_DISABLED ->
                        "O Print Agent Android está desligado neste servidor (flag)."
                    RejectKind.CONFLICT ->
                        "Esta instalação já está registrada com outro contrato: ${result.error}"
                    RejectKind.CAPACITY ->
                        "Limite de agentes do plano atingido."
                    RejectKind.MALFORMED_RESPONSE ->
                        "Resposta inesperada do servidor: ${result.error}"
                    else ->
                        "Enrollment recusado (HTTP ${result.status}): ${result.error}"
                },
            )
            is CloudResult.Unreachable -> ActionOutcome.Failed("Sem conexão com o servidor: ${result.message}")
        }
    }

    /**
     * Traduz a recusa do login do lojista na MENSAGEM que a pessoa deve ver,
     * distinguindo credenciais inválidas, e-mail não confirmado, chave pública
     * recusada, excesso de tentativas e indisponibilidade.
     */
    private fun loginRejected(r: CloudResult.Rejected): String = when {
        // Status 0 is checked first, so a prepared explanation is shown as-is even if the other
        // conditions would also match.
        r.status == 0 -> r.error // explicação pronta vinda do próprio login
        // BAD_CREDENTIALS is checked before the status codes, so a 401 classified as bad
        // credentials reads as a credentials problem, not a rejected key.
        r.kind == RejectKind.BAD_CREDENTIALS -> "Login recusado: credenciais inválidas (${r.error})"
        // This is matched on the error text regardless of status.
        r.error.equals("email_not_confirmed", ignoreCase = true) -> "Login recusado: e-mail não confirmado (${r.error})"
        // A 401 that reaches this line was not classified as bad credentials, so it is reported as
        // a rejection of the app's public key.
        r.status == 401 -> "Login recusou a chave pública do aplicativo (HTTP 401: ${r.error})"
        r.status == 429 -> "Login bloqueado por excesso de tentativas (HTTP 429: ${r.error})"
        // Any status of 500 or above counts as unavailability, for example 503.
        r.status >= 500 -> "Login indisponível (HTTP ${r.status}: ${r.error})"
        else -> "Login recusado por outro motivo (HTTP ${r.status}: ${r.error})"
    }

    /**
     * A CONFIRMAÇÃO HUMANA: grava o destino no servidor e, só com o OK, passa a
     * ser o destino efetivo do polling. [newName], se vier, vai JUNTO no mesmo
     * pedido.
     */
    fun confirmProtocol(current: PrinterBinding, newName: String? = null): ActionOutcome {
        // Without an identity nothing is sent.
        val id = identity() ?: return ActionOutcome.Failed("Registre o agente primeiro.")
        // The endpoint goes through cloudName() before sending, and newName travels in the same
        // request so the rename and the confirmation succeed or fail together.
        return when (val result = client.confirmDestinationShared(id, current.endpoint.cloudName(), current.protocol, newName)) {
            is CloudResult.Ok -> when (val reply = result.value) {
                is DestinationReply.PrinterDiffers -> {
                    // Settings are not touched on this branch, so any earlier confirmed binding
                    // stays as it was.
                    log("PROTOCOLO não confirmado: o nome \"${reply.info.name}\" já é de outro(s) aparelho(s) com outra impressora (nada gravado)")
                    ActionOutcome.Failed(
                        "\"${reply.info.name}\" já usa outra impressora.",
                        printerDiffers = reply.info,
                    )
                }
                is DestinationReply.Confirmed -> {
                    // The binding is saved only after the server reports Confirmed. pollOnce later
                    // compares this stored value with the current binding.
                    settings.saveConfirmedBinding(target.key, current)
                    // The suffixes appear only when the server lists other devices sharing the
                    // printer, or devices with the same name on the same printer.
                    log(
                        "PROTOCOLO confirmado: ${current.protocol} em ${current.endpoint} (servidor: ${reply.value.confirmedAt})" +
                            (if (reply.value.sharedWith.isNotEmpty()) " — impressora também em ${reply.value.sharedWith.size} outro(s) aparelho(s)" else "") +
                            (reply.value.sameName?.samePrinter?.takeIf { it.isNotEmpty() }
                                ?.let { " — ${it.size} outro(s) aparelho(s) do mesmo local na mesma impressora" }.orEmpty()),
                    )
                    // The point name returned is the server's, not the caller's.
                    ActionOutcome.Ok(
                        "Protocolo ${current.protocol} confirmado para ${current.endpoint}.",
                        pointName = reply.value.pointName,
                        sharedWith = reply.value.sharedWith,
                        sameName = reply.value.sameName,
                    )
                }
            }
            is CloudResult.Rejected -> ActionOutcome.Failed(
                if (result.kind == RejectKind.CONTRACT_DISABLED) {
                    "O Print Agent Android está desligado neste servidor (flag)."
                } else {
                    "Confirmação recusada (HTTP ${result.status}): ${result.error}"
                },
            )
            is CloudResult.Unreachable -> ActionOutcome.Failed("Sem conexão com o servidor: ${result.message}")
        }
    }

    /**
     * Renomeia o LOCAL e/ou o aparelho. Só o que veio não-nulo/não-vazio é
     * enviado; o nome do aparelho é sanitizado ANTES. Sucesso persiste o nome do
     * aparelho localmente.
     */
    fun renameLocalAndDevice(newPointName: String?, newDeviceName: String?): ActionOutcome {
        // Without an identity the request is refused before anything is sanitized or sent.
        val id = identity() ?: return ActionOutcome.Failed("Vincule o aparelho primeiro.")
        // A null result from sanitize is treated as "no device rename", the same as not passing a
        // device name.
        val sanitizedDevice = DeviceNames.sanitize(newDeviceName)
        // A point name of only whitespace, such as "  ", becomes null and is not sent.
        val point = newPointName?.trim()?.takeIf { it.isNotEmpty() }
        // At least one of the two names must remain after cleaning, or no request is made.
        if (point == null && sanitizedDevice == null) {
            return ActionOutcome.Failed("Informe o nome do local ou do aparelho.")
        }
        // Only the non-null values are sent, so the server renames only what was given.
        return when (val result = client.renameDestination(id, point, sanitizedDevice)) {
            is CloudResult.Ok -> when (val reply = result.value) {
                is RenameReply.PrinterDiffers -> {
                    // Nothing is saved locally on this branch, not even the device name.
                    log("NOME: \"${reply.info.name}\" recusado — já é de outro(s) aparelho(s) com outra impressora (nada gravado)")
                    ActionOutcome.Failed(
                        "\"${reply.info.name}\" já usa outra impressora.",
                        printerDiffers = reply.info,
                    )
                }
                is RenameReply.Renamed -> {
                    // Persiste localmente SÓ o que de fato foi renomeado no servidor.
                    sanitizedDevice?.let { deviceNames.saveCustom(it) }
                    // The log lists only the names that were sent. For example, sending both gives
                    // 'local "X" e aparelho "Y"'.
                    log(
                        "NOME: " + listOfNotNull(
                            point?.let { "local \"$it\"" },
                            sanitizedDevice?.let { "aparelho \"$it\"" },
                        ).joinToString(" e ") + " salvo(s) no ${target.label}",
                    )
                    // The point name in the result is the server's reply value.
                    ActionOutcome.Ok(
                        "Nomes salvos.",
                        pointName = reply.pointName,
                        sameName = reply.sameName,
                    )
                }
            }
            is CloudResult.Rejected -> ActionOutcome.Failed(
                "Não foi possível salvar o nome (HTTP ${result.status}): ${result.error}",
            )
            is CloudResult.Unreachable -> ActionOutcome.Failed("Sem conexão com o servidor: ${result.message}")
        }
    }

    /** Nome do aparelho definido pelo usuário, ou null. */
    fun customDeviceName(): String? = deviceNames.custom()

    /** Esquece a identidade, a confirmação e o e-mail deste alvo no aparelho. */
    fun forget() {
        // Removing the identity makes identity() return null, which blocks confirmation, renaming,
        // heartbeat, events and polling for this target.
        secrets.clear(target.key)
        // Dropping the binding means a later re-enrollment must be confirmed again.
        settings.saveConfirmedBinding(target.key, null)
        // The journal, the stored custom device name and any pending login session are left as
        // they are.
        settings.saveAccountEmail(target.key, null)
        log("IDENTIDADE removida do aparelho para ${target.label}")
    }

    /** Heartbeat do agente; null sem identidade. */
    fun heartbeat(info: HeartbeatInfo): CloudResult<Unit>? {
        // A null return means "not enrolled", which is kept separate from a failed call.
        val id = identity() ?: return null
        return client.heartbeat(id, info)
    }

    /** Evento de diagnóstico; null sem identidade. */
    fun sendEvent(type: AgentEvent, payload: JSONObject? = null): CloudResult<Unit>? {
        // As with heartbeat, a null return means "not enrolled", not a failed send.
        val id = identity() ?: return null
        return client.event(id, type, payload)
    }

    /** Token de realtime; null sem identidade. */
    fun realtimeToken(): CloudResult<RealtimeTokenInfo>? {
        // The token request is authenticated with this target's stored identity.
        val id = identity() ?: return null
        return client.realtimeToken(id)
    }

    /** Histórico recente do journal, do mais novo para o mais antigo, até [limit] entradas. */
    fun history(limit: Int = 50): List<JournalEntry> =
        journal.all()
            .sortedByDescending { it.updatedAtMs }
            .take(limit)

    /** Momento (epoch ms) da última impressão concluída neste alvo, ou null. */
    fun lastCompletedAtMs(): Long? =
        journal.all()
            .filter { it.ackStatus == AckStatus.COMPLETED }
            .maxOfOrNull { it.updatedAtMs }

    /** Ids de jobs do journal que ainda não chegaram a um estado terminal. */
    fun unresolvedJobIds(): Set<String> =
        journal.all().filter { !it.state.terminal }.map { it.jobId }.toSet()

    /**
     * Derruba a confirmação humana anterior para forçar uma nova. Não faz nada se
     * não houver confirmação.
     */
    fun invalidateConfirmation(reason: String) {
        // Returning early avoids saving anything and keeps a log line from appearing when there
        // was nothing to drop.
        if (settings.confirmedBinding(target.key) == null) return

        // From here on, pollOnce returns NOT_CONFIRMED until confirmProtocol succeeds again.
        settings.saveConfirmedBinding(target.key, null)
        log("PROTOCOLO: confirmação anterior invalidada ($reason)")
    }

    /** Ids de jobs cujo ACK ficou com resultado INCERTO (mensagem "UNCERTAIN..."). */
    fun uncertainJobIds(): Set<String> =
        journal.all()
            .filter { it.ackMessage?.startsWith("UNCERTAIN") == true }
            .map { it.jobId }
            .toSet()

    /**
     * Uma rodada de poll para o alvo (deve ser chamada em thread de fundo).
     * [wakeAtNs] = instante do wake que disparou a rodada, se houver.
     */
    fun pollOnce(
        current: PrinterBinding,
        limit: Int = 5,
        wakeAtNs: Long? = null,
        beforeBatch: (Int) -> Unit = {},
    ): PollOutcome {
        // The three checks that follow run before any network call, so an unready target costs no
        // traffic.
        val id = identity()
            ?: return PollOutcome(PollStatus.NOT_ENROLLED, "Agente não registrado neste alvo.")

        // Identity and confirmation are checked separately, so the caller can tell "enroll first"
        // apart from "confirm first".
        val confirmed = settings.confirmedBinding(target.key)
            ?: return PollOutcome(
                PollStatus.NOT_CONFIRMED,
                "Protocolo ainda não confirmado: faça o teste de impressão e confirme.",
            )

        // Any difference between the stored binding and the caller's current one, such as a new
        // port, stops the round and asks for a new confirmation.
        if (confirmed != current) {
            // The message shows the confirmed and the current protocol and target side by side.
            return PollOutcome(
                PollStatus.DESTINATION_CHANGED,
                "Destino mudou desde a confirmação (${confirmed.protocol} ${confirmed.target} → " +
                    "${current.protocol} ${current.target}). Confirme de novo.",
            )
        }

        // The processor is rebuilt every round from the fresh identity and binding. Anything that
        // must last across rounds lives in the journal.
        val processor = JobProcessor(
            client, id, confirmed, journal, sender, ackPolicy,
            sleeper = sleeper,
            log = log,
            diagnostics = diagnostics,
            printingAckWaitMs = printingAckWaitMs,
        )

        // Primeira rodada do processo: recupera o journal após reinício; nas
        // seguintes, só reenvia os ACKs pendentes.
        if (!recovered) {
            // Runs only once per controller instance. A new instance, such as after a restart,
            // runs recovery again.
            processor.recoverAfterRestart()
            // The flag is set after recovery returns, so an exception thrown during recovery
            // leaves it false for the next round.
            recovered = true
        } else {
            // Later rounds only resend pending ACKs before fetching new jobs.
            processor.flushPendingAcks()
        }

        // fetchAtNs is taken just before the request and the third timestamp just after the
        // response, so the timeline brackets the fetch.
        val fetchAtNs = System.nanoTime()
        // limit caps how many jobs this round can receive, 5 by default.
        val jobs = client.fetchJobs(id, limit)
        // wakeAtNs may be null when the round was not triggered by a wake.
        val phone = PhoneTimeline(wakeAtNs, fetchAtNs, System.nanoTime())
        // Each kind of fetch result maps to exactly one PollStatus. Only Ok runs the processor.
        return when (jobs) {
            is CloudResult.Ok -> {
                // Avisa antes do lote, só quando há jobs.
                if (jobs.value.isNotEmpty()) beforeBatch(jobs.value.size)
                // The processor's report is returned to the caller inside PollOutcome.
                val report = processor.process(jobs.value, phone)
                // The count in the message is the number received, including zero on an empty
                // fetch.
                PollOutcome(PollStatus.PROCESSED, "Recebidos ${jobs.value.size} job(s).", report)
            }
            is CloudResult.Rejected -> when (jobs.kind) {
                // A disabled contract is reported separately so the caller can tell it apart from
                // a credential problem.
                RejectKind.CONTRACT_DISABLED -> PollOutcome(
                    PollStatus.CONTRACT_DISABLED,
                    "O Print Agent Android está desligado neste servidor (flag).",
                )
                // These three kinds all mean the agent's credential was refused, so they share the
                // CREDENTIALS_REJECTED status.
                RejectKind.UNAUTHORIZED,
                RejectKind.NOT_CLOUD_AGENT,
                RejectKind.FORBIDDEN -> PollOutcome(
                    PollStatus.CREDENTIALS_REJECTED,
                    "Credencial do agente recusada (HTTP ${jobs.status}): ${jobs.error}",
                )
                else -> PollOutcome(
                    PollStatus.SERVER_ERROR,
                    "Erro do servidor (HTTP ${jobs.status}): ${jobs.error}",
                )
            }
            is CloudResult.Unreachable -> PollOutcome(
                PollStatus.UNREACHABLE,
                "Sem conexão: ${jobs.message}",
            )
        }
    }

    // PENDING_ACCESS_TTL_MS works out to 5 × 60 × 1000 = 300000 ms, the window checked by
    // continueEnrollment and hasPendingEnrollment.
    companion object {
        /** Validade de uma sessão recém-validada que ainda não virou registro. */
        const val PENDING_ACCESS_TTL_MS = 5 * 60 * 1000L

        /** Monta um [PrinterBinding] a partir de host, porta e protocolo. */
        fun binding(host: String, port: Int, protocol: PrintProtocol): PrinterBinding =
            PrinterBinding(target = Target(host, port), protocol = protocol)
    }
}

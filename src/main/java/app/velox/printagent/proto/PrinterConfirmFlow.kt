/*
 * Runs a test print and then a cloud confirmation of the saved printer. start reads the stored
 * binding and may ask first; send pushes the protocol's test payload over Bluetooth or TCP on a
 * background thread. onSent then logs the outcome on the main thread and, after a delivery, asks
 * the operator to judge the label. A "no" switches between TSPL and ZPL and resends; a "yes" runs
 * confirmInCloud, which may loop with a new location name. On success afterConfirm chains up to
 * three warning dialogs before confirmed, and background work reaches Callbacks only through
 * ui.post.
 */
package app.velox.printagent.proto

import android.app.Activity
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AlertDialog

import app.velox.printagent.proto.cloud.ActionOutcome
import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.PrinterBinding
import app.velox.printagent.proto.discovery.Preflight
import app.velox.printagent.proto.discovery.RecoveryPolicy

import java.util.concurrent.Executors

/**
 * Fluxo de confirmação da impressora: imprime uma etiqueta de TESTE e, se o
 * operador disser que saiu certa, confirma a impressora na nuvem. Avisa a
 * tela pelos retornos de [Callbacks].
 */
internal object PrinterConfirmFlow {
    /** O que a tela mostra: mensagens, estado ocupado e o fim do fluxo. */
    interface Callbacks {
        /**
         * Progress messages are also sent with ok = true; false marks a failure or a stop that
         * needs the operator's attention.
         */
        fun result(message: String, ok: Boolean)
        /**
         * Set to true when a send or cloud call begins and back to false when its result is
         * handled on the main thread.
         */
        fun busy(on: Boolean)
        /** A impressora foi confirmada e os avisos seguintes terminaram. */
        fun confirmed() {}
        /** O operador pediu para trocar a impressora. */
        fun changePrinter() {}
        /** Fim do fluxo: a tela volta a liberar as ações. */
        fun done() {}
    }

    /**
     * One daemon thread for all test prints, so a second send queues behind the first instead of
     * running alongside it, and the thread never keeps the process alive.
     */
    private val local = Executors.newSingleThreadExecutor { r ->
        Thread(r, "confirm-printer").apply { isDaemon = true }
    }
    /**
     * Results from background threads are posted here because dialogs and Callbacks must run on
     * the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Imprime a etiqueta de teste e segue para a confirmação na nuvem. Com
     * askFirst = true, pergunta antes ao operador se pode imprimir; com
     * askFirst = false, imprime direto.
     */
    fun start(activity: Activity, cb: Callbacks, askFirst: Boolean = true) {
        val store = DestinationStore(activity)
        // Sem impressora salva não há o que confirmar.
        val binding = store.binding() ?: run {
            // Returns before anything is marked busy, so there is no state to reset.
            cb.result("Configure a impressora primeiro.", false)
            return
        }
        if (!askFirst) {
            // Sem pergunta: imprime direto.
            send(activity, binding, cb)
            return
        }
        // "Cancelar" has no listener, so it just closes the dialog without calling back; nothing
        // was marked busy yet.
        AlertDialog.Builder(activity)
            .setTitle("Etiqueta de teste")
            .setMessage("Vamos imprimir UMA etiqueta de teste. Confira na impressora se ela sai inteira e legível.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Imprimir") { _, _ -> send(activity, binding, cb) }
            .show()
    }

    /** Envia a etiqueta de teste no protocolo que está sendo confirmado (o escolhido). */
    private fun send(activity: Activity, binding: PrinterBinding, cb: Callbacks) {
        val log = AttemptLog(activity)
        val store = DestinationStore(activity)
        // Every branch below clears this again, either in onSent or in the blocked and refused
        // posts.
        cb.busy(true)
        cb.result("Imprimindo a etiqueta de teste…", true)
        when (val ep = binding.endpoint) {
            // Bluetooth: envia direto pelo cliente RFCOMM.
            is PrinterEndpoint.Bluetooth -> local.execute {
                // The Bluetooth send blocks, so it runs on the local thread and only its result
                // crosses back to the UI.
                val r = BluetoothPrinting.client(activity)
                    .send(ep, TestLabels.payload(binding.protocol))
                // The route text passed to onSent is fixed to "via Bluetooth" for this branch.
                ui.post { onSent(activity, binding, cb, r,
                    "ENVIO[CONFIRMAÇÃO] ${binding.protocol} → $ep", "via Bluetooth") }
            }
            else -> {
                // Read on the calling thread before the task is queued; the task then uses this
                // captured value.
                val saved = store.saved()
                local.execute {
                    // Destino salvo com reconexão automática: só imprime se o
                    // preflight confirmar que a impressora está na rede do hotspot.
                    if (saved != null && saved.autoReconnect &&
                        RecoveryPolicy.preflight(saved, NetworkSupport.hotspot(activity))
                            !is Preflight.Ok) {
                        // Only a saved destination with autoReconnect is checked; any preflight
                        // result other than Ok lands here and nothing is written to the printer.
                        ui.post {
                            log.append("ENVIO[CONFIRMAÇÃO] BLOQUEADO | ${saved.host} fora da " +
                                "rede do hotspot ou hotspot desligado; nada foi enviado")
                            cb.busy(false)
                            cb.result("A impressora não está na rede do celular agora. " +
                                "Verifique o hotspot e procure a impressora de novo.", false)
                            cb.done()
                        }
                        // Leaves the task before any dialer is chosen, so no connection is opened.
                        return@execute
                    }
                    // Rota: o discador do sistema, ou a rede Wi-Fi quando forçada.
                    val tcp = (ep as PrinterEndpoint.Tcp).target
                    // The system dialer is used unless forceWifi is set; in that case wifiRoute
                    // must return Bound, or the send is refused.
                    val dialer = if (!store.forceWifi) SystemDialer else
                        when (val route = NetworkSupport.wifiRoute(activity, tcp.host)) {
                            is NetworkSupport.WifiRoute.Bound -> route.dialer
                            is NetworkSupport.WifiRoute.Refused -> { ui.post {
                                // A refused route ends the flow like a blocked preflight: log the
                                // reason, clear busy, report the failure, then done.
                                log.append("ENVIO[CONFIRMAÇÃO] ROTA recusada | ${route.message}")
                                cb.busy(false)
                                cb.result("Não foi possível alcançar a impressora pela rede " +
                                    "escolhida.", false)
                                cb.done()
                            }; return@execute }
                        }
                    // Builds the same test payload for the protocol as the Bluetooth branch, but
                    // sends it through the chosen dialer.
                    val r = TcpRawClient(dialer).send(tcp, TestLabels.payload(binding.protocol))
                    // NetworkSupport.brief runs inside the posted block, so it describes the
                    // network at the moment the result is handled.
                    ui.post { onSent(activity, binding, cb, r,
                        "ENVIO[CONFIRMAÇÃO] ${binding.protocol} → $tcp",
                        NetworkSupport.brief(activity)) }
                }
            }
        }
    }

    /** Resultado do envio: registra com a rota (TCP) ou método (Bluetooth) usada. */
    private fun onSent(activity: Activity, binding: PrinterBinding, cb: Callbacks,
        r: TcpRawClient.SendResult, head: String, route: String) {
        val log = AttemptLog(activity)
        val bluetooth = binding.endpoint is PrinterEndpoint.Bluetooth
        // Busy is cleared before any branch, because a delivered label leads to a dialog that
        // waits for the operator.
        cb.busy(false)
        when (r) {
            is TcpRawClient.SendResult.Delivered -> {
                // Logs, for example, "ENTREGUE 512 B em 40 ms" next to the route text.
                log.append("$head | ENTREGUE ${r.bytes} B em ${r.totalMs} ms | $route")
                // Bluetooth entregue: marca a impressora como alcançável.
                if (bluetooth) PrinterMonitor.set(PrinterStatus.Reachable(
                    binding.endpoint.toString(), System.currentTimeMillis(),
                    (binding.endpoint as PrinterEndpoint.Bluetooth).name))
                // An AlertDialog needs a live activity; when it is finishing, the flow stops here
                // with busy already cleared.
                if (!activity.isFinishing) askLabelOk(activity, binding, cb)
            }
            is TcpRawClient.SendResult.NotSent -> {
                // NotSent means the data never left, so the messages below tell the operator it is
                // fine to retry.
                log.append("$head | NÃO ENVIADO ${r.kind} | ${r.message}")
                // Bluetooth failures get a text chosen by kind; TCP failures share one fixed text.
                cb.result(if (bluetooth) BluetoothMessages.notSent(r.kind)
                    else "A etiqueta não foi enviada: a impressora não respondeu. " +
                        "Nada saiu; pode tentar de novo.", false)
                cb.done()
            }
            is TcpRawClient.SendResult.Uncertain -> {
                // With bytesHandedOver = 256 and totalBytes = 512 this logs "≥256/512 B": at least
                // half the label may have printed.
                log.append("$head | INCERTO ≥${r.bytesHandedOver}/${r.totalBytes} B | ${r.message}")
                cb.result("O envio foi interrompido e pode ter saído parte da etiqueta. " +
                    "Confira a impressora antes de tentar de novo.", false)
                cb.done()
            }
        }
    }

    /** Pergunta ao operador se a etiqueta de teste saiu correta. */
    private fun askLabelOk(activity: Activity, binding: PrinterBinding, cb: Callbacks) {
        // Not cancelable, so the only way out is one of the two buttons and the flow always moves
        // on.
        AlertDialog.Builder(activity)
            .setTitle("A etiqueta saiu correta?")
            .setMessage("Ela saiu inteira e legível, com o texto VALIDACHEF PRINT e o QR Code?")
            .setCancelable(false)
            .setNegativeButton("Não") { _, _ -> offerOtherFormat(activity, binding, cb) }
            .setPositiveButton("Sim, saiu correta") { _, _ ->
                confirmInCloud(activity, binding, cb)
            }
            .show()
    }

    /** Saiu errado: oferece UMA nova tentativa no outro protocolo. */
    private fun offerOtherFormat(activity: Activity, binding: PrinterBinding, cb: Callbacks) {
        // TSPL becomes ZPL; any other protocol, ZPL included, becomes TSPL.
        val other = if (binding.protocol == PrintProtocol.TSPL) PrintProtocol.ZPL
            else PrintProtocol.TSPL
        AlertDialog.Builder(activity)
            .setTitle("Vamos tentar o outro formato")
            .setMessage("Algumas impressoras usam outro formato de etiqueta. " +
                "Quer imprimir mais UMA etiqueta de teste no outro formato?")
            .setNegativeButton("Agora não") { _, _ ->
                cb.result("Sem confirmação. Se a etiqueta continuar errada, fale com o suporte.", false)
                // Ends the flow with no cloud confirmation.
                cb.done()
            }
            .setPositiveButton("Tentar o outro formato") { _, _ ->
                AttemptLog(activity).append("CONFIRMAÇÃO | etiqueta ${binding.protocol} não saiu " +
                    "correta; operador pediu o outro formato ($other)")
                // The new protocol is stored before the resend, so the saved binding keeps it even
                // if that test fails.
                DestinationStore(activity).saveProtocol(other)
                // A full resend with the same endpoint: preflight and routing run again, and a
                // delivery leads back to askLabelOk.
                send(activity, PrinterBinding(binding.endpoint, other), cb)
            }
            .show()
    }

    /**
     * newName is null on the first call and holds the operator's new location name when retried
     * from the printerDiffers dialog.
     */
    private fun confirmInCloud(activity: Activity, binding: PrinterBinding, cb: Callbacks,
        newName: String? = null) {
        // With no cloud target this returns without marking busy or calling done.
        val t = AgentRuntime.target() ?: return
        cb.busy(true)
        cb.result("Confirmando a impressora no ValidaChef…", true)
        AgentRuntime.execute {
            // Runs on AgentRuntime's executor, not on the local print thread.
            val r = AgentRuntime.controller(t).confirmProtocol(binding, newName)
            ui.post {
                cb.busy(false)
                val log = AttemptLog(activity)
                when (r) {
                    is ActionOutcome.Ok -> {
                        log.append("CONFIRMAÇÃO | ${binding.protocol} em ${binding.endpoint} " +
                            "confirmado no ${t.label} depois da etiqueta de teste" +
                            (newName?.let { " — local renomeado para \"$it\"" } ?: ""))
                        // A point name returned by the server replaces the runtime's current one.
                        r.pointName?.let { AgentRuntime.pointName = it }
                        cb.result("Impressora confirmada. Tudo pronto para receber etiquetas.", true)
                        // The agent is started right after confirmation, before any warning dialog
                        // is shown.
                        AgentRuntime.start()
                        // Depois da confirmação: avisos de conflito entre pontos.
                        afterConfirm(activity, t, r, cb)
                    }
                    is ActionOutcome.Failed -> {
                        // O nome do local já usa outra impressora: pede outro
                        // nome e confirma de novo com ele.
                        r.printerDiffers?.let { owner ->
                            log.append("CONFIRMAÇÃO | \"${owner.name}\" já usa outra " +
                                "impressora (nada gravado): pedir outro nome para o local")
                            // In this case nothing was saved in the cloud, so the operator must
                            // pick another location name to finish.
                            cb.result("Dê outro nome a este local, para a etiqueta sair " +
                                "na impressora certa.", false)
                            // onSave repeats the whole cloud confirmation with the chosen name;
                            // onCancel ends the flow with done.
                            PointConflictDialogs.printerDiffers(
                                activity, owner.name,
                                onSave = { confirmInCloud(activity, binding, cb, it) },
                                onCancel = {
                                    log.append("CONFIRMAÇÃO | outro nome para o local: o operador " +
                                        "fechou a tela sem salvar")
                                    cb.result("Impressora não confirmada: dê outro nome a este " +
                                        "local para concluir.", false)
                                    cb.done()
                                },
                            )
                            // Skips the done below, because the rename dialog now owns the end of
                            // the flow.
                            return@post
                        } ?: run {
                            // Any other refusal is logged with the target's label and shown
                            // through SetupMessages.
                            log.append("CONFIRMAÇÃO | recusada pelo ${t.label}: ${r.message}")
                            cb.result(SetupMessages.confirmFailure(r.message), false)
                        }
                    }
                }
                // After Ok this runs as soon as afterConfirm has opened its first dialog or called
                // confirmed, so the screen is released while warnings may still be showing.
                cb.done()
            }
        }
    }

    /** Encadeia os avisos depois da confirmação: outros aparelhos na mesma
     *  impressora, impressora compartilhada com aparelho ativo e nome do
     *  aparelho já usado. */
    private fun afterConfirm(
        activity: Activity, t: CloudTarget, r: ActionOutcome.Ok, cb: Callbacks,
    ) {
        val log = AttemptLog(activity)
        val sameName = r.sameName
        // The name is sameName.name if non-empty, else r.pointName, else the runtime's point name,
        // else "". For example, an empty sameName.name with pointName "Cozinha" gives "Cozinha".
        val name = sameName?.name?.takeIf { it.isNotEmpty() }
            ?: r.pointName ?: AgentRuntime.pointName.orEmpty()
        // Etapa: nome do aparelho já usado.
        val showName = {
            if (sameName?.deviceNameTaken == true) askDeviceName(activity, t, name) { cb.confirmed() }
            else cb.confirmed()
        }
        // Etapa: impressora compartilhada com outro aparelho ativo.
        val showShared = {
            PointConflictTexts.activeSharing(r.sharedWith, System.currentTimeMillis())
                ?.let { info ->
                    log.append("CONFIRMAÇÃO | impressora também em outro aparelho ativo " +
                        "do restaurante (aviso)")
                    // Seguir continua; o outro botão abre a troca de impressora.
                    PointConflictDialogs.shared(
                        activity, info, onContinue = showName,
                        onChangePrinter = { cb.changePrinter() },
                    )
                } ?: showName()
        }
        // The dialogs run in order: same printer, then active sharing, then device name, then
        // confirmed; each step is skipped when it has no data.
        val sameDevice = sameName?.samePrinter.orEmpty()
        if (sameDevice.isNotEmpty()) {
            // The count adds one for this device, so two other devices are logged as "3
            // aparelhos".
            log.append("CONFIRMAÇÃO | \"$name\" tem ${sameDevice.size + 1} aparelhos " +
                "na mesma impressora (aviso)")
            // This warning has only a continue action, which leads to the sharing check.
            PointConflictDialogs.samePrinter(
                activity, name, sameDevice.map { it.label }, onOk = showShared,
            )
        } else showShared()
    }

    /** Nome do aparelho já em uso: pede outro nome e salva na nuvem; segue
     *  com [then] em qualquer caso. */
    private fun askDeviceName(
        activity: Activity, t: CloudTarget, local: String, then: () -> Unit,
    ) {
        // Shows the current device name together with the location name.
        PointConflictDialogs.deviceNameTaken(
            activity, AgentRuntime.deviceName(), local,
            onSave = { name ->
                AgentRuntime.execute {
                    // Sends the new device name, with null as the first argument.
                    val saved = AgentRuntime.controller(t).renameLocalAndDevice(null, name)
                    ui.post {
                        val log = AttemptLog(activity)
                        // A non-Ok result is cast to Failed to log its message.
                        if (saved is ActionOutcome.Ok) log.append("NOME DO APARELHO | \"$name\" salvo")
                        else log.append("NOME DO APARELHO | não salvo: ${(saved as ActionOutcome.Failed).message}")
                        // then runs whether or not the name was saved, so confirmed is reached
                        // either way.
                        then()
                    }
                }
            },
            onSkip = then,
        )
    }
}

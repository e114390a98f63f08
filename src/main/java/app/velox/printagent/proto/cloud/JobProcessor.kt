/*
 * Runs one poll's batch of cloud jobs: checks ownership, protocol and payload integrity, records
 * each step in the journal before it happens, sends the label, and acknowledges the result with
 * its delivery trace. The journal is what keeps a restart from ever sending a label twice: a job
 * found mid-send after a restart is settled as uncertain, and an uncertain job is never resent.
 */
package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.PrinterEndpoint
import app.velox.printagent.proto.TcpRawClient
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Processa os jobs de UMA rodada de poll para uma identidade e um destino confirmado. */
class JobProcessor(
    private val client: AgentCloudClient,
    private val identity: AgentIdentity,
    private val binding: PrinterBinding,
    private val journal: JobJournal,
    private val sender: RawSender,
    private val ackPolicy: AckRetryPolicy,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val log: (String) -> Unit = { },
    private val diagnostics: DiagnosticsSource = DiagnosticsSource.NONE,
    private val printingAckWaitMs: Long = 2000L,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Depois de um reinício: um job que estava sendo escrito pode ter saído ou não, então vira
     * UNCERTAIN (nunca é reenviado); depois os ACKs pendentes são reenviados.
     */
    fun recoverAfterRestart() {
        for (e in journal.all().filter { it.state == JournalState.WRITING }) {
            log("RECUPERAÇÃO | job ${e.jobId}: o app parou durante o envio → resultado incerto")
            journal.put(e.copy(
                state = JournalState.UNCERTAIN, updatedAtMs = nowMs(), ackStatus = AckStatus.FAILED,
                ackMessage = "UNCERTAIN: o app parou durante o envio", ackSent = false,
            ))
        }
        flushPendingAcks()
    }

    /** Reenvia, uma tentativa cada, os ACKs finais que ainda não chegaram ao Cloud. */
    fun flushPendingAcks() {
        for (e in journal.all()) {
            if (!e.state.terminal || e.ackSent || e.ackStatus == null) continue
            if (e.ackAttempts >= ackPolicy.maxTotalAttempts) continue
            ackOnce(e, null)
        }
    }

    fun process(jobs: List<ParsedJob>, phone: PhoneTimeline): BatchReport {
        val report = BatchReport()
        for (parsed in jobs) {
            when (parsed) {
                is ParsedJob.Malformed -> malformed(parsed, report)
                is ParsedJob.Ok -> job(parsed.job, phone, report)
            }
        }
        report.acksPending = journal.all().count { it.state.terminal && it.ackStatus != null && !it.ackSent }
        return report
    }

    private fun malformed(parsed: ParsedJob.Malformed, report: BatchReport) {
        val id = parsed.id
        if (id == null) {
            // Sem id não há como responder ao Cloud: só conta e registra.
            report.malformedWithoutId++
            log("JOB inválido sem id: ${parsed.reason}")
            return
        }
        if (journal.get(id)?.state?.terminal == true) {
            report.duplicatesSkipped++
            return
        }
        report.rejected++
        log("JOB $id inválido: ${parsed.reason}")
        settle(id, JournalState.REJECTED, AckStatus.FAILED, "MALFORMED: ${parsed.reason}", null)
    }

    private fun job(job: CloudJob, phone: PhoneTimeline, report: BatchReport) {
        val previous = journal.get(job.id)
        // Já visto com resultado final: o Cloud serviu de novo porque o ACK não chegou.
        if (previous != null && previous.state.terminal) {
            report.duplicatesSkipped++
            if (!previous.ackSent && previous.ackStatus != null) ackOnce(previous, null)
            return
        }
        when (val v = validate(job)) {
            is Validation.Rejected -> {
                val prefix = v.reason.ackPrefix
                if (prefix == null) {
                    // Job de outro agente/tenant: não é deste celular e não é respondido.
                    report.foreign++
                    log("JOB ${job.id} ignorado: ${v.detail}")
                    journal.put(JournalEntry(job.id, JournalState.FOREIGN, nowMs()))
                } else {
                    report.rejected++
                    log("JOB ${job.id} recusado: $prefix ${v.detail}")
                    settle(job.id, JournalState.REJECTED, AckStatus.FAILED, "$prefix: ${v.detail}", null)
                }
            }
            is Validation.Printable -> print(job, v.bytes, phone, report)
        }
    }

    private fun validate(job: CloudJob): Validation {
        if (job.agentId != identity.agentId) {
            return Validation.Rejected(RejectReason.FOREIGN_AGENT, "job do agente ${job.agentId}")
        }
        if (job.tenantId != identity.tenantId) {
            return Validation.Rejected(RejectReason.FOREIGN_TENANT, "job do tenant ${job.tenantId}")
        }
        if (!job.protocol.equals(binding.protocol.name, ignoreCase = true)) {
            return Validation.Rejected(
                RejectReason.PROTOCOL_MISMATCH,
                "job em ${job.protocol}, impressora confirmada em ${binding.protocol.label}",
            )
        }
        if (!job.encoding.equals("base64", ignoreCase = true)) {
            return Validation.Rejected(RejectReason.PAYLOAD_INTEGRITY, "codificação '${job.encoding}'")
        }
        val bytes = StrictBase64.decode(job.data)
            ?: return Validation.Rejected(RejectReason.PAYLOAD_INTEGRITY, "base64 inválido")
        if (bytes.size != job.byteLength) {
            return Validation.Rejected(
                RejectReason.PAYLOAD_INTEGRITY, "byteLength ${job.byteLength} ≠ ${bytes.size} bytes",
            )
        }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!sha.equals(job.sha256, ignoreCase = true)) {
            return Validation.Rejected(RejectReason.PAYLOAD_INTEGRITY, "sha256 não confere")
        }
        val copies = job.copies.coerceAtLeast(1)
        return Validation.Printable(if (copies == 1) bytes else ByteArray(bytes.size * copies) { bytes[it % bytes.size] })
    }

    private fun print(job: CloudJob, bytes: ByteArray, phone: PhoneTimeline, report: BatchReport) {
        journal.put(JournalEntry(job.id, JournalState.ACCEPTED, nowMs()))
        // O ACK de PRINTING corre em paralelo ao envio, para não atrasar a etiqueta.
        val ackWorker = Executors.newSingleThreadExecutor()
        val printing: Future<*> = ackWorker.submit {
            client.ack(identity, job.id, AckStatus.PRINTING, null)
        }
        // WRITING vai ao disco ANTES do primeiro byte: é o que torna um reinício seguro.
        journal.put(JournalEntry(job.id, JournalState.WRITING, nowMs(), AckStatus.PRINTING))
        val sendStartNs = System.nanoTime()
        val result = sender.send(binding.endpoint, bytes)
        runCatching { printing.get(printingAckWaitMs, TimeUnit.MILLISECONDS) }
        ackWorker.shutdown()

        val delivery = DeliveryDiagnostic.build(
            result,
            bluetooth = binding.endpoint is PrinterEndpoint.Bluetooth,
            phone = DeliveryDiagnostic.phone(phone, sendStartNs),
            device = runCatching { diagnostics.deviceContext() }.getOrNull(),
            log = runCatching { diagnostics.logTail() }.getOrDefault(emptyList()),
            sinceLastDeliveryMs = runCatching { diagnostics.sinceLastDeliveryMs() }.getOrNull(),
        )
        when (result) {
            is TcpRawClient.SendResult.Delivered -> {
                report.printed++
                log("JOB ${job.id} entregue: ${result.bytes} B em ${result.totalMs} ms")
                settle(job.id, JournalState.DELIVERED, AckStatus.COMPLETED, null, delivery)
            }
            is TcpRawClient.SendResult.NotSent -> {
                report.notDelivered++
                log("JOB ${job.id} não entregue: ${result.kind} ${result.message}")
                settle(job.id, JournalState.NOT_DELIVERED, AckStatus.FAILED,
                    "NOT_DELIVERED: ${result.kind}: ${result.message}", delivery)
            }
            is TcpRawClient.SendResult.Uncertain -> {
                report.uncertain++
                log("JOB ${job.id} incerto: ${result.bytesHandedOver}/${result.totalBytes} B, ${result.message}")
                settle(job.id, JournalState.UNCERTAIN, AckStatus.FAILED,
                    "UNCERTAIN: ${result.kind}: ${result.message}", delivery)
            }
        }
    }

    /** Grava o resultado final e tenta o ACK nos atrasos em linha da política. */
    private fun settle(jobId: String, state: JournalState, status: AckStatus, message: String?, delivery: JSONObject?) {
        var entry = JournalEntry(jobId, state, nowMs(), status, message)
        journal.put(entry)
        for (delay in ackPolicy.inlineDelaysMs) {
            if (entry.ackAttempts >= ackPolicy.maxTotalAttempts) return
            if (delay > 0) sleeper(delay)
            entry = ackOnce(entry, delivery)
            if (entry.ackSent) return
        }
        log("ACK ${status.wire} de $jobId pendente: será reenviado na próxima rodada")
    }

    private fun ackOnce(entry: JournalEntry, delivery: JSONObject?): JournalEntry {
        val status = entry.ackStatus ?: return entry
        val ok = client.ack(identity, entry.jobId, status, entry.ackMessage, delivery) is CloudResult.Ok
        val next = entry.copy(ackSent = ok, ackAttempts = entry.ackAttempts + 1)
        journal.put(next)
        return next
    }
}

/*
 * Defines the contract and capability names as compile-time string constants that cloud code
 * shares.
 */
/*
 * Runs an agent's whole conversation with the cloud print API over the injected HttpTransport, and
 * turns every reply into a CloudResult of Ok, Rejected or Unreachable. Enrollment comes first:
 * signInForEnrollment trades e-mail and password for an access token, and enroll or enrollV2 trade
 * that token for an AgentIdentity. Every later call (destination, jobs, ack, heartbeat, events,
 * realtime token) sends that identity's credentials through agentHeaders, which only accepts
 * identities from this client's target. Most calls go through call(), which maps IOException to
 * Unreachable and any non-2xx reply to rejection(). Methods whose contract gives a 409 its own
 * meaning call the transport directly, so they can read that body first.
 */
package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.DeviceNames
import app.velox.printagent.proto.PrintProtocol
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject


/** Nomes de contrato e de capacidades do Cloud. */
const val CLOUD_RAW_V1 = "cloud-raw-v1"
const val POINT_SHARE_CAPABILITY = "point-share-v1"
const val POINT_CONFLICTS_CAPABILITY = "point-conflicts-v1"
const val PRINT_CHECK_CAPABILITY = "print-check-v1"

/**
 * Cliente da API de agentes.
 *
 * Duas fontes de autoridade distintas — a regra mais importante deste cliente:
 *  • CREDENCIAIS: vêm do servidor na resposta do enrollment e entram só nos
 *    headers do canal do agente. NUNCA no body.
 *  • NOME DE PONTO: a ALMA informa no enrollment. este cliente não decide nome.
 *
 * O contrato de artefato usado é sempre `cloud-raw-v1`.
 */
class AgentCloudClient(
  /** O alvo desta instância; identidades de outro alvo são recusadas. */
  private val target: CloudTarget,
  private val http: HttpTransport,
) {

  // ---- enrollment (os dois estágios) --------------------------------------------

  /**
   * Estágio 1: login no Supabase, só para o ENROLLMENT. Devolve o access_token.
   */
  fun signInForEnrollment(email: String, password: String,
                          supabaseAnonKey: String): CloudResult<String> {
    // Checked before any network call. Status 0 marks a rejection produced locally rather than an
    // HTTP status. The password is tested with isEmpty, not isBlank, so a password of only spaces
    // is sent.
    if (email.isBlank() || password.isEmpty())
      return CloudResult.Rejected(0, RejectKind.BAD_REQUEST, "Informe e-mail e senha.")
    if (supabaseAnonKey.isBlank())
      return CloudResult.Rejected(0, RejectKind.BAD_REQUEST,
        "Chave pública do Supabase ausente.")

    // Only the e-mail is trimmed. The password goes out exactly as typed.
    val body = JSONObject().put("email", email.trim()).put("password", password).toString()
    // Any non-2xx reply comes back from call() already classified by classify(). The branch below
    // classifies it again with the login-specific rules.
    val result = call(
      method = "POST",
      url = "${target.supabaseUrl}/auth/v1/token?grant_type=password",
      headers = mapOf("apikey" to supabaseAnonKey),
      body = body,
    )
    return when (result) {
      is CloudResult.Ok -> {
        val res = result.value
        // json() gives null for a body that isn't JSON, and optString gives "" for a missing key.
        // Either way token ends up empty.
        val token = json(res)?.optString("access_token").orEmpty()
        // Corpo 2xx sem access_token não é um login válido.
        if (token.isEmpty())
          CloudResult.Rejected(res.status, RejectKind.MALFORMED_RESPONSE,
            "Supabase não devolveu access_token.")
        else CloudResult.Ok(token)
      }
      // A recusa do login é reclassificada: credencial inválida chega como 400
      // com o código dentro do corpo.
      is CloudResult.Rejected ->
        CloudResult.Rejected(result.status, authKind(result.status, result.error), result.error)
      is CloudResult.Unreachable -> result
    }
  }

  /** Classifica a recusa do login do ENROLLMENT (estágio 1). */
  private fun authKind(status: Int, error: String): RejectKind {
    // Lowercasing with Locale.ROOT keeps the comparison independent of the device language. The
    // error here is the message rejection() picked, so a 400 whose only message field is
    // error_code "invalid_credentials" becomes BAD_CREDENTIALS. If a non-empty "error" field is
    // present, that field is tested instead.
    val code = error.lowercase(java.util.Locale.ROOT)
    val credential = status == 400 && (
      code == "invalid_credentials" ||
        code == "invalid_grant" ||
        code.contains("invalid login credentials"))
    return when {
      credential -> RejectKind.BAD_CREDENTIALS
      // A 400 without a recognised credential code, and any other 4xx except 401 and 429, falls
      // through to BAD_REQUEST.
      status == 401 -> RejectKind.UNAUTHORIZED
      // Muitas tentativas / erro do próprio alvo: não o chame de "chave rejeitada".
      status == 429 || status >= 500 -> RejectKind.SERVER_ERROR
      else -> RejectKind.BAD_REQUEST
    }
  }

  /**
   * Estágio 2: enrollment com o JWT de usuário recém-autenticado + o nome
   * desejado. Devolve a identidade do agente; um 409 vira Rejected CONFLICT.
   */
  fun enroll(
    accessToken: String,
    installationId: String,
    printingPointName: String,
    agentVersion: String,
  ): CloudResult<AgentIdentity> = when (val result = enrollV2(
    accessToken, installationId, printingPointName, agentVersion, extras = null,
  )) {
    is CloudResult.Ok -> when (val reply = result.value) {
      is EnrollReply.Enrolled -> CloudResult.Ok(reply.identity)
      // Caminho legado sem capacidade declarada não recebe estes estados.
      is EnrollReply.Conflict -> CloudResult.Rejected(409, RejectKind.CONFLICT,
        "PRINT_POINT_NAME_IN_USE")
      is EnrollReply.NameRequired -> CloudResult.Rejected(409, RejectKind.CONFLICT,
        "PRINT_POINT_NAME_REQUIRED")
    }
    is CloudResult.Rejected -> result
    is CloudResult.Unreachable -> result
  }

  /**
   * Enrollment. Com [extras], declara as capacidades de conflito e de SHARE e
   * trata os 409 do contrato como respostas, não como recusas.
   */
  fun enrollV2(
    accessToken: String,
    installationId: String,
    printingPointName: String,
    agentVersion: String,
    extras: EnrollExtras?,
  ): CloudResult<EnrollReply> {
    // Without extras this is the legacy body. It declares no capabilities, and the 409 handling
    // further down is skipped.
    val body = JSONObject()
      .put("installationId", installationId)
      .put("platform", "android")
      .put("agentVersion", agentVersion)
      .put("printingPointName", printingPointName)
      .put("artifactContract", "cloud-raw-v1")
    // Declaring the capabilities and the extras != null test at the 409 check go together. Only a
    // caller that passes extras gets conflicts back as EnrollReply values.
    if (extras != null) {
      body.put("capabilities", JSONArray()
        .put("point-conflicts-v1")
        .put("point-share-v1"))
      // The device object is sent only when at least one field exists. Model is cut to 120
      // characters and name to 80.
      if (extras.deviceModel != null || extras.deviceName != null) {
        body.put("device", JSONObject().apply {
          extras.deviceModel?.let { put("model", it.take(120)) }
          extras.deviceName?.let { put("name", it.take(80)) }
        })
      }
      extras.deviceKey?.let { body.put("deviceKey", it) }
      // An empty pointId is left out, so the resolution object can carry only the action.
      extras.resolution?.let { resolution ->
        body.put("resolution", JSONObject().apply {
          put("action", resolution.action)
          if (resolution.pointId.isNotEmpty()) put("pointId", resolution.pointId)
        })
      }
    }

    // This calls the transport directly instead of call(), because call() would turn a 409 into a
    // plain rejection before its body could be read. The Accept header is added here for the same
    // reason.
    val res = try {
      http.request("POST", "${target.serverUrl}/api/printing/enrollment",
        mapOf("Authorization" to "Bearer $accessToken", "Accept" to "application/json"), body.toString())
    } catch (e: IOException) {
      return CloudResult.Unreachable(networkFailure(e))
    }
    // A 409 only becomes a reply when extras was given. An unknown code, or a conflict the parser
    // can't read (it returns null), falls through to rejection() and comes back as Rejected
    // CONFLICT.
    if (res.status == 409 && extras != null) {
      val parsed = json(res)
      val code = parsed?.optString("error").orEmpty()
      if (code == "PRINT_POINT_NAME_IN_USE" ||
          code == "PRINT_POINT_REPLACE_REFUSED") {
        // The second argument is true only for PRINT_POINT_REPLACE_REFUSED.
        // PRINT_POINT_NAME_IN_USE passes false.
        PointConflictParser.conflict(
          parsed,
          code == "PRINT_POINT_REPLACE_REFUSED",
        )?.let { return CloudResult.Ok(EnrollReply.Conflict(it)) }
      }
      // Unlike the conflict case, this code always becomes Ok with the names the parser extracts.
      if (code == "PRINT_POINT_NAME_REQUIRED") {
        return CloudResult.Ok(EnrollReply.NameRequired(
          PointConflictParser.names(parsed)))
      }
    }
    if (res.status !in 200..299) return rejection(res)

    // Malformed results carry status 0, so they can be told apart from an HTTP rejection.
    val parsed = json(res) ?: return malformed("enrollment sem JSON")
    val agent = parsed.optJSONObject("agent") ?: return malformed("enrollment sem agent")
    val id = agent.optString("id")
    val tenantId = agent.optString("tenantId")
    val token = agent.optString("token")
    val artifactContract = agent.optString("artifactContract")
    // Identidade incompleta ou sem o contrato confirmado no servidor é rejeitada:
    // sem qualquer um dos três, o canal do agente não autentica.
    if (id.isEmpty() || tenantId.isEmpty() || token.isEmpty())
      return malformed("enrollment sem id, tenant ou token")
    // An exact match is required. A server that enrolls under any other contract string gets no
    // identity stored.
    if (artifactContract != "cloud-raw-v1")
      return malformed("o servidor não confirmou o contrato cloud-raw-v1")

    // The printing point is optional. A missing object or an empty id or name each give null,
    // never "".
    val printingPoint = parsed.optJSONObject("printingPoint")
    val pointId = printingPoint?.optString("id")?.takeIf { it.isNotEmpty() }
    val pointName = printingPoint?.optString("name")?.takeIf { it.isNotEmpty() }
    // The nameConflict object is wrapped under a "conflict" key before it goes to the same parser
    // used for 409 bodies, with replaceRefused set to false.
    val conflict = parsed.optJSONObject("nameConflict")
      ?.let { PointConflictParser.conflict(JSONObject().put("conflict", it), false) }
    val sameName = PointConflictParser.sameName(parsed.optJSONObject("sharedName"))
    // The identity records this client's target key and server URL. agentHeaders later compares
    // against these, so the identity only works with a client for the same target.
    return CloudResult.Ok(EnrollReply.Enrolled(
      AgentIdentity(target.key, target.serverUrl, id, tenantId, token, artifactContract,
        pointId, pointName),
      conflict,
      sameName,
    ))
  }

  // ---- destino de impressão -----------------------------------------------------

  /**
   * Confirma impressora + LINGUAGEM no servidor, sem declarar capacidades.
   * Devolve o instante da confirmação.
   */
  fun confirmDestination(identity: AgentIdentity, printerName: String,
                         protocol: PrintProtocol): CloudResult<String> =
    when (val result = confirmDestinationV2(identity, printerName, protocol, false)) {
      is CloudResult.Ok -> CloudResult.Ok(result.value.confirmedAt)
      is CloudResult.Rejected -> result
      is CloudResult.Unreachable -> result
    }

  /**
   * Confirma impressora + LINGUAGEM e exige que o servidor devolva o mesmo
   * protocolo e o registro da confirmação.
   */
  fun confirmDestinationV2(identity: AgentIdentity, printerName: String,
                           protocol: PrintProtocol,
                           declareConflicts: Boolean = true): CloudResult<DestinationConfirmation> {
    // The protocol is sent as its enum name. The response must echo that same name, or the call is
    // reported as malformed.
    val body = JSONObject()
      .put("printerName", printerName)
      .put("language", protocol.name)
      .put("confirmProtocol", true)
      .apply {
        // confirmDestination passes false, so its request declares no capabilities at all.
        if (declareConflicts) {
          // Declara só a capacidade de conflitos, sem SHARE.
          put("capabilities", JSONArray().put("point-conflicts-v1"))
        }
      }
    // This goes through call(), so here every non-2xx, 409 included, is a plain rejection.
    val res = call("POST", "${target.serverUrl}/api/agent/destination",
      agentHeaders(identity), body.toString())
    // A 2xx reply whose body isn't JSON leaves parsed null. That case is caught together with a
    // missing printingPoint.
    val parsed = when (res) {
      is CloudResult.Ok -> json(res.value)
      is CloudResult.Rejected -> return res
      is CloudResult.Unreachable -> return res
    }
    val printingPoint = parsed?.optJSONObject("printingPoint")
    if (parsed == null || printingPoint == null) return malformed("destino sem printingPoint")
    val echoedProtocol = printingPoint.optString("language")
    // isNull is true both for a missing key and for an explicit JSON null. Either one yields ""
    // and is treated as an unrecorded confirmation.
    val confirmedAt = printingPoint.let {
      if (it.isNull("protocolConfirmedAt")) "" else it.optString("protocolConfirmedAt")
    }
    // The protocol is checked first. If language is missing, the echo is "" and the message reads
    // "o servidor gravou outro protocolo ()", even when a timestamp is present.
    return when {
      echoedProtocol != protocol.name ->
        malformed("o servidor gravou outro protocolo ($echoedProtocol)")
      confirmedAt.isEmpty() ->
        malformed("o servidor não registrou a confirmação do protocolo")
      else -> CloudResult.Ok(DestinationConfirmation(
        confirmedAt,
        PointConflictParser.shared(parsed),
      ))
    }
  }

  /**
   * Confirmação declarando SHARE. O corpo carrega capacidades, nunca um id de
   * operador. 409 PRINT_POINT_PRINTER_DIFFERS é tratado fora de [rejection] —
   * é um estado do contrato.
   */
  fun confirmDestinationShared(identity: AgentIdentity, printerName: String,
                               protocol: PrintProtocol,
                               name: String? = null): CloudResult<DestinationReply> {
    // Always declares both capabilities, so the server may answer with the
    // PRINT_POINT_PRINTER_DIFFERS state handled below.
    val body = JSONObject()
      .put("printerName", printerName)
      .put("language", protocol.name)
      .put("confirmProtocol", true)
      .put("capabilities", JSONArray()
        .put("point-conflicts-v1")
        .put("point-share-v1"))
    // A name that is blank after trimming is left out. Otherwise it is capped at 120 characters.
    name?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("name", it.take(120)) }

    // A direct transport call, so a 409 body can be read before rejection() would classify it.
    val res = try {
      http.request("POST", "${target.serverUrl}/api/agent/destination",
        agentHeaders(identity) + ("Accept" to "application/json"), body.toString())
    } catch (e: IOException) {
      return CloudResult.Unreachable(networkFailure(e))
    }
    // Only PRINT_POINT_PRINTER_DIFFERS with a body the parser can read becomes Ok. Every other 409
    // becomes Rejected CONFLICT below.
    if (res.status == 409) {
      val parsed = json(res)
      if (parsed?.optString("error") == "PRINT_POINT_PRINTER_DIFFERS") {
        PointConflictParser.printerDiffers(parsed)?.let {
          return CloudResult.Ok(DestinationReply.PrinterDiffers(it))
        }
      }
    }
    if (res.status !in 200..299) return rejection(res)
    val parsed = json(res)
    val printingPoint = parsed?.optJSONObject("printingPoint")
    if (parsed == null || printingPoint == null) return malformed("destino sem printingPoint")
    // Same checks as confirmDestinationV2: the echoed language must match, and protocolConfirmedAt
    // must be present and not null.
    if (printingPoint.optString("language") != protocol.name)
      return malformed("o servidor gravou outro protocolo (${printingPoint.optString("language")})")
    val confirmedAt = if (printingPoint.isNull("protocolConfirmedAt")) "" else
      printingPoint.optString("protocolConfirmedAt")
    if (confirmedAt.isEmpty())
      return malformed("o servidor não registrou a confirmação do protocolo")

    // The confirmation also carries the server's sameName block and the point's name, which is
    // null when empty.
    return CloudResult.Ok(DestinationReply.Confirmed(DestinationConfirmation(
      confirmedAt,
      PointConflictParser.shared(parsed),
      PointConflictParser.sameName(parsed.optJSONObject("sameName")),
      printingPoint.optString("name").takeIf { it.isNotEmpty() },
    )))
  }

  /**
   * Renomeia o ponto e/ou o aparelho. Exige ao menos um dos dois nomes.
   */
  fun renameDestination(identity: AgentIdentity, name: String?,
                         deviceName: String?): CloudResult<RenameReply> {
    // Capabilities are always sent, so the PRINTER_DIFFERS 409 can come back here too.
    val body = JSONObject()
      .put("capabilities", JSONArray()
        .put("point-conflicts-v1")
        .put("point-share-v1"))
    name?.trim()?.takeIf { it.isNotEmpty() }?.let {
      body.put("name", it.take(120))
    }
    // When DeviceNames.sanitize returns null, deviceName is left out of the body.
    DeviceNames.sanitize(deviceName)?.let { body.put("deviceName", it) }
    // Checked before any request. For example, name "   " together with a deviceName that
    // sanitizes to null is rejected with status 0.
    if (!body.has("name") && !body.has("deviceName"))
      return CloudResult.Rejected(0, RejectKind.BAD_REQUEST, "Informe o nome do local ou do aparelho.")
    val res = try {
      http.request("POST", "${target.serverUrl}/api/agent/destination",
        agentHeaders(identity) + ("Accept" to "application/json"), body.toString())
    } catch (e: IOException) {
      return CloudResult.Unreachable(networkFailure(e))
    }
    // Handled the same way as in confirmDestinationShared. Other 409s become Rejected CONFLICT.
    if (res.status == 409) {
      val parsed = json(res)
      if (parsed?.optString("error") == "PRINT_POINT_PRINTER_DIFFERS") {
        PointConflictParser.printerDiffers(parsed)?.let {
          return CloudResult.Ok(RenameReply.PrinterDiffers(it))
        }
      }
    }
    if (res.status !in 200..299) return rejection(res)
    // Unlike the confirm calls, a rename checks neither language nor confirmation. It only needs a
    // printingPoint object.
    val parsed = json(res) ?: return malformed("destino sem JSON")
    val printingPoint = parsed.optJSONObject("printingPoint")
      ?: return malformed("destino sem printingPoint")
    // The new name is null when the server returns it empty.
    return CloudResult.Ok(RenameReply.Renamed(
      printingPoint.optString("name").takeIf { it.isNotEmpty() },
      PointConflictParser.sameName(parsed.optJSONObject("sameName")),
    ))
  }

  // ---- jobs ----------------------------------------------------------------------

  /**
   * Busca até [limit] jobs (limitado a 1..20) no contrato cloud-raw-v1.
   *
   * Um job IMPARSÁVEL não derruba a lista inteira: vira `ParsedJob.Malformed` com
   * o id (quando houver) para o chamador tratá-lo. Pular silenciosamente deixaria
   * o job preso na nuvem sem explicação.
   */
  fun fetchJobs(identity: AgentIdentity, limit: Int): CloudResult<List<ParsedJob>> {
    // The limit is clamped before it is sent: 0 or -3 become 1, and 50 becomes 20. Encoding the
    // resulting digits leaves them unchanged.
    val url = "${target.serverUrl}/api/agent/v2/print-jobs?limit=${enc(limit.coerceIn(1, 20).toString())}"
    val res = when (val result = call("GET", url, agentHeaders(identity), null)) {
      is CloudResult.Ok -> result.value
      is CloudResult.Rejected -> return result
      is CloudResult.Unreachable -> return result
    }
    val parsed = json(res) ?: return malformed("v2 sem JSON")
    // A reply in any other contract is rejected as a whole. None of its jobs are parsed.
    if (parsed.optString("contract") != "cloud-raw-v1")
      return malformed("v2 respondeu outro contrato (${parsed.optString("contract")})")
    // A missing jobs array is malformed, but an empty array gives Ok with an empty list.
    val arr = parsed.optJSONArray("jobs")
      ?: return malformed("v2 sem jobs")
    // optJSONObject gives null for an entry that isn't an object, and parseJob turns that into
    // Malformed. The list keeps the server's order and size.
    return CloudResult.Ok((0 until arr.length()).map { parseJob(arr.optJSONObject(it)) })
  }

  /**
   * Informa ao servidor o estado do job. Toda falha vira `Rejected` ou
   * `Unreachable` explicado, nunca sucesso mudo.
   */
  fun ack(identity: AgentIdentity, jobId: String, status: AckStatus,
          errorMessage: String?, delivery: JSONObject? = null): CloudResult<Unit> {
    // The status is sent in its wire form, not as its enum name.
    val body = JSONObject().put("jobId", jobId).put("status", status.wire)
    // The error text is cut to 500 characters. A null message leaves the field out entirely.
    if (errorMessage != null) body.put("errorMessage", errorMessage.take(500))
    if (delivery != null) body.put("delivery", delivery)
    // The response body is ignored. Any 2xx counts as acknowledged.
    val res = call("POST", "${target.serverUrl}/api/agent/print-jobs/ack",
      agentHeaders(identity), body.toString())
    return when (res) {
      is CloudResult.Ok -> CloudResult.Ok(Unit)
      is CloudResult.Rejected -> res
      is CloudResult.Unreachable -> res
    }
  }

  // ---- heartbeat e eventos ---------------------------------------------------------

  /**
   * Sinal de vida + contexto operacional do agente.
   */
  fun heartbeat(identity: AgentIdentity, info: HeartbeatInfo): CloudResult<Unit> {
    // Here missing values are sent as explicit JSON null rather than left out. The text fields are
    // capped at 255, 255, 100 and 500 characters.
    val body = JSONObject()
      .put("hostname", info.hostname?.take(255) ?: JSONObject.NULL)
      .put("osVersion", info.osVersion?.take(255) ?: JSONObject.NULL)
      .put("agentVersion", info.agentVersion?.take(100) ?: JSONObject.NULL)
      .put("uptimeSeconds", info.uptimeSeconds ?: JSONObject.NULL)
      .put("printerCount", info.printerNames.size)
      .put("printerNames", JSONArray(info.printerNames))
      .put("jobsProcessedSinceStart", info.jobsProcessedSinceStart)
      .put("lastError", info.lastError?.take(500) ?: JSONObject.NULL)
    // These optional fields are left out when null, unlike the fields above.
    info.deviceKey?.let { body.put("deviceKey", it) }
    info.device?.let { body.put("device", it) }
    info.deviceName?.let { body.put("deviceName", it) }
    // Sem capacidades, o campo é omitido.
    if (info.capabilities.isNotEmpty()) body.put("capabilities", JSONArray(info.capabilities))
    val res = call("POST", "${target.serverUrl}/api/agent/heartbeat",
      agentHeaders(identity), body.toString())
    return when (res) {
      is CloudResult.Ok -> CloudResult.Ok(Unit)
      is CloudResult.Rejected -> res
      is CloudResult.Unreachable -> res
    }
  }

  /**
   * Telemetria: envia o tipo do evento e o payload opcional.
   */
  fun event(identity: AgentIdentity, type: AgentEvent,
            payload: JSONObject? = null): CloudResult<Unit> {
    // The type is sent as the enum constant's name. A missing payload is sent as JSON null, not
    // left out.
    val body = JSONObject().put("type", type.name).put("payload", payload ?: JSONObject.NULL)
    val res = call("POST", "${target.serverUrl}/api/agent/events",
      agentHeaders(identity), body.toString())
    return when (res) {
      is CloudResult.Ok -> CloudResult.Ok(Unit)
      is CloudResult.Rejected -> res
      is CloudResult.Unreachable -> res
    }
  }

  /**
   * Token Realtime do tenant para o agente autenticado. O canal precisa começar
   * com `tenant:`; as credenciais ficam nos headers, nunca no corpo.
   */
  fun realtimeToken(identity: AgentIdentity): CloudResult<RealtimeTokenInfo> {
    // Sent with no body. The identity travels only in the headers.
    val res = when (val result = call("POST", "${target.serverUrl}/api/agent/realtime-token",
      agentHeaders(identity), null)) {
      is CloudResult.Ok -> result.value
      is CloudResult.Rejected -> return result
      is CloudResult.Unreachable -> return result
    }
    val body = json(res) ?: return malformed("resposta do token Realtime ilegível")
    val token = body.optString("token")
    val channel = body.optString("channel")
    // Both conditions must hold. An empty token, or a channel such as "user:1", is malformed,
    // while "tenant:" alone still passes.
    return if (token.isEmpty() || !channel.startsWith("tenant:"))
      malformed("resposta do token Realtime sem token ou canal")
    else CloudResult.Ok(RealtimeTokenInfo(token, channel))
  }

  // ---- internos --------------------------------------------------------------------

  /**
   * Headers do CANAL DO AGENTE, com as credenciais da identidade.
   */
  private fun agentHeaders(identity: AgentIdentity): Map<String, String> {
    // Uma identidade de outro ALVO nunca fala com este cliente.
    check(identity.targetKey == target.key &&
      identity.serverUrl == target.serverUrl) {
      "identidade de outro alvo (${identity.targetKey}) não pode falar com ${target.key}"
    }
    // Reached only after the check above passes. A mismatch throws IllegalStateException out of
    // the calling method, so the caller gets an exception instead of a CloudResult.
    return mapOf(
      "x-agent-id" to identity.agentId,
      "x-agent-key" to identity.token,
      "x-agent-tenant-id" to identity.tenantId,
    )
  }

  /** Resposta 2xx vira Ok; o resto, um motivo explicado. */
  private fun call(method: String, url: String, headers: Map<String, String>,
                   body: String?): CloudResult<HttpResponse> {
    // The Accept header is added last, so it replaces any Accept already present in the headers
    // given.
    val res = try {
      http.request(method, url, headers + ("Accept" to "application/json"), body)
    } catch (e: IOException) {
      return CloudResult.Unreachable(networkFailure(e))
    }
    // 1xx and 3xx replies also count as failures here, not only 4xx and 5xx.
    if (res.status !in 200..299) return rejection(res)
    return CloudResult.Ok(res)
  }

  /** Resposta de erro → Rejected com a mensagem HONESTA do servidor + classe. */
  private fun rejection(res: HttpResponse): CloudResult.Rejected {
    // A body that isn't JSON, such as an HTML error page on a 502, gives null here. The message
    // then becomes "HTTP 502" and the class SERVER_ERROR.
    val body = json(res)
    // Primeiro campo de mensagem não vazio, na ordem abaixo; sem nenhum, "HTTP <status>".
    val message = listOf("error", "error_code", "error_description", "msg", "message")
      .firstNotNullOfOrNull { body?.optString(it)?.takeIf { s -> s.isNotEmpty() } }
      ?: "HTTP ${res.status}"
    return CloudResult.Rejected(res.status, classify(res.status, message), message)
  }

  /**
   * Classe da falha de rede + mensagem da exceção (ou o nome da classe).
   */
  private fun networkFailure(e: IOException): String {
    // The first matching branch wins, and all of these types are IOExceptions. For example, a
    // SocketTimeoutException with no message gives "timeout: SocketTimeoutException".
    val kind = when (e) {
      is java.net.UnknownHostException -> "dns"
      is java.net.SocketTimeoutException -> "timeout"
      // SSLException estende IOException e não é ConnectException; sem ramo próprio o diagnóstico some.
      is javax.net.ssl.SSLException -> "tls"
      is java.net.ConnectException -> "conexão recusada"
      else -> "rede"
    }
    return "$kind: ${e.message ?: e.javaClass.simpleName}"
  }

  /**
   * Classe da recusa. O 403 é distinguido pela MENSAGEM do servidor.
   */
  private fun classify(status: Int, error: String): RejectKind {
    // The status is checked before the message, so a 401 is always UNAUTHORIZED. The 403
    // substrings are tried in order: a message holding both "not enabled on this platform" and
    // "capacity" is CONTRACT_DISABLED. A 429 is BAD_REQUEST here, unlike in authKind, and 5xx or
    // any non-4xx status is SERVER_ERROR.
    val normalized = error.lowercase(java.util.Locale.ROOT)
    return when {
      status == 401 -> RejectKind.UNAUTHORIZED
      status == 403 && normalized.contains("not enabled on this platform") ->
        RejectKind.CONTRACT_DISABLED
      status == 403 && normalized.contains("does not use the cloud-raw-v1 contract") ->
        RejectKind.NOT_CLOUD_AGENT
      status == 403 && normalized.contains("capacity") ->
        RejectKind.CAPACITY
      status == 403 -> RejectKind.FORBIDDEN
      status == 404 -> RejectKind.NOT_FOUND
      status == 409 -> RejectKind.CONFLICT
      status in 400..499 -> RejectKind.BAD_REQUEST
      else -> RejectKind.SERVER_ERROR
    }
  }

  /**
   * UM job. Campos de envelope obrigatórios ausentes viram `ParsedJob.Malformed`.
   */
  private fun parseJob(o: JSONObject?): ParsedJob {
    // The id is unknown here, so the caller gets Malformed with a null id.
    if (o == null) return ParsedJob.Malformed(null, "job nao e objeto")
    val id = o.optString("id").takeIf { it.isNotEmpty() }
      ?: return ParsedJob.Malformed(null, "job sem id")
    // From here on the id is known, so every Malformed result carries it.
    val payload = o.optJSONObject("payload")
      ?: return ParsedJob.Malformed(id, "job sem payload")

    // Campos OBRIGATÓRIOS de envelope. O app NÃO substitui por default.
    listOf("tenantId", "agentId", "createdAt", "source", "protocol").forEach {
      // forEach is inline, so this return leaves parseJob itself. Only the first missing field, in
      // list order, is reported.
      if (o.optString(it).isEmpty())
        return ParsedJob.Malformed(id, "job sem $it")
    }

    // `-1` = ausente, para byteLength e copies.
    val byteLength = payload.optInt("byteLength", -1)
    // copies is read from the job envelope, while byteLength is read from the payload. A value
    // that can't be read as a number also gives -1.
    val copies = o.optInt("copies", -1)

    // getString can't throw for these keys, because the loop above already proved them non-empty.
    // The encoding, data and sha256 fields default to "" and are not checked here.
    return ParsedJob.Ok(CloudJob(
      id,
      o.getString("tenantId"),
      o.getString("agentId"),
      // null ou vazio: job sem destino.
      if (o.isNull("destinationId")) null
        else o.optString("destinationId").takeIf { it.isNotEmpty() },
      o.getString("createdAt"),
      o.getString("source"),
      o.getString("protocol"),
      copies,
      payload.optString("encoding"),
      payload.optString("data"),
      byteLength,
      payload.optString("sha256"),
    ))
  }

  /**
   * Any exception while parsing yields null. Callers then report the reply as malformed, or fall
   * back to "HTTP <status>".
   */
  private fun json(res: HttpResponse): JSONObject? =
    try { JSONObject(res.body) } catch (e: Exception) { null }

  /**
   * Status 0 and MALFORMED_RESPONSE mark a problem found in a reply (or in local input), not an
   * HTTP status from the server.
   */
  private fun malformed(why: String) =
    CloudResult.Rejected(0, RejectKind.MALFORMED_RESPONSE, why)

  /**
   * Codificação de QUERY STRING (espaço vira `+`); não é codificação de caminho.
   */
  private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
}

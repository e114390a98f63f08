/*
 * Supplies optional diagnostics for an error report; every method has a default, so an
 * implementation overrides only what it can provide.
 */
package app.velox.printagent.proto.cloud

import org.json.JSONObject

/**
 * Источник диагностических данных для прикрепления к отчёту об ошибке.
 * По умолчанию все пустые.
 */
interface DiagnosticsSource {
    /** Контекст устройства. Готовый JSON-объект; `null`, если источник его не даёт. */
    fun deviceContext(): JSONObject? = null

    /** Последние строки лога точки. По умолчанию пусто. */
    fun logTail(): List<String> = emptyList()

    /** Мс с последней успешной отправки на сервер; `null`, если ни одной не было. */
    fun sinceLastDeliveryMs(): Long? = null

    companion object {
        /**
         * Shared instance that overrides nothing: null context, empty log tail and null time since
         * the last delivery.
         */
        val NONE: DiagnosticsSource = object : DiagnosticsSource {}
    }
}

/*
 * Each result the history classifier can produce carries the fixed text shown for it.
 */
package app.velox.printagent.proto

/**
 * Tradução do estado do journal para o LABEL mostrado ao operador.
 * AMBÍGUO ≠ NÃO ENVIADA: "Resultado incerto" (UNCERTAIN) pede conferir a
 * impressora, nunca afirma que "nada saiu".
 */
enum class TransmissionResult(val label: String) {
    SENT("Enviada à impressora"),
    NOT_SENT("Não enviada — nada saiu para a impressora"),
    UNCERTAIN("Resultado incerto — confira a impressora"),
    /**
     * resultOf returns this for any entry that matches none of the other branches.
     */
    REFUSED("Recusada pelo aplicativo — não foi impressa"),
    IGNORED("Ignorada — não era para este celular"),
    IN_PROGRESS("Em andamento"),
}

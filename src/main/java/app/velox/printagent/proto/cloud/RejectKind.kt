/*
 * Enumerates structured rejection causes, from credential and contract problems to status-style
 * errors and unparseable responses.
 */
package app.velox.printagent.proto.cloud

/** Razão estruturada de rejeição. */
enum class RejectKind {
    BAD_CREDENTIALS, UNAUTHORIZED, CONTRACT_DISABLED, NOT_CLOUD_AGENT, CAPACITY,
    FORBIDDEN, CONFLICT, NOT_FOUND, BAD_REQUEST, SERVER_ERROR, MALFORMED_RESPONSE,
}

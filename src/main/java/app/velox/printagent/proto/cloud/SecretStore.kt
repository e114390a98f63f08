/*
 * Persists agent identities per target key; load returns a nullable value, so callers must handle
 * a missing identity.
 */
package app.velox.printagent.proto.cloud

interface SecretStore {
    fun load(targetKey: String): AgentIdentity?
    fun save(identity: AgentIdentity)
    fun clear(targetKey: String)
}

/*
 * Stores each identity as its JSON text keyed by targetKey, so load parses a new object every
 * time; rawFor returns that stored text as is.
 */
package app.velox.printagent.proto.cloud

class InMemorySecretStore : SecretStore {
    private val map = mutableMapOf<String, String>()

    override fun save(identity: AgentIdentity) {
        map[identity.targetKey] = identity.toJson()
    }

    override fun load(targetKey: String): AgentIdentity? =
        map[targetKey]?.let { AgentIdentity.fromJson(it) }

    override fun clear(targetKey: String) {
        map.remove(targetKey)
    }

    fun rawFor(targetKey: String): String? = map[targetKey]
}

/*
 * Splits the key, decodes its middle segment and reads its claims as JSON, returning false at the
 * first step that fails instead of throwing.
 */
package app.velox.printagent.proto.cloud

import org.json.JSONObject

/**
 * Valida por CONTEÚDO a anon key que o app embute.
 *
 * A anon key é um JWT. `role == "anon"` confirma que é a chave
 * pública. `ref` confirma QUE PROJETO.
 */
object PublicKeyCheck {
    const val STAGING_REF = "your-staging-project-ref"
    const val PRODUCTION_REF = "your-production-project-ref"

    fun isAnonFor(key: String, projectRef: String): Boolean {
        val segments = key.trim().split('.')
        // A JWT must have exactly three non-empty dot-separated segments, or it is rejected before
        // any decoding.
        if (segments.size != 3 || segments.any { it.isEmpty() }) return false
        // The payload is base64url, so it is mapped to the standard alphabet and padded to a
        // multiple of four; a 10-character segment gets two "=" characters.
        val payload = segments[1]
            .replace('-', '+')
            .replace('_', '/')
            .let { it + "=".repeat((4 - it.length % 4) % 4) }
        // A null decode result rejects the key.
        val bytes = StrictBase64.decode(payload) ?: return false
        val claims = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (e: Exception) {
            return false
        }
        // optString yields an empty string for a missing claim, so a key without a role never
        // matches "anon".
        return claims.optString("role") == "anon" && claims.optString("ref") == projectRef
    }
}

/*
 * One entry of a fetched job list: a job that parsed, or one that didn't, with its id when known.
 */
package app.velox.printagent.proto.cloud

sealed class ParsedJob {
    data class Ok(val job: CloudJob) : ParsedJob()

    data class Malformed(val id: String?, val reason: String) : ParsedJob()
}

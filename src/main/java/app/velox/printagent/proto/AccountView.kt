package app.velox.printagent.proto

/**
 * What an account affordance shows. `emailKnown` lets callers decide whether a
 * secondary hint line is needed, without re-deriving the fallback rules.
 */
data class AccountView(
    val initial: String,
    val showLoginIcon: Boolean,
    val title: String,
    val hint: String,
    val emailKnown: Boolean,
)

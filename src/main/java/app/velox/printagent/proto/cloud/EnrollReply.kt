/*
 * Models the enrollment outcome as a sealed hierarchy, so a `when` over it must handle Enrolled,
 * NameRequired and Conflict, and only Enrolled carries an AgentIdentity.
 */
package app.velox.printagent.proto.cloud

/**
 * Результат enrollment. Либо привязка создана ([Enrolled]), либо нужно вмешательство
 * оператора:
 * - [NameRequired] — нужно спросить имя точки, показав варианты сервера.
 * - [Conflict] — конфликт имени или ключа агента.
 */
sealed class EnrollReply {
    /**
     * Success case: the two nullable fields let an enrolled agent still report a name conflict or
     * a same-name point to the operator without blocking enrollment.
     */
    data class Enrolled(
        val identity: AgentIdentity,
        /** Конфликт имени, о котором стоит сказать оператору; `null`, если его нет. */
        val nameConflict: PointConflictInfo? = null,
        /** Сведения о точке с таким же именем (см. [SameNameInfo]); `null`, если их нет. */
        val sharedName: SameNameInfo? = null,
    ) : EnrollReply()

    /** Нужно спросить имя точки у оператора; [names] — варианты, предложенные сервером. */
    data class NameRequired(val names: List<PointNameChoice>) : EnrollReply()

    /** Конфликт имени или ключа агента. */
    data class Conflict(val info: PointConflictInfo) : EnrollReply()
}

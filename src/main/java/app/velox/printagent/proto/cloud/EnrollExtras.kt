package app.velox.printagent.proto.cloud

/** Дополнительные параметры enrollment. Все поля опциональны.
 *
 *  @param resolution ответ оператора на конфликт точки (см. [PointResolution]).
 *  @param deviceName имя устройства для отображения в карточке точки в облаке. */
data class EnrollExtras(
    val deviceModel: String?,
    val deviceKey: String?,
    val resolution: PointResolution? = null,
    val deviceName: String? = null,
)

/*
 * A three-way answer that keeps UNKNOWN apart from YES and NO.
 */
package app.velox.printagent.proto

enum class SppSupport { YES, NO, UNKNOWN }

package app.velox.printagent.proto

/**
 * Tom semântico de uma leitura do painel do operador.
 */
enum class Tone { OK, INFO, WARN, ERROR }

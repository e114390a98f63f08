/*
 * Picks the setup step from SetupFacts in order: login, printer, then test. DONE shares number 3
 * with TEST.
 */
package app.velox.printagent.proto

enum class SetupStep(val number: Int) {
    LOGIN(1),
    PRINTER(2),
    TEST(3),
    DONE(3),
    ;

    companion object {
        fun of(f: SetupFacts): SetupStep = when {
            !f.linked || f.forceLogin -> LOGIN
            !f.hasDestination || f.redoPrinter -> PRINTER
            !f.confirmed -> TEST
            else -> DONE
        }
    }
}

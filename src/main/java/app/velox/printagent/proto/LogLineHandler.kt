/*
 * Posts each received line to the activity's ui handler, where the line is appended to the log.
 */
package app.velox.printagent.proto

class LogLineHandler(private val activity: SetupActivity) : (String) -> Unit {
    override fun invoke(line: String) {
        activity.ui.post {
            activity.log.append(line)
        }
    }
}

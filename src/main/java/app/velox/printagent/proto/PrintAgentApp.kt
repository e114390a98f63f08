/*
 * Starts AgentRuntime with the application when the process is created.
 */
package app.velox.printagent.proto

import android.app.Application

class PrintAgentApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AgentRuntime.init(this)
    }
}

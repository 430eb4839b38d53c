// Stand-in for the remote log server's client: configure() keeps the identity and the URL, and each
// report is written to android.util.Log instead of being sent; nothing goes over the network.
package unnamed

import android.app.Activity
import android.util.Log

enum class LogChannel { GENERAL }

enum class LogLevel(val priority: Int) {
    DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR)
}

/** Told on the activity that made it when a configuration is in force. */
class ConfigCallback(private val activity: Activity) {
    fun onConfigured(settings: Map<String, Any?>) {
        Log.i(LogManager.TAG, "logger configured on ${activity.localClassName}: $settings")
    }
}

object LoggerConfig {
    /** Settings: the servers' addresses, from system properties, else this machine. */
    val sandboxUrl: String = System.getProperty("logger.sandboxUrl", "http://localhost:8080/sandbox/logs")
    val prodUrl: String = System.getProperty("logger.prodUrl", "http://localhost:8080/logs")

    private var settings: Map<String, Any?> = emptyMap()
    val username: String? get() = settings["username"] as String?

    fun configure(
        advertisingId: String?,
        agent: String,
        appSiteId: String,
        appVersion: String,
        username: String,
        accessToken: String,
        serverUrl: String,
        useSandbox: Boolean,
        consentConfirmed: Boolean,
        callback: ConfigCallback,
    ) {
        settings = mapOf(
            "advertisingId" to advertisingId, "agent" to agent, "appSiteId" to appSiteId,
            "appVersion" to appVersion, "username" to username, "accessToken" to accessToken,
            "serverUrl" to serverUrl, "useSandbox" to useSandbox, "consentConfirmed" to consentConfirmed,
        )
        callback.onConfigured(settings)
    }
}

class LogManager private constructor() {
    fun reportLog(message: String, channel: LogChannel, level: LogLevel, extra: Map<String?, String> = emptyMap()) {
        Log.println(level.priority, TAG, "[$channel] $message $extra user=${LoggerConfig.username}")
    }

    fun reportAnonymousLog(message: String, channel: LogChannel, level: LogLevel, extra: Map<String?, String> = emptyMap()) {
        Log.println(level.priority, TAG, "[$channel] $message $extra")
    }

    companion object {
        const val TAG = "RemoteLogger"
        private val instance = LogManager()

        fun instance() = instance
    }
}

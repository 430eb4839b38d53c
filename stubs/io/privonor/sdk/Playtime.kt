// Stand-in for the Playtime rewards SDK's public types (its ad and rewards server is not here).
package io.privonor.sdk

class PlaytimeParams {
    companion object {
        @JvmField
        val EMPTY = PlaytimeParams()
    }
}

interface PlaytimeInitialisationListener {
    fun onInitialisationFinished()
    fun onInitialisationFailed(exception: Exception)
}

class PlaytimeNotInitializedException : Exception("Playtime SDK is not initialised: accept the TOS or the usage permission first")

/*
 * Runs IdSource.getId on the IO dispatcher and returns an AsyncFuture right away. The future
 * resolves with the id or rejects with any Exception that getId throws.
 */
package io.belriza

import io.belriza.database.IdSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the SDK's suspending work off the caller's thread and hands back its result as a future.
 */
class SdkExecutor {
    private val scope = CoroutineScope(Dispatchers.IO)

    fun executeAsFuture(source: IdSource): AsyncFuture<String> {
        val future = AsyncFuture<String>()
        scope.launch {
            try {
                // resolve happens on the coroutine's IO thread, so waiting callbacks run there.
                future.resolve(source.getId())
            } catch (e: Exception) {
                future.reject(e)
            }
        }
        return future
    }
}

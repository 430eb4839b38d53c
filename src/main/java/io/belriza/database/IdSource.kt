/*
 * Suspending source of the user id, which SdkExecutor runs inside an IO coroutine.
 */
package io.belriza.database

/** Where the SDK's user id comes from. */
interface IdSource {
    suspend fun getId(): String
}

/*
 * Hands every caller one cached AsyncFuture, created on first use from sdk.executeAsFuture with an
 * IdProvider. IdProvider returns the id loaded from the database, or generates a random UUID,
 * stores it and returns it.
 */
package io.belriza

import android.content.Context
import io.belriza.database.DatabaseInterface
import io.belriza.database.IdSource
import java.util.UUID
import kotlinx.coroutines.runBlocking

class FutureCache {

    private var future: AsyncFuture<String>? = null

    /**
     * Synchronized so that concurrent first calls create only one future. Once it exists, later
     * context, sdk and database arguments are ignored.
     */
    @Synchronized
    fun loadFuture(context: Context, sdk: SdkExecutor, databaseInterface: DatabaseInterface): AsyncFuture<String> {
        if (future == null) {
            future = sdk.executeAsFuture(IdProvider(context, databaseInterface))
        }
        return future!!
    }

    class IdProvider(private val context: Context, val databaseInterface: DatabaseInterface) : IdSource {

        /** Returns the stored id, or creates, stores and returns a new random one. */
        override suspend fun getId(): String {
            return runBlocking {
                // Each dao is closed by use right after its single read or write.
                val prefId = databaseInterface.idDao().use {
                    it.loadId()
                }
                if (prefId != null) {
                    return@runBlocking prefId
                }

                // Reached only when no id is stored. The new id is saved before returning so later
                // calls load it.
                val id = UUID.randomUUID().toString()
                databaseInterface.idDao().use {
                    it.storeId(id)
                }

                return@runBlocking id
            }
        }
    }
}

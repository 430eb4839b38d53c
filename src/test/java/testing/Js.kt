/*
 * Test helpers that capture what JS would see. JsPromise records a React promise's outcome and
 * lets a test wait for it. recorder builds a proxy listener that writes down each call. logs and
 * awaitLog read Robolectric's ShadowLog by tag.
 */
package testing

import com.facebook.react.bridge.Promise
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** What JS receives from one promise. */
class JsPromise : Promise {
    /**
     * Counted down by resolve or by reject, so await returns after the first settlement. Later
     * calls still overwrite value or code.
     */
    private val settled = CountDownLatch(1)
    var value: Any? = null
    /**
     * After await, a null code means the promise resolved. The message is not kept.
     */
    var code: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String?, message: String?) {
        this.code = code
        settled.countDown()
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)

    fun await(): JsPromise {
        // Fails with "promise not settled" if nothing arrives within five seconds.
        check(settled.await(5, TimeUnit.SECONDS)) { "promise not settled" }
        return this
    }
}

/** A listener of type T that records each call as "name[args]". */
inline fun <reified T> recorder(calls: MutableList<String>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        synchronized(calls) { calls += method.name + (args?.toList() ?: "") }
        // Every proxied method returns null.
        null
    } as T

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** Waits for a log entry of the tag that holds the text, as JS would wait for an event. */
fun awaitLog(tag: String, text: String): String {
    // Polls every 10 ms for up to five seconds and returns the first message that contains the
    // text.
    val until = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < until) {
        logs(tag).firstOrNull { text in it }?.let { return it }
        Thread.sleep(10)
    }
    // The message lists every log line of the tag, so a near miss is easy to spot.
    throw AssertionError("no $tag log with $text in ${logs(tag)}")
}

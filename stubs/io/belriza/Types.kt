// Stand-in for the BelriZa attribution SDK's value and listener types (its server is not here).
package io.belriza

import android.net.Uri
import java.util.Date
import java.util.UUID

enum class PlatformType { REACT_NATIVE }

enum class UserIdSource { BelriZa, NoUserId }

enum class AdFormat { Banner, Interstitial, Rewarded, RewardedInterstitial, AppOpen, Native }

data class Money(val amount: Double, val currency: String)

class AdvertiserIdInfo(val advertiserId: String?, val isLimitedAdTracking: Boolean)

class AdImpression(format: String?, adUnitId: String?) {
    private val fields = linkedMapOf<String, Any?>("format" to format, "adUnitId" to adUnitId)

    constructor(format: AdFormat, adUnitId: String?) : this(format.name, adUnitId)

    private fun set(key: String, value: Any?) = apply { fields[key] = value }

    fun setRevenue(revenue: Money) = set("revenue", revenue)
    fun setNetwork(network: String?) = set("network", network)
    fun setPlacement(placement: String?) = set("placement", placement)
    fun setTestGroup(testGroup: String?) = set("testGroup", testGroup)
    fun setSegmentName(segmentName: String?) = set("segmentName", segmentName)
    fun setInstanceName(instanceName: String?) = set("instanceName", instanceName)
    fun setBundleId(bundleId: String?) = set("bundleId", bundleId)

    override fun toString() = "AdImpression$fields"
}

class UserEvent(private val name: String) {
    private val dimensions = linkedMapOf<String, String?>()
    private val measures = linkedMapOf<String, Any>()

    fun addDimension(key: String, value: String?) {
        dimensions[key] = value
    }

    fun setCount(count: Double) {
        measures["count"] = count
    }

    fun setSeconds(seconds: Double) {
        measures["seconds"] = seconds
    }

    fun setMilliseconds(milliseconds: Double) {
        measures["milliseconds"] = milliseconds
    }

    fun setValue(value: Money) {
        measures["value"] = value
    }

    override fun toString() = "UserEvent($name, dimensions=$dimensions, measures=$measures)"
}

class AttributionResponse(
    val userId: UUID,
    val installId: UUID,
    val userType: String,
    val type: String,
    val campaign: Campaign,
    val channel: Channel,
    val network: IdString,
    val sourceId: String?,
    val sourceBundleId: String?,
    val sourcePlacement: String?,
    val adsetId: String?,
    val recruiter: Recruiter?,
    val createdAt: Date,
) {
    open class IdString(val id: Int, val name: String)

    class Campaign(id: Int, name: String, val type: String) : IdString(id, name)

    class Channel(id: Int, name: String, val isIncent: Boolean) : IdString(id, name)

    class Recruiter(val advertiserId: String, val userId: String, val packageId: String, val platform: String)
}

open class RetargetingParameters(val uri: Uri?, val parameters: Map<String, String>, private val alreadyInstalled: Boolean) {
    val promotionParameter: String? get() = parameters["promotion"]

    fun wasAlreadyInstalled() = alreadyInstalled
}

/** Read from the launch link at once; validate() checks it against the attribution. */
class PreliminaryRetargetingParameters(
    uri: Uri?,
    parameters: Map<String, String>,
    alreadyInstalled: Boolean,
    private val attribution: () -> AsyncFuture<AttributionResponse>,
) : RetargetingParameters(uri, parameters, alreadyInstalled) {
    /** A link is valid when it carries parameters. */
    fun validate(): AsyncFuture<ValidateResult> = attribution().then {
        val valid = parameters.isNotEmpty()
        ValidateResult(it, valid, if (valid) RetargetingParameters(uri, parameters, wasAlreadyInstalled()) else null)
    }

    class ValidateResult(
        private val attribution: AttributionResponse,
        val isValid: Boolean,
        private val parameters: RetargetingParameters?,
    ) {
        fun attributionResponse() = attribution
        fun validParameters() = parameters
    }
}

interface AttributionListener {
    fun onAttributionReceived(attribution: AttributionResponse)
}

interface RetargetingParametersListener {
    fun onRetargetingParametersReceived(parameters: RetargetingParameters)
}

interface PreliminaryRetargetingParametersListener {
    fun onPreliminaryRetargetingParametersReceived(parameters: PreliminaryRetargetingParameters)
}

/** A future of what this one's value becomes; a failure passes on. */
internal fun <A, B> AsyncFuture<A>.then(transform: (A) -> B): AsyncFuture<B> {
    val next = AsyncFuture<B>()
    registerPromiseCallback(object : Promise<A> {
        override fun resolve(result: A) {
            try {
                next.resolve(transform(result))
            } catch (e: Exception) {
                next.reject(e)
            }
        }

        override fun reject(throwable: Throwable) = next.reject(throwable)
    })
    return next
}

// Stand-in for the BelriZa attribution SDK (its server is not here): the user id is made once and
// kept in the SDK's database, the attribution is an organic one for that id, retargeting comes from
// the launch link of the activity it is built on, and events, impressions and settings are logged.
package io.belriza

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.util.Log
import io.belriza.database.DatabaseInterface
import java.util.Date
import java.util.UUID

abstract class SdkBuilder(private val context: Context, private val appToken: String) {
    private val settings = linkedMapOf<String, Any?>()

    private fun keep(key: String, value: Any?) = apply { settings[key] = value }

    fun setTrackingId(appId: String, appSecret: String) = keep("trackingId", appId).keep("trackingSecret", appSecret)
    fun setInactivityTimeFrame(seconds: Long) = keep("inactivityTimeFrame", seconds)
    fun setReAttributionTimeFrame(seconds: Long) = keep("reAttributionTimeFrame", seconds)
    fun setEnableFirebaseIntegration(enabled: Boolean) = keep("firebaseIntegration", enabled)
    fun setReFetchReAttributionDelaySeconds(seconds: Long) = keep("reFetchReAttributionDelaySeconds", seconds)
    fun setCustomUserId(userId: String?) = keep("customUserId", userId)
    fun setAutomaticInAppPurchaseTracking(enabled: Boolean) = keep("automaticInAppPurchaseTracking", enabled)
    fun setPlatformType(platformType: PlatformType) = keep("platformType", platformType)

    fun build(): BelriZaSdk {
        val launchLink = (context as? Activity)?.intent?.data
        return BelriZaSdk(context.applicationContext, appToken, launchLink, settings)
    }
}

class BelriZaSdkBuilder(context: Context, appToken: String) : SdkBuilder(context, appToken)

class BelriZaSdk internal constructor(
    private val context: Context,
    private val appToken: String,
    private val launchLink: Uri?,
    settings: Map<String, Any?>,
) {
    private val settings = settings.toMutableMap()
    private val database = DatabaseInterface(context)
    private val executor = SdkExecutor()
    private val futureCache = FutureCache()
    private val createdAt = Date()
    private val linkParameters = launchLink?.let { uri ->
        uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
    }
    private val preliminary = linkParameters?.let {
        PreliminaryRetargetingParameters(launchLink, it, true, ::getAttribution)
    }

    init {
        Log.i(TAG, "started for $appToken with ${settings - "trackingSecret"}")
    }

    private fun keep(key: String, value: Any?) {
        settings[key] = value
        Log.i(TAG, "$key = $value")
    }

    fun getUserId(): AsyncFuture<String> = futureCache.loadFuture(context, executor, database)

    fun getAttribution(): AsyncFuture<AttributionResponse> = getUserId().then { id ->
        val organic = AttributionResponse.IdString(0, "organic")
        AttributionResponse(
            UUID.fromString(id), UUID.nameUUIDFromBytes("$appToken:$id".toByteArray()), "new", "organic",
            AttributionResponse.Campaign(0, "organic", "organic"), AttributionResponse.Channel(0, "organic", false),
            organic, null, null, null, null, null, createdAt,
        )
    }

    fun getRetargetingParameters(): AsyncFuture<RetargetingParameters?> =
        AsyncFuture.resolved(linkParameters?.let { RetargetingParameters(launchLink, it, true) })

    fun getPreliminaryRetargetingParameters(): PreliminaryRetargetingParameters? = preliminary

    fun getTestGroupId(): AsyncFuture<Int> = getUserId().then { Math.floorMod(it.hashCode(), 100) }

    fun getAdvertiserIdInfo(): AsyncFuture<AdvertiserIdInfo> {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val advertiserId = androidId?.let { UUID.nameUUIDFromBytes(it.toByteArray()).toString() }
        return AsyncFuture.resolved(AdvertiserIdInfo(advertiserId, androidId == null))
    }

    fun createAffiliateLink(affiliateCode: String?): AsyncFuture<String> = AsyncFuture.resolved(
        Uri.Builder().scheme("belriza").authority("affiliate").appendPath(appToken)
            .appendQueryParameter("code", affiliateCode).build().toString()
    )

    fun registerAttributionListener(listener: AttributionListener) {
        getAttribution().then { listener.onAttributionReceived(it) }
    }

    fun registerRetargetingParametersListener(listener: RetargetingParametersListener) {
        getRetargetingParameters().then { params -> params?.let { listener.onRetargetingParametersReceived(it) } }
    }

    fun registerPreliminaryRetargetingParametersListener(listener: PreliminaryRetargetingParametersListener) {
        preliminary?.let { listener.onPreliminaryRetargetingParametersReceived(it) }
    }

    fun publishEvent(event: UserEvent) {
        Log.i(TAG, "event $event")
    }

    fun forwardAdImpression(impression: AdImpression): AsyncFuture<Any?> {
        Log.i(TAG, "impression $impression")
        return AsyncFuture.resolved(null)
    }

    fun integrateWithIronSource(link: String) = keep("ironSourceLink", link)

    fun integrateWithIronSource(source: UserIdSource): AsyncFuture<String> {
        keep("ironSourceUserIdSource", source)
        return if (source == UserIdSource.BelriZa) getUserId() else AsyncFuture.resolved<String>(null)
    }

    fun setCustomUserId(userId: String?): AsyncFuture<Any?> {
        keep("customUserId", userId)
        return AsyncFuture.resolved(null)
    }

    fun setFirebaseAppInstanceId(instanceId: String?): AsyncFuture<Any?> {
        keep("firebaseAppInstanceId", instanceId)
        return AsyncFuture.resolved(null)
    }

    fun setAutomaticInAppPurchaseTracking(enabled: Boolean) = keep("automaticInAppPurchaseTracking", enabled)

    fun shutdown() {
        database.close()
        Log.i(TAG, "shut down")
    }

    private companion object {
        const val TAG = "BelriZaSdk"
    }
}

/*
 * Exposes an attribution and retargeting SDK to React Native JavaScript: it builds and holds one
 * SDK instance, forwards JS calls to it, and turns SDK results and listener callbacks into bridge
 * maps. Async SDK futures are adapted to React promises through resolveFutureWithMapper, with
 * optional result mappers that convert SDK objects into WritableMaps. initialize must succeed
 * before any other call, because every call reaches the SDK through getSdk, and shutdown clears it
 * again. Preliminary retargeting parameters are returned at once tagged with a counter-based
 * callbackId, and their later validation outcome is emitted as a device event carrying the same
 * id.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.belriza.AdFormat;
import io.belriza.AdImpression;
import io.belriza.AdvertiserIdInfo;
import io.belriza.AsyncFuture;
import io.belriza.AttributionListener;
import io.belriza.AttributionResponse;
import io.belriza.BelriZaSdk;
import io.belriza.BelriZaSdkBuilder;
import io.belriza.Money;
import io.belriza.PlatformType;
import io.belriza.PreliminaryRetargetingParameters;
import io.belriza.PreliminaryRetargetingParametersListener;
import io.belriza.RetargetingParameters;
import io.belriza.RetargetingParametersListener;
import io.belriza.SdkBuilder;
import io.belriza.UserEvent;
import io.belriza.UserIdSource;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bridges the BelriZa SDK to React Native. Every method that takes a Promise settles it,
 * rejecting with "EUNSPECIFIED" when the SDK is not initialized or anything throws. SDK callbacks
 * are re-emitted to JS as device events.
 */
public class ReactBelriZaModule implements AttributionListener, RetargetingParametersListener, PreliminaryRetargetingParametersListener {

    /**
     * Used only to look up the JS device event emitter when SDK callbacks and validation results
     * are pushed to JavaScript.
     */
    public final ReactApplicationContext reactContext;
    /**
     * Stays null until initialize completes and is set back to null by shutdown; every forwarding
     * method reads it through getSdk rather than directly.
     */
    public BelriZaSdk sdk;
    /**
     * Static, so ids keep increasing across module instances; incrementAndGet makes the first id 1
     * and keeps ids distinct even when validations start on different threads.
     */
    public static final AtomicInteger callbackCounter = new AtomicInteger(0);

    public ReactBelriZaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        this.sdk = null;
    }

    /**
     * Copies the field into a local once so the null check and the returned value refer to the
     * same instance even if shutdown clears the field meanwhile.
     */
    public final BelriZaSdk getSdk() throws SdkNotInitializedException {
        BelriZaSdk currentSdk = sdk;
        if (currentSdk == null) {
            throw new SdkNotInitializedException();
        }
        return currentSdk;
    }

    /**
     * The message is the exception class name, a colon and the message, for example
     * "java.lang.IllegalStateException: boom"; a null message becomes the text "null" through
     * string concatenation.
     */
    public static void rejectWithError(Promise promise, Throwable tw) {
        promise.reject("EUNSPECIFIED", tw.getClass().getName() + ": " + tw.getMessage(), tw);
    }

    /**
     * Shared base for the campaign, channel and network maps, which all carry the same id and name
     * keys.
     */
    public static WritableMap idStringToMap(AttributionResponse.IdString idString) {
        WritableMap map = new WritableNativeMap();
        map.putInt("id", idString.getId());
        map.putString("name", idString.getName());
        return map;
    }

    /**
     * Extends the id/name map with the campaign type; the campaign is passed straight to
     * idStringToMap, so it is handled as an IdString.
     */
    public static WritableMap campaignToMap(AttributionResponse.Campaign campaign) {
        WritableMap map = idStringToMap(campaign);
        map.putString("type", campaign.getType());
        return map;
    }

    /**
     * Extends the id/name map with the channel's incent flag.
     */
    public static WritableMap channelToMap(AttributionResponse.Channel channel) {
        WritableMap map = idStringToMap(channel);
        map.putBoolean("incent", channel.isIncent());
        return map;
    }

    /**
     * Lowercases the string forms of the user and install ids. Optional fields are written as
     * explicit nulls rather than left out, so JS always sees every key.
     */
    public static WritableMap attributionResponseToMap(AttributionResponse attr) {
        WritableMap map = new WritableNativeMap();
        map.putString("userId", attr.getUserId().toString().toLowerCase());
        map.putString("installId", attr.getInstallId().toString().toLowerCase());
        map.putString("userType", attr.getUserType());
        map.putString("type", attr.getType());
        map.putMap("campaign", campaignToMap(attr.getCampaign()));
        map.putMap("channel", channelToMap(attr.getChannel()));
        map.putMap("network", idStringToMap(attr.getNetwork()));

        if (attr.getSourceId() != null) {
            map.putString("sourceId", attr.getSourceId());
        } else {
            map.putNull("sourceId");
        }

        if (attr.getSourceBundleId() != null) {
            map.putString("sourceBundleId", attr.getSourceBundleId());
        } else {
            map.putNull("sourceBundleId");
        }

        if (attr.getSourcePlacement() != null) {
            map.putString("sourcePlacement", attr.getSourcePlacement());
        } else {
            map.putNull("sourcePlacement");
        }

        if (attr.getAdsetId() != null) {
            map.putString("adsetId", attr.getAdsetId());
        } else {
            map.putNull("adsetId");
        }

        AttributionResponse.Recruiter recruiter = attr.getRecruiter();
        if (recruiter != null) {
            WritableMap rmap = new WritableNativeMap();
            rmap.putString("advertiserId", recruiter.getAdvertiserId());
            rmap.putString("userId", recruiter.getUserId());
            rmap.putString("packageId", recruiter.getPackageId());
            rmap.putString("platform", recruiter.getPlatform());
            map.putMap("recruiter", rmap);
        } else {
            map.putNull("recruiter");
        }

        // The bridge map has no long type, so the timestamp from getTime() is sent as a double.
        map.putDouble("createdAt", attr.getCreatedAt().getTime());
        return map;
    }

    /**
     * Returns null for null input; preliminaryToMap and the retargeting listener depend on this to
     * pass a missing value through to JS.
     */
    public static WritableMap retargetingToMap(RetargetingParameters params) {
        if (params == null) {
            return null;
        }

        WritableMap map = new WritableNativeMap();
        map.putBoolean("wasAlreadyInstalled", params.wasAlreadyInstalled());

        if (params.getUri() != null) {
            map.putString("uri", params.getUri().toString());
        } else {
            map.putNull("uri");
        }

        // Copies each parameter entry as a string into a nested map; an empty parameter map yields
        // an empty nested map, not null.
        WritableMap mapParams = new WritableNativeMap();
        for (Map.Entry<String, String> param : params.getParameters().entrySet()) {
            mapParams.putString(param.getKey(), param.getValue());
        }
        map.putMap("parameters", mapParams);

        if (params.getPromotionParameter() != null) {
            map.putString("promotion", params.getPromotionParameter());
        } else {
            map.putNull("promotion");
        }

        return map;
    }

    /**
     * The single value argument serves both as the measure and as money. For example, unit
     * "seconds", currency "USD" and value 2.5 give setSeconds(2.5) and a Money of 2.5 USD. An
     * unknown or null unit records no measure, and a null currency records no money.
     */
    public final UserEvent buildUserEvent(String eventName, ReadableMap dimensionsMap, double value, String unitString, String currencyString) {
        UserEvent userEvent = new UserEvent(eventName);
        // Each dimension is read with getString and added under its own key; an empty map adds no
        // dimensions.
        ReadableMapKeySetIterator keysIt = dimensionsMap.keySetIterator();
        while (keysIt.hasNextKey()) {
            String dimensionKey = keysIt.nextKey();
            String dimension = dimensionsMap.getString(dimensionKey);
            userEvent.addDimension(dimensionKey, dimension);
        }

        if (unitString != null) {
            switch (unitString) {
                case "count":
                    userEvent.setCount(value);
                    break;
                case "seconds":
                    userEvent.setSeconds(value);
                    break;
                case "milliseconds":
                    userEvent.setMilliseconds(value);
                    break;
                default:
                    break;
            }
        }

        if (currencyString != null) {
            Money currencyValue = new Money(value, currencyString);
            userEvent.setValue(currencyValue);
        }

        return userEvent;
    }

    /**
     * Unwraps ContextWrapper base contexts recursively and falls back to getApplicationContext
     * when that differs from the context itself. The Application check must come first because an
     * Application is itself a ContextWrapper and would otherwise be unwrapped past. Null, or a
     * context that is its own application context without being an Application, gives null.
     */
    public final Application findApplication(Context context) {
        if (context instanceof Application) {
            return (Application) context;
        } else if (context instanceof ContextWrapper) {
            return findApplication(((ContextWrapper) context).getBaseContext());
        } else if (context != null && context != context.getApplicationContext()) {
            return findApplication(context.getApplicationContext());
        } else {
            return null;
        }
    }

    /**
     * Converts an SDK future's value into something a React promise can carry, such as a
     * WritableMap.
     */
    public interface ResultMapper {
        Object apply(Object result);
    }

    // Used to resolve a promise with null regardless of the future's value.
    public static Object discardResult(Object result) {
        return null;
    }

    /**
     * Resolves with the future's value unchanged.
     */
    public final void resolvePromise(Promise promise, AsyncFuture<?> future) {
        resolveFutureWithMapper(promise, future, null);
    }

    public final void resolveFutureWithNull(final Promise promise, AsyncFuture<?> future) {
        resolveFutureWithMapper(promise, future, ReactBelriZaModule::discardResult);
    }

    /**
     * A null mapper passes the value through as it is. SDK rejections are forwarded through
     * rejectWithError, so JS receives the same error code as for synchronous failures.
     */
    public final void resolveFutureWithMapper(final Promise promise, AsyncFuture<?> future, final ResultMapper mapper) {
        future.registerPromiseCallback(new io.belriza.Promise() {
            @Override
            public void resolve(Object result) {
                promise.resolve(mapper != null ? mapper.apply(result) : result);
            }

            @Override
            public void reject(Throwable throwable) {
                rejectWithError(promise, throwable);
            }
        });
    }

    /**
     * Builds the retargeting map, tags it with a fresh callbackId and starts validation. The map
     * is returned before validation finishes, and the outcome is later emitted as an event with
     * the same callbackId so JS can match the two. Null params return null without starting
     * validation or using up an id.
     */
    public final WritableMap preliminaryToMap(PreliminaryRetargetingParameters params) {
        WritableMap map = retargetingToMap(params);
        if (params == null || map == null) {
            return null;
        }

        final int callbackId = callbackCounter.incrementAndGet();
        map.putInt("callbackId", callbackId);

        params.validate().registerPromiseCallback(new io.belriza.Promise<PreliminaryRetargetingParameters.ValidateResult>() {
            @Override
            public void resolve(PreliminaryRetargetingParameters.ValidateResult validateResult) {
                // The success event carries the attribution, the validity flag and the validated
                // parameters, or null parameters when there are none.
                WritableMap args = new WritableNativeMap();
                args.putMap("attribution", attributionResponseToMap(validateResult.attributionResponse()));
                args.putBoolean("valid", validateResult.isValid());
                WritableMap rawParams = retargetingToMap(validateResult.validParameters());
                if (rawParams != null) {
                    args.putMap("parameters", rawParams);
                } else {
                    args.putNull("parameters");
                }
                args.putInt("callbackId", callbackId);
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("belriZaPreliminaryRetargetingParametersValidated", args);
            }

            @Override
            public void reject(Throwable throwable) {
                // Builds one message from the whole cause chain, for example "A: 'x'\ncaused by B:
                // 'y'", so JS sees nested failures that a single getMessage would hide.
                WritableMap args = new WritableNativeMap();
                StringBuilder message = new StringBuilder();
                Throwable tw = throwable;
                while (tw != null) {
                    message.append(tw.getClass().getName()).append(": '").append(tw.getMessage()).append('\'');
                    tw = tw.getCause();
                    if (tw != null) {
                        message.append("\ncaused by ");
                    }
                }
                args.putString("exception", message.toString());
                args.putInt("callbackId", callbackId);
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("belriZaPreliminaryRetargetingParametersValidationFailed", args);
            }
        });

        return map;
    }

    /**
     * Resolves with the future's raw value.
     */
    public void createAffiliateLink2(String affiliateCode, Promise promise) {
        try {
            resolvePromise(promise, getSdk().createAffiliateLink(affiliateCode));
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * Known format strings map to AdFormat constants, and any other string is kept as a raw format
     * through the other constructor. A null formatStr throws in the string switch, and that
     * exception is caught and rejects the promise.
     */
    public void forwardAdImpression(String formatStr, String adUnitId, String networkId, String placement, String testId, String localTestId, String mediationNetwork, String mediationPlacement, double revenueValue, String revenueCurrency, Promise promise) {
        try {
            BelriZaSdk concreteSdk = getSdk();
            AdFormat format = null;
            switch (formatStr) {
                case "banner":
                    format = AdFormat.Banner;
                    break;
                case "interstitial":
                    format = AdFormat.Interstitial;
                    break;
                case "rewarded":
                    format = AdFormat.Rewarded;
                    break;
                case "rewarded_interstitial":
                    format = AdFormat.RewardedInterstitial;
                    break;
                case "app_open":
                    format = AdFormat.AppOpen;
                    break;
                case "native":
                    format = AdFormat.Native;
                    break;
                default:
                    break;
            }

            AdImpression impression = null;
            if (format == null) {
                impression = new AdImpression(formatStr, adUnitId);
            } else {
                impression = new AdImpression(format, adUnitId);
            }

            // Revenue is attached only when a currency is given; otherwise revenueValue is
            // ignored.
            if (revenueCurrency != null) {
                impression = impression.setRevenue(new Money(revenueValue, revenueCurrency));
            }

            // Arguments are mapped as they stand: testId to setTestGroup, localTestId to
            // setSegmentName, mediationNetwork to setInstanceName and mediationPlacement to
            // setBundleId. The promise resolves with null once the future completes.
            AsyncFuture<?> result = concreteSdk.forwardAdImpression(
                    impression
                            .setNetwork(networkId)
                            .setPlacement(placement)
                            .setTestGroup(testId)
                            .setSegmentName(localTestId)
                            .setInstanceName(mediationNetwork)
                            .setBundleId(mediationPlacement));

            resolveFutureWithNull(promise, result);
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * Converts the advertiser id and its limited-tracking flag into a map for JS.
     */
    public static WritableMap advertiserIdInfoToMap(AdvertiserIdInfo advId) {
        WritableMap map = new WritableNativeMap();
        map.putString("advertiserId", advId.getAdvertiserId());
        map.putBoolean("isLimitedAdTracking", advId.isLimitedAdTracking());
        return map;
    }

    public void getAdvertiserIdInfo2(Promise promise) {
        try {
            // The mapper casts the future's value to AdvertiserIdInfo before converting it.
            resolveFutureWithMapper(promise, getSdk().getAdvertiserIdInfo(), (obj -> advertiserIdInfoToMap((AdvertiserIdInfo) obj)));
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    public void getAttribution2(Promise promise) {
        try {
            resolveFutureWithMapper(promise, getSdk().getAttribution(), (obj -> attributionResponseToMap((AttributionResponse) obj)));
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * Resolves synchronously with the tagged map, or null; the validation outcome arrives only
     * through the two validation events.
     */
    public void getPreliminaryRetargetingParameters2(Promise promise) {
        try {
            promise.resolve(preliminaryToMap(getSdk().getPreliminaryRetargetingParameters()));
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    public void getRetargetingParameters2(Promise promise) {
        try {
            resolveFutureWithMapper(promise, getSdk().getRetargetingParameters(), (obj -> retargetingToMap((RetargetingParameters) obj)));
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    public void getTestGroupId2(Promise promise) {
        try {
            resolvePromise(promise, getSdk().getTestGroupId());
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    public void getUserId2(Promise promise) {
        try {
            resolvePromise(promise, getSdk().getUserId());
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * Prefers the activity. Without one, it searches for the Application through the context, and
     * if neither is found it throws, which rejects the promise.
     */
    public void initialize(Activity reactActivity, Context context, String appToken, String stagingEnvironmentAppId, String stagingEnvironmentAppSecret, double inactivityTimeFrame, double reAttributionTimeFrame, double reFetchReAttributionDelaySeconds, double enableFirebaseIntegration, String customUserId, boolean disableAutomaticInAppPurchaseTracking, Promise promise) {
        try {
            SdkBuilder builder = null;

            if (reactActivity != null) {
                builder = new BelriZaSdkBuilder(reactActivity, appToken);
            } else {
                Application application = findApplication(context);
                if (application != null) {
                    builder = new BelriZaSdkBuilder(application, appToken);
                } else {
                    throw new RuntimeException("Could neither find an activity or the application object");
                }
            }

            // Staging credentials are applied only when both the id and the secret are present.
            if (stagingEnvironmentAppId != null && stagingEnvironmentAppSecret != null) {
                builder.setTrackingId(stagingEnvironmentAppId, stagingEnvironmentAppSecret);
            }

            // Zero or negative values keep the SDK default; fractional values are truncated by the
            // long cast, so 2.9 becomes 2.
            if (inactivityTimeFrame > 0) {
                builder.setInactivityTimeFrame((long) inactivityTimeFrame);
            }

            if (reAttributionTimeFrame > 0) {
                builder.setReAttributionTimeFrame((long) reAttributionTimeFrame);
            }

            // -1 keeps the SDK default, 1 enables the integration, and any other number disables
            // it.
            if (enableFirebaseIntegration != -1) {
                builder.setEnableFirebaseIntegration(enableFirebaseIntegration == 1);
            }

            // The threshold is -2, so -1 and 0 are passed to the SDK while -2 and below keep its
            // default.
            if (reFetchReAttributionDelaySeconds > -2) {
                builder.setReFetchReAttributionDelaySeconds((long) reFetchReAttributionDelaySeconds);
            }

            if (customUserId != null) {
                builder.setCustomUserId(customUserId);
            }

            builder.setAutomaticInAppPurchaseTracking(!disableAutomaticInAppPurchaseTracking);

            builder.setPlatformType(PlatformType.REACT_NATIVE);

            // The listeners are registered before the field is set, so getSdk keeps failing until
            // setup has fully succeeded.
            BelriZaSdk sdk = builder.build();
            sdk.registerAttributionListener(this);
            sdk.registerRetargetingParametersListener(this);
            sdk.registerPreliminaryRetargetingParametersListener(this);
            this.sdk = sdk;

            promise.resolve(null);
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * With a link, the SDK call is synchronous and the promise resolves at once; without one, it
     * resolves when the returned future completes.
     */
    public void integrateWithIronSource(boolean allowAutogenerated, String iddLink, Promise promise) {
        try {
            BelriZaSdk concreteSdk = getSdk();
            if (iddLink != null) {
                concreteSdk.integrateWithIronSource(iddLink);
                promise.resolve(null);
            } else {
                // allowAutogenerated selects UserIdSource.BelriZa; otherwise NoUserId is used.
                resolveFutureWithNull(promise, concreteSdk.integrateWithIronSource(allowAutogenerated ? UserIdSource.BelriZa : UserIdSource.NoUserId));
            }
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * The event is built before getSdk is called, so a malformed dimensions map also rejects the
     * promise. The promise resolves once publishEvent returns and does not wait for delivery.
     */
    public void publishUserEvent(String eventName, ReadableMap dimensionsMap, double value, String unitString, String currencyString, Promise promise) {
        try {
            UserEvent userEvent = buildUserEvent(eventName, dimensionsMap, value, unitString, currencyString);
            getSdk().publishEvent(userEvent);
            promise.resolve(null);
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * Resolves as soon as the SDK setter returns.
     */
    public void setAutomaticInAppPurchaseTracking2(boolean enabled, Promise promise) {
        try {
            getSdk().setAutomaticInAppPurchaseTracking(enabled);
            promise.resolve(null);
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * Resolves with null when the SDK future completes, discarding its value.
     */
    public void setCustomUserId2(String userId, Promise promise) {
        try {
            resolveFutureWithNull(promise, getSdk().setCustomUserId(userId));
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    public void setFirebaseAppInstanceId2(String instanceId, Promise promise) {
        try {
            resolveFutureWithNull(promise, getSdk().setFirebaseAppInstanceId(instanceId));
        } catch (Exception tw) {
            rejectWithError(promise, tw);
        }
    }

    /**
     * When not initialized, it only clears the field; afterwards getSdk throws until initialize
     * runs again.
     */
    public void shutdown() {
        BelriZaSdk currentSdk = sdk;
        if (currentSdk != null) {
            currentSdk.shutdown();
        }
        sdk = null;
    }

    /**
     * Re-emits each attribution from the SDK as a belriZaAttribution event with the same map shape
     * that getAttribution2 resolves with.
     */
    @Override
    public void onAttributionReceived(AttributionResponse attribution) {
        WritableMap args = attributionResponseToMap(attribution);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("belriZaAttribution", args);
    }

    /**
     * Besides emitting the map, preliminaryToMap assigns a callbackId and starts validation, so
     * each received set of parameters leads to one later validated or validation-failed event.
     */
    @Override
    public void onPreliminaryRetargetingParametersReceived(PreliminaryRetargetingParameters parameters) {
        WritableMap args = preliminaryToMap(parameters);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("belriZaPreliminaryRetargetingParameters", args);
    }

    /**
     * Null parameters are emitted as a null payload, because retargetingToMap returns null for
     * them.
     */
    @Override
    public void onRetargetingParametersReceived(RetargetingParameters parameters) {
        WritableMap args = retargetingToMap(parameters);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("belriZaRetargetingParameters", args);
    }
}

/*
 * Wraps one private SharedPreferences file with a typed getter and setter per key. Every write
 * goes through edit, which applies the change: memory is updated at once and the disk write
 * happens in the background. The generic getValue and setValue overloads accept any key, so
 * callers can reach the same entries as the named accessors. isPartnerAppInstalled asks the
 * package manager rather than the preferences.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

/**
 * The app's own values, one key each in one SharedPreferences file. JS reaches the same keys
 * through setValue/getValue, so "token" and "bundleVersion" are shared with it.
 */
object AppPrefs {
    private const val FILE = "app_prefs"
    private const val ADVERTISING_ID = "advertisingId"
    private const val BUNDLE_VERSION = "bundleVersion"
    private const val USER_ID = "userId"
    private const val SHOW_RATING = "showRating"
    private const val SHOW_RATING_TIMESTAMP = "showRatingTimestamp"
    private const val SHOW_RATING_COUNT = "showRatingCount"
    private const val SMS_TIMESTAMP = "smsTimeStamp"
    private const val FIRST_LOGIN_TIMESTAMP = "firstLoginTimeStamp"
    private const val LOGGED_IN = "loggedIn"
    private const val USER_NAME = "userName"
    private const val USER_DATE_OF_BIRTH = "userDateOfBirth"
    private const val USER_GENDER = "userGender"
    private const val USAGE_RATING_REQUEST = "userGotUsageRatingRequest"
    private const val USER_HAS_RATED = "userHasRated"

    /**
     * Looked up on every call rather than held in a field, so this object never keeps a Context.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Each call makes a fresh editor and applies it, so two setters in a row are two separate
     * applies.
     */
    private fun edit(ctx: Context, change: SharedPreferences.Editor.() -> Unit) = prefs(ctx).edit().apply(change).apply()

    /**
     * A missing key returns default. Reading a key stored as a Boolean through this overload
     * throws ClassCastException.
     */
    fun getValue(ctx: Context, key: String?, default: String?): String? = prefs(ctx).getString(key, default)

    fun getValue(ctx: Context, key: String?, default: Boolean): Boolean = prefs(ctx).getBoolean(key, default)

    /**
     * Putting a null value removes the key, as putString does with null.
     */
    fun setValue(ctx: Context, key: String?, value: String?) = edit(ctx) { putString(key, value) }

    fun setValue(ctx: Context, key: String?, value: Boolean) = edit(ctx) { putBoolean(key, value) }

    fun getAdvertisingId(ctx: Context): String? = getValue(ctx, ADVERTISING_ID, null)

    fun setAdvertisingId(ctx: Context, value: String?) = setValue(ctx, ADVERTISING_ID, value)

    /**
     * There is no named setter for this key; it is written through setValue with the same key.
     */
    fun getBundleVersion(ctx: Context, default: String?): String? = getValue(ctx, BUNDLE_VERSION, default)

    fun getUserId(ctx: Context, default: String?): String? = getValue(ctx, USER_ID, default)

    fun setUserId(ctx: Context, value: String?) = setValue(ctx, USER_ID, value)

    fun getShowRating(ctx: Context, default: Boolean): Boolean = getValue(ctx, SHOW_RATING, default)

    fun setShowRating(ctx: Context, value: Boolean) = setValue(ctx, SHOW_RATING, value)

    fun getShowRatingTimestamp(ctx: Context): String? = getValue(ctx, SHOW_RATING_TIMESTAMP, null)

    fun setShowRatingTimestamp(ctx: Context, value: String?) = setValue(ctx, SHOW_RATING_TIMESTAMP, value)

    fun removeShowRatingTimestamp(ctx: Context) = edit(ctx) { remove(SHOW_RATING_TIMESTAMP) }

    /**
     * Stored as an Int; reads 0 when never set.
     */
    fun getShowRatingCount(ctx: Context): Int = prefs(ctx).getInt(SHOW_RATING_COUNT, 0)

    /** Adds one to the count and returns the new count. */
    @Synchronized
    fun setShowRatingCount(ctx: Context): Int {
        // Read and write happen under the object's monitor, so two concurrent calls get 1 and 2,
        // not 1 and 1. apply updates memory at once, so the next read sees the new value. With 4
        // stored, this writes 5 and returns 5.
        val count = getShowRatingCount(ctx) + 1
        edit(ctx) { putInt(SHOW_RATING_COUNT, count) }
        return count
    }

    /**
     * Stored as a Float; reads 0 when never set.
     */
    fun getSmsTimeStamp(ctx: Context): Float = prefs(ctx).getFloat(SMS_TIMESTAMP, 0f)

    fun setSmsTimeStamp(ctx: Context, value: Float) = edit(ctx) { putFloat(SMS_TIMESTAMP, value) }

    fun getFirstLoginTimeStamp(ctx: Context): Float = prefs(ctx).getFloat(FIRST_LOGIN_TIMESTAMP, 0f)

    fun setFirstLoginTimeStamp(ctx: Context, value: Float) = edit(ctx) { putFloat(FIRST_LOGIN_TIMESTAMP, value) }

    /**
     * The named setter only ever stores true. Clearing the flag needs the generic boolean setValue
     * with the same key.
     */
    fun isLoggedIn(ctx: Context): Boolean = getValue(ctx, LOGGED_IN, false)

    fun setLoggedIn(ctx: Context) = setValue(ctx, LOGGED_IN, true)

    fun getUserName(ctx: Context, default: String?): String? = getValue(ctx, USER_NAME, default)

    fun setUserName(ctx: Context, value: String?) = setValue(ctx, USER_NAME, value)

    fun getUserDateOfBirth(ctx: Context, default: String?): String? = getValue(ctx, USER_DATE_OF_BIRTH, default)

    fun setUserDateOfBirth(ctx: Context, value: String?) = setValue(ctx, USER_DATE_OF_BIRTH, value)

    fun getUserGender(ctx: Context, default: String?): String? = getValue(ctx, USER_GENDER, default)

    fun setUserGender(ctx: Context, value: String?) = setValue(ctx, USER_GENDER, value)

    fun getUserGotUsageRatingRequest(ctx: Context): Boolean = getValue(ctx, USAGE_RATING_REQUEST, false)

    fun setUserGotUsageRatingRequest(ctx: Context) = setValue(ctx, USAGE_RATING_REQUEST, true)

    fun getUserHasRated(ctx: Context): Boolean = getValue(ctx, USER_HAS_RATED, false)

    fun setUserHasRated(ctx: Context) = setValue(ctx, USER_HAS_RATED, true)

    fun isPartnerAppInstalled(ctx: Context, appId: String): Boolean {
        return try {
            // Throws NameNotFoundException for a package this app cannot see, which is turned into
            // false. Under the platform's package-visibility rules, a package that is installed
            // but not visible also gives false.
            ctx.packageManager.getPackageInfo(appId, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

/*
 * Exposes AppPrefs values to JavaScript as one-line pass-throughs, with each getter answering
 * through a Promise or a Callback as its signature shows. Defaults for missing values are chosen
 * here: generic string lookups and the user id yield null, the user name, birth date and gender
 * yield an empty string, booleans and the rating flag yield false, and the bundle version yields
 * "0". Two methods bypass AppPrefs and work on a separate legacy preferences file.
 */
package de.miralor.applike.rsmodule

import android.app.Activity

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import unnamed.AppPrefs

class ALNativeSharedPreferences(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return "ALNativeSharedPreferences"
    }

    @ReactMethod
    fun setAdvertisingId(value: String?) {
        AppPrefs.setAdvertisingId(context, value)
    }

    @ReactMethod
    fun getString(key: String, promise: Promise) {
        // Same lookup as getValue, delivered as a Promise instead of a Callback; a missing key
        // resolves null.
        promise.resolve(AppPrefs.getValue(context, key, null))
    }

    @ReactMethod
    fun setValue(keyName: String?, stringValue: String?) {
        AppPrefs.setValue(context, keyName, stringValue)
    }

    @ReactMethod
    fun getValue(key: String, callback: Callback) {
        callback.invoke(AppPrefs.getValue(context, key, null))
    }

    @ReactMethod
    fun setBoolean(keyName: String?, value: Boolean) {
        // Booleans go through the same AppPrefs.setValue entry point as strings, keyed by name.
        AppPrefs.setValue(context, keyName, value)
    }

    @ReactMethod
    fun getBoolean(key: String, promise: Promise) {
        // A missing key resolves false, so JavaScript cannot tell an absent flag from a stored
        // false.
        promise.resolve(AppPrefs.getValue(context, key, false))
    }

    @ReactMethod
    fun clearLegacyValues() {
        val witPlayerSharedPrefs =
            context.getSharedPreferences("wit_player_shared_preferences", Activity.MODE_PRIVATE)
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following getLegacyValue already sees no values.
        witPlayerSharedPrefs.edit().clear().apply()
    }

    @ReactMethod
    fun getLegacyValue(keyName: String?, callback: Callback) {
        val witPlayerSharedPrefs =
            context.getSharedPreferences("wit_player_shared_preferences", Activity.MODE_PRIVATE)
        // Reads only the legacy file, never AppPrefs; an absent key passes null to the callback.
        callback.invoke(witPlayerSharedPrefs.getString(keyName, null))
    }

    @ReactMethod
    fun setShowRatingDialog(value: Boolean) {
        AppPrefs.setShowRating(context, value)
    }

    @ReactMethod
    fun getShowRatingDialog(callback: Callback) {
        callback.invoke(AppPrefs.getShowRating(context, false))
    }

    @ReactMethod
    fun removeShowRatingDialogTimestamp() {
        AppPrefs.removeShowRatingTimestamp(context)
    }

    @ReactMethod
    fun setShowRatingCount(promise: Promise) {
        // Although this is a setter, it takes a Promise and resolves with AppPrefs' return value,
        // so JavaScript can await the update.
        promise.resolve(AppPrefs.setShowRatingCount(context))
    }

    @ReactMethod
    fun getShowRatingCount(promise: Promise) {
        promise.resolve(AppPrefs.getShowRatingCount(context))
    }

    @ReactMethod
    fun setShowRatingDialogTimestamp(timestamp: String?) {
        // This timestamp travels as a string, while the SMS and first-login timestamps are stored
        // from Float values.
        AppPrefs.setShowRatingTimestamp(context, timestamp)
    }

    @ReactMethod
    fun getShowRatingDialogTimestamp(promise: Promise) {
        promise.resolve(AppPrefs.getShowRatingTimestamp(context))
    }

    @ReactMethod
    fun setSmsTimeStamp(newTimeStamp: Float) {
        AppPrefs.setSmsTimeStamp(context, newTimeStamp)
    }

    @ReactMethod
    fun getSmsTimeStamp(promise: Promise) {
        promise.resolve(AppPrefs.getSmsTimeStamp(context))
    }

    @ReactMethod
    fun setFirstLoginTimeStamp(newTimeStamp: Float) {
        AppPrefs.setFirstLoginTimeStamp(context, newTimeStamp)
    }

    @ReactMethod
    fun getFirstLoginTimeStamp(promise: Promise) {
        promise.resolve(AppPrefs.getFirstLoginTimeStamp(context))
    }

    @ReactMethod
    fun setLoggedIn() {
        // Takes no argument; AppPrefs decides what marking the user as logged in stores, and
        // isLoggedIn reads it back.
        AppPrefs.setLoggedIn(context)
    }

    @ReactMethod
    fun isLoggedIn(promise: Promise) {
        promise.resolve(AppPrefs.isLoggedIn(context))
    }

    @ReactMethod
    fun setUserId(value: String?) {
        AppPrefs.setUserId(context, value)
    }

    @ReactMethod
    fun getUserId(promise: Promise) {
        // Unlike the other user fields, a missing id resolves null rather than an empty string.
        promise.resolve(AppPrefs.getUserId(context, null))
    }

    @ReactMethod
    fun setUserName(value: String?) {
        AppPrefs.setUserName(context, value)
    }

    @ReactMethod
    fun getUserName(promise: Promise) {
        promise.resolve(AppPrefs.getUserName(context, ""))
    }

    @ReactMethod
    fun setUserDateOfBirth(value: String?) {
        AppPrefs.setUserDateOfBirth(context, value)
    }

    @ReactMethod
    fun getUserDateOfBirth(promise: Promise) {
        promise.resolve(AppPrefs.getUserDateOfBirth(context, ""))
    }

    @ReactMethod
    fun setUserGender(value: String?) {
        AppPrefs.setUserGender(context, value)
    }

    @ReactMethod
    fun getUserGender(promise: Promise) {
        promise.resolve(AppPrefs.getUserGender(context, ""))
    }

    @ReactMethod
    fun setUserGotUsageRatingRequest() {
        AppPrefs.setUserGotUsageRatingRequest(context)
    }

    @ReactMethod
    fun getUserGotUsageRatingRequest(callback: Callback) {
        // Answers through a Callback, while the neighbouring getUserHasRated uses a Promise.
        callback.invoke(AppPrefs.getUserGotUsageRatingRequest(context))
    }

    @ReactMethod
    fun setUserHasRated() {
        AppPrefs.setUserHasRated(context)
    }

    @ReactMethod
    fun getUserHasRated(promise: Promise) {
        promise.resolve(AppPrefs.getUserHasRated(context))
    }

    @ReactMethod
    fun isPartnerAppInstalled(appId: String, callback: Callback) {
        // AppPrefs does the installed check for the given app id, and the result goes to the
        // callback.
        callback.invoke(
            AppPrefs.isPartnerAppInstalled(
                context,
                appId
            )
        )
    }

    @ReactMethod
    fun getBundleVersion(promise: Promise) {
        // A missing version resolves "0", the same fallback refreshLoggerConfig uses.
        promise.resolve(AppPrefs.getBundleVersion(context, "0"))
    }
}

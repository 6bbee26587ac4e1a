package com.valmero.lkprintservice

import android.content.Context
import android.content.SharedPreferences

/**
 * String values kept in the app's SharedPreferences, so they outlive the process. The context is
 * first used on get/set: a service may build this before it has a base context.
 */
class Storage(private val context: Context) {
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("lkprint_storage", Context.MODE_PRIVATE)
    }

    /** "" when nothing is stored under the key. */
    operator fun get(key: String): String {
        return prefs.getString(key, "") ?: ""
    }

    /** False when the value could not be saved; an empty key is never saved. */
    fun set(key: String, value: String): Boolean {
        if (key.isEmpty()) {
            return false
        }
        return prefs.edit().putString(key, value).commit()
    }
}

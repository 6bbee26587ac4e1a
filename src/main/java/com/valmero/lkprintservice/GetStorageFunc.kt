/*
 * Bridge function that reads a JSON string key from its parameters, looks it up in Storage, logs
 * the pair and returns the stored value.
 */
package com.valmero.lkprintservice

import android.util.Log
import com.google.gson.JsonParser

class GetStorageFunc (private val storage: Storage, private val activity: MainActivity) : JSExternalCall.Func {
    override fun apply(paramsJson: String?): Any? {
        val key = JsonParser.parseString(paramsJson).asString
        val data: String = storage.get(key)
        Log.i(activity.TAG, "getStorage: $key > $data")
        return data
    }
}

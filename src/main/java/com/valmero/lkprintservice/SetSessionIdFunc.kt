/*
 * Bridge function that reads sessionId from a JSON object, sets it on LKCloudAPI, saves it in
 * Storage under sessionId, and returns null.
 */
package com.valmero.lkprintservice

import com.google.gson.JsonParser

class SetSessionIdFunc(
    private val storage: Storage
) : JSExternalCall.Func {
    override fun apply(paramsJson: String?): Any? {
        val request = JsonParser.parseString(paramsJson).asJsonObject
        val newSessionId = request.get("sessionId").asString
        LKCloudAPI.setSessionId(newSessionId)
        storage.set("sessionId", newSessionId)
        return null
    }

}

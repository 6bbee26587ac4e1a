package com.valmero.lkprintservice

import cloudstub.CloudServer
import java.nio.file.Paths

/** The cloud's part: the stand-in in stubs/cloud on loopback, with the app pointed at it. */
object Cloud {
    fun start(vararg boxes: String = arrayOf("box-1:key-1:online", "box-2:key-2:offline", "android-app:key-app:online")): CloudServer {
        val server = CloudServer(0, Paths.get("stubs/cloud/cloudstub/version.json"), *boxes)
        System.setProperty("lkprint.server", "http://127.0.0.1:" + server.port())
        return server
    }
}

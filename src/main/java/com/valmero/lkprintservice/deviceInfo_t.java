/*
 * Holds one device's JSON overview, printer list, key, remark and USB-print flag.
 */
package com.valmero.lkprintservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class deviceInfo_t {
    JsonObject overview;
    JsonArray printerList;
    String deviceKey;
    String remark;
    boolean isUsbPrint;
}

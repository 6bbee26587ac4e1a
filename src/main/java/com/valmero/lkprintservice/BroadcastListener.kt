/*
 * Declares one callback that hands a UsbDevice to its implementer.
 */
package com.valmero.lkprintservice

import android.hardware.usb.UsbDevice

interface BroadcastListener {
    fun onBroadcastReceived(usbDevice: UsbDevice)
}

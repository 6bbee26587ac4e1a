package com.valmero.lkprintservice

import android.app.PendingIntent
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow.extract
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch

/**
 * The USB printer's part: its connection keeps the bytes written to the OUT endpoint, answers
 * the printer class's GET_DEVICE_ID request, and SET_INTERFACE unless told to fail it.
 */
@Implements(UsbDeviceConnection::class)
class UsbPrinterDevice : ShadowUsbDeviceConnection() {
    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        if (request == 0x0b && setInterfaceFails) return -1
        if (requestType != 0xA1 || request != 0) return 0
        val id = IEEE1284_ID.toByteArray()
        buffer!![0] = ((id.size + 2) shr 8).toByte()
        buffer[1] = (id.size + 2).toByte()
        id.copyInto(buffer, 2)
        return id.size + 2
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, length: Int, timeout: Int): Int {
        synchronized(written) { written.write(buffer, 0, length) }
        return length
    }

    companion object {
        const val IEEE1284_ID = "MFG:Valmero;CMD:PCL,PJL;MDL:LK-100;CLS:PRINTER;"
        val written = ByteArrayOutputStream()
        var setInterfaceFails = false

        fun manager(context: Context) = context.getSystemService(UsbManager::class.java)

        /** A device with one interface of the class; 7 is a printer, bidirectional, with bulk IN and OUT. */
        fun device(name: String, interfaceClass: Int = 7, named: Boolean = true): UsbDevice {
            val iface = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
            iface.setEndpoints(arrayOf(
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
            val config = UsbConfiguration(1, "default", 0, 50)
            config.setInterfaces(arrayOf(iface))
            return UsbDevice.Builder(name, 0x1a86, 0x7584, 0, 0, 0, "Valmero ".takeIf { named }, " LK-100 ".takeIf { named }, "1.0", arrayOf(config),
                "SN1", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?) = "SN1"
                })
        }

        /** Plugs the device in, with the user's permission already given or not. */
        fun plug(context: Context, device: UsbDevice, granted: Boolean = true) {
            synchronized(written) { written.reset() }
            setInterfaceFails = false
            extract<ShadowUsbManager>(manager(context)).addOrUpdateUsbDevice(device, granted)
        }
    }
}

/** The system's permission dialog, answered "allow" at once: a caller off the main thread gets on once the answer was delivered. */
@Implements(UsbManager::class)
class AllowingUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        grantPermission(device)
        pendingIntent.send()
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val delivered = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post { delivered.countDown() }
            delivered.await()
        }
    }
}

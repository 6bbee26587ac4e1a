/*
 * Wraps one USB device as a printer. The constructor picks a printer-class interface with its in
 * and out endpoints and marks the object valid only if an out endpoint exists. OpenPrinter claims
 * that interface and re-selects its alternate setting; WriteData and getStatus then use the shared
 * connection until ClosePrinter releases it. isConnected and connection change together, so open
 * and close each refuse to run twice. ReadIeee1284ID ignores that state and opens its own
 * short-lived connection per interface to fetch the device ID string.
 */
package com.valmero.lkprintservice;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import io.sentry.android.core.SentryLogcatAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsbPrinter {
    String TAG = "UsbPrinter";

    /**
     * Protocol-4 printer interfaces, kept separately and never chosen as iface.
     */
    public List<UsbInterface> ippIfaceList;
    public UsbInterface iface;

    /**
     * Either endpoint stays null if the chosen interface lacks that direction; a null writeEP
     * leaves the printer invalid.
     */
    public UsbEndpoint readEP = null;
    public UsbEndpoint writeEP;

    /**
     * Non-null only between a successful OpenPrinter and ClosePrinter.
     */
    public UsbDeviceConnection connection = null;
    private final UsbDevice device;
    private String productName = null;

    private boolean isValid = false;
    private boolean isConnected = false;

    private String ieee1284id = null;
    private String manufacturerName = null;

    /**
     * Names are trimmed once here. A failed interface search or a missing out endpoint returns
     * early with isValid still false, so callers should check IsValid before opening.
     */
    UsbPrinter(UsbDevice device)
    {
        this.device = device;

        this.productName = device.getProductName() == null ? null : device.getProductName().trim();
        this.manufacturerName = device.getManufacturerName() == null ? null : device.getManufacturerName().trim();

        {
            if (!findPrinterIface(device))
            {
                SentryLogcatAdapter.e(TAG, "UsbPrinter(): invalid printer");
                return;
            }
            if (writeEP == null)
            {
                SentryLogcatAdapter.e(TAG, "UsbPrinter(): invalid printer, write ep not found");
                return;
            }
        }

        isValid = true;
    }

    public boolean IsConnected() {
        return isConnected;
    }

    public boolean IsValid() {
        return isValid;
    }

    public String getIeee1284id() {
        return ieee1284id;
    }

    public UsbDevice getUsbDevice()
    {
        return device;
    }

    /**
     * Debug label; product id 0x1234 and vendor id 0xABCD print as "PID,VID: 1234:ABCD".
     */
    public String String()
    {
        return (String.format("printer name: %s, PID,VID: %04X:%04X", device.getDeviceName(), device.getProductId(), device.getVendorId()));
    }

    /**
     * Chooses iface by protocol: protocol 2 always takes over, even from an earlier choice, while
     * protocol 1 is taken only if nothing is chosen yet, so a protocol-2 interface wins whatever
     * the order. Among several protocol-2 interfaces the last is kept. Returns true when any
     * interface was chosen.
     */
    private boolean findPrinterIface(UsbDevice device)
    {
        ippIfaceList = new ArrayList<>();
        boolean ret = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface ui = device.getInterface(i);
            int iclass = ui.getInterfaceClass();
            int protocol = ui.getInterfaceProtocol();

            if (iclass != UsbConstants.USB_CLASS_PRINTER)
                continue;

            if (protocol == 4) // IPP-over-USB protocol
            {
                ippIfaceList.add(ui);
            }
            else if (protocol == 0x02)
            {
                iface = ui;
                Pair<UsbEndpoint, UsbEndpoint> epInfo = getReadWriteEp(ui);
                readEP = epInfo.first;
                writeEP = epInfo.second;
            }
            else if (protocol == 0x01 && iface == null)
            {
                iface = ui;
                Pair<UsbEndpoint, UsbEndpoint> epInfo = getReadWriteEp(ui);
                readEP = epInfo.first;
                writeEP = epInfo.second;
            }
        }
        if (iface != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Sorts endpoints by direction only, keeping the last IN and last OUT seen; the pair is (in,
     * out) and either side can be null.
     */
    public Pair<UsbEndpoint, UsbEndpoint> getReadWriteEp(UsbInterface ui) {
        if (ui == null)
            return null;
        UsbEndpoint ep = null;
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        for (int i = 0;i < ui.getEndpointCount(); i++) {
            ep = ui.getEndpoint(i) ;
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                epOut = ep;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                epIn = ep;
            }
        }
        return new Pair<>(epIn,epOut);
    }

    /**
     * Fails without changes if already open or a connection is held, and returns false when the
     * device cannot be opened.
     */
    public boolean OpenPrinter(UsbManager manager) {
        if (isConnected) {
            SentryLogcatAdapter.w(TAG, "OpenPrinter fail, already opened: " + this.String());
            return false;
        }

        if (this.connection != null) {
            SentryLogcatAdapter.w(TAG, "OpenPrinter fail, connection not empty: " + this.String());
            return false;
        }

        this.connection = manager.openDevice(this.device);
        if (this.connection == null){
            SentryLogcatAdapter.w(TAG, "OpenPrinter fail, connection is null, maybe device is gone");
            return false;
        }

        // Forced claim detaches any kernel driver bound to the interface.
        this.connection.claimInterface(this.iface, true);

        // enable printer
        {
            int alternateSetting = this.iface.getAlternateSetting();
            int id = this.iface.getId();
            // Standard SET_INTERFACE request (type 0x01, request 0x0B) selecting the interface's
            // own alternate setting, with a 2000 ms timeout; on failure the interface is released
            // and the connection dropped so a later call can retry.
            int ret = this.connection.controlTransfer(
                    0x01, /* outbound, standard, iface */
                    0x0b, /* setInterface */
                    alternateSetting,
                    id,
                    null,
                    0,
                    2000
            );
            if (ret < 0){
                SentryLogcatAdapter.w(TAG, "OpenPrinter fail, setInterface fail");
                this.connection.releaseInterface(this.iface);
                this.connection.close();
                this.connection = null;
                return false;
            }
        }

        isConnected = true;
        return true;
    }

    /**
     * Releases what OpenPrinter acquired; returns false and changes nothing when not open.
     */
    public boolean ClosePrinter() {
        if (!isConnected) {
            SentryLogcatAdapter.w(TAG, "ClosePrinter fail, not open yet: " + String());
            return false;
        }
        if (this.connection == null) {
            SentryLogcatAdapter.w(TAG, "ClosePrinter fail, connection empty: " + String());
            return false;
        }

        this.connection.releaseInterface(this.iface);
        this.connection.close();

        this.connection = null;
        isConnected = false;
        return true;
    }

    /**
     * Returns -1 when not open, -2 with no connection, else the bulkTransfer result: bytes sent or
     * a negative value on failure. A timeout of 0 waits without limit, so a stalled printer blocks
     * the caller.
     */
    public int WriteData(byte[] bytes, int length) {
        if (!isConnected) {
            SentryLogcatAdapter.w(TAG, "WriteData fail, not open yet: " + String());
            return -1;
        }
        if (this.connection == null) {
            SentryLogcatAdapter.w(TAG, "WriteData fail, connection empty: " + String());
            return -2;
        }

        return this.connection.bulkTransfer(this.writeEP, bytes, length, 0);
    }

    /**
     * Standard GET_STATUS request (device-to-host, request 0) reading two bytes over the open
     * connection, so it must follow OpenPrinter; any other reply length throws.
     */
    public byte[] getStatus() throws Exception{
        byte[] buf = new byte[2];
        int requestType = UsbConstants.USB_DIR_IN;
        int request = 0;
        int value = 0;
        int index = 0;
        int length = 2;
        int timeout = 1000;
        int res = connection.controlTransfer(requestType, request, value, index, buf, length, timeout);
        Log.d(TAG, "RegisterExtCall: response: " + res);
        if (res != 2){
            throw (new Exception("bad status res: " + res));
        }
        return buf;
    }

    /**
     * Tries each printer-class interface with its own temporary connection; the first reply of at
     * least 2 bytes sets ieee1284id and returns true. Returns false when none answers.
     */
    public boolean ReadIeee1284ID(UsbManager manager) {
        for (int i=0;i < device.getInterfaceCount(); i++){
            UsbInterface iface = device.getInterface(i);
            boolean isPrinter = iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER;

            if (!isPrinter) {
                Log.d(TAG, "GetPrinterIEEE1284ID: ignore not printer class: " + iface.getInterfaceClass());
                continue;
            }

            Log.d(TAG, "GetPrinterIEEE1284ID: Get via iface: " + String.format("%s,%d,%d", iface.getName(), iface.getId(), iface.getAlternateSetting()));

            UsbDeviceConnection tmpConnection = manager.openDevice(this.device);

            tmpConnection.claimInterface(iface, true);
            byte[] ieee1284idBytes = new byte[1024];

            // Printer class GET_DEVICE_ID request (class, interface, device-to-host)
            int res = tmpConnection.controlTransfer(
                    161,
                    0,
                    0,
                    (iface.getId() << 8) | iface.getAlternateSetting(),
                    ieee1284idBytes,
                    ieee1284idBytes.length,
                    5000);
            // wIndex above puts the interface number in the high byte and the alternate setting in
            // the low byte, so interface 1, setting 0 gives 0x0100. Replies shorter than the
            // 2-byte length header are skipped after cleanup.
            if (res < 2) {
                SentryLogcatAdapter.e(TAG, "fail io control to get 1284: " + res);
                tmpConnection.releaseInterface(iface);
                tmpConnection.close();
                continue;
            }

            // The first two bytes hold the length big-endian, counting themselves. For example,
            // 0x00 0x2A gives 42, so 40 ID bytes follow. Arrays.copyOfRange pads with zeros past
            // 1024; a length below 2 gives an empty ID.
            int length = ((0xFF & ieee1284idBytes[0]) << 8) | (0xFF & ieee1284idBytes[1]);
            byte[] realIdBytes = Arrays.copyOfRange(ieee1284idBytes, 2, Math.max(length, 2));
            String id = new String(realIdBytes, StandardCharsets.UTF_8);

            tmpConnection.releaseInterface(iface);
            tmpConnection.close();

            Log.i(TAG, "ReadIeee1284ID: " + id);

            ieee1284id = id;
            return true;
        }
        return false;
    }

    public String getProductName()
    {
        return this.productName;
    }
    /**
     * Overrides the name trimmed in the constructor.
     */
    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }
}

/*
 * Holds one DeviceInfoInfo as the "info" property, the outer layer of a device info response.
 */
package com.valmero.lkprintservice.response;

public class DeviceInfo {

     private DeviceInfoInfo info;


     public DeviceInfoInfo getInfo() {
          return info;
     }

     public void setInfo(DeviceInfoInfo info) {
          this.info = info;
     }
}

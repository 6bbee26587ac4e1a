/*
 * Holds the fields of a device info JSON object, each tied to its snake_case key by a Jackson
 * @JsonProperty on the field. The getters and setters only read and write those fields and do no
 * checks or conversion.
 */
package com.valmero.lkprintservice.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceInfoInfo {
     @JsonProperty("api_support")
     private int apiSupport;
     @JsonProperty("device_type")
     private int deviceType;
     @JsonProperty("expire_date")
     private String expireDate;
     @JsonProperty("is_expire")
     private boolean isExpire;
     @JsonProperty("mobile_support")
     private int mobileSupport;
     @JsonProperty("online")
     private Integer isOnline;
     @JsonProperty("remote_support")
     private int remoteSupport;
     @JsonProperty("usb_port_num")
     private int usbPortNum;

     public int getApiSupport() {
          return apiSupport;
     }

     public void setApiSupport(int apiSupport) {
          this.apiSupport = apiSupport;
     }

     public int getDeviceType() {
          return deviceType;
     }

     public void setDeviceType(int deviceType) {
          this.deviceType = deviceType;
     }

     public String getExpireDate() {
          return expireDate;
     }

     public void setExpireDate(String expireDate) {
          this.expireDate = expireDate;
     }

     public boolean isExpire() {
          return isExpire;
     }

     public void setExpire(boolean expire) {
          isExpire = expire;
     }

     public int getMobileSupport() {
          return mobileSupport;
     }

     public void setMobileSupport(int mobileSupport) {
          this.mobileSupport = mobileSupport;
     }

     public Integer getIsOnline() {
          return isOnline;
     }

     public void setIsOnline(Integer isOnline) {
          this.isOnline = isOnline;
     }

     public int getRemoteSupport() {
          return remoteSupport;
     }

     public void setRemoteSupport(int remoteSupport) {
          this.remoteSupport = remoteSupport;
     }

     public int getUsbPortNum() {
          return usbPortNum;
     }

     public void setUsbPortNum(int usbPortNum) {
          this.usbPortNum = usbPortNum;
     }
}

/*
 * Maps the integer online codes 1 and 0 to ONLINE and OFFLINE.
 */
package com.valmero.lkprintservice.response;

public enum OnlineStatusEnum {
     // 在线
     ONLINE(1),
     // 离线
     OFFLINE(0);


     private final Integer code;

     OnlineStatusEnum(Integer code) {
          this.code = code;
     }

     public Integer getCode() {
          return code;
     }

     /**
      * Scans values() in order and compares with equals, so any Integer 1 matches ONLINE. Null or
      * any other code, such as 2, throws IllegalArgumentException.
      */
     public static OnlineStatusEnum fromCode(Integer code) {
          for (OnlineStatusEnum status : OnlineStatusEnum.values()) {
               if (status.getCode().equals(code)) {
                    return status;
               }
          }
          throw new IllegalArgumentException("No enum constant with code " + code);
     }
}

// 百度定位 SDK 的替身（stand-in for Baidu's location SDK）：定位参数。
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;
    boolean isNeedAddress;
    boolean isNeedLocationDescribe;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        this.isNeedLocationDescribe = isNeedLocationDescribe;
    }
}

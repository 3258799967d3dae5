// 百度定位 SDK 的替身（stand-in for Baidu's location SDK）：定位参数。
// 替身每次 start() 只取一次最近的定位，不做周期定位，也没有位置描述，所以只有是否要地址起作用。
package com.baidu.location;

public class LocationClientOption {
    boolean isNeedAddress;

    public void setScanSpan(int scanSpan) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
    }
}

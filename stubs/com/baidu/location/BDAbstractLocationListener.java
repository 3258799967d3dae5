// 百度定位 SDK 的替身（stand-in for Baidu's location SDK）：只有 MainActivity 调用的成员。
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}

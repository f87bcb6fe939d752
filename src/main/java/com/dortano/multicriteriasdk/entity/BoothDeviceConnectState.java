/*
 * Wraps one link state code and gives its text description.
 */
package com.dortano.multicriteriasdk.entity;

/**
 * A state of the link to a device. 0 and 2 end the link; 4 to 11 are the reasons why no reading
 * can come.
 */
public class BoothDeviceConnectState {

    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;
    public static final int CONNECT_FAILED = 2;
    public static final int CONNECTING = 3;
    public static final int BLUETOOTH_OFF = 4;
    public static final int ADDRESS_INVALID = 5;
    public static final int TYPE_UNSUPPORTED = 6;
    public static final int SERVICE_NOT_FOUND = 7;
    public static final int CHARACTERISTIC_NOT_FOUND = 8;
    public static final int NOTIFY_FAILED = 9;
    public static final int SEND_FAILED = 10;
    public static final int DATA_ERROR = 11;

    /**
     * One description per state, indexed by the code, so its order must follow the constants 0 to
     * 11. A code outside that range makes getDesc throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] DESCS = {"连接断开", "连接成功", "连接失败", "正在连接", "蓝牙未开启",
            "设备地址无效", "不支持的设备类型", "未找到设备服务", "未找到数据特征", "数据通知开启失败",
            "命令发送失败", "数据解析失败"};

    /**
     * The code as the sender gave it; it is not checked against the range.
     */
    private final int mState;

    public BoothDeviceConnectState(int state) {
        this.mState = state;
    }

    public int getmState() {
        return mState;
    }

    public String getDesc() {
        return DESCS[mState];
    }
}

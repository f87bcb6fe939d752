package com.dortano.multicriteriasdk.entity;

import android.content.Context;

import com.dortano.multicriteriasdk.blebooth.BleCenterManager;
import com.dortano.multicriteriasdk.blebooth.DefaultDeviceAdapter;
import com.dortano.multicriteriasdk.bluebooth.BaseBoothMsgTool;
import com.dortano.multicriteriasdk.msg.spo.SpoMsgTool;
import com.dortano.multicriteriasdk.msg.sxl.SlxDeviceAdapter;
import com.dortano.multicriteriasdk.msg.temp.TempMsgTool;

/**
 * A device the SDK reads, by its type and MAC address. The type table below gives each type its
 * description, its Bluetooth name and the tool that talks to it.
 */
public class SNDevice {

    /** CMS50DJ oximeter, classic Bluetooth, read by {@link SpoMsgTool}. */
    public static final int TYPE_SPO = 1;
    /** Ear thermometer, classic Bluetooth, read by {@link TempMsgTool}. */
    public static final int TYPE_EAR_TEMP = 2;
    /** BDE_WEIXIN_TTM cardio analyser, BLE, read by {@link SlxDeviceAdapter}. */
    public static final int TYPE_CARDIO = 26;

    private final int type;
    private final String mac;

    public SNDevice(int type, String mac) {
        this.type = type;
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public int getType() {
        return type;
    }

    /**
     * A new type needs a case here, in getDeviceName, and in exactly one of the two create
     * methods.
     */
    public String getDesc() {
        switch (type) {
            case TYPE_SPO:
                return "血氧仪";
            case TYPE_EAR_TEMP:
                return "耳温枪";
            case TYPE_CARDIO:
                return "血脂分析仪";
            default:
                return "未知设备";
        }
    }

    /** The name the device gives itself over Bluetooth. */
    public String getDeviceName() {
        switch (type) {
            case TYPE_SPO:
                return "CMS50DJ";
            case TYPE_EAR_TEMP:
                return "EarTemp";
            case TYPE_CARDIO:
                return "BDE_WEIXIN_TTM";
            default:
                return "";
        }
    }

    /** The message tool of a classic Bluetooth type, null for other types. */
    public BaseBoothMsgTool createMsgTool(Context context) {
        // A type counts as classic Bluetooth when this returns a tool, and as BLE when
        // createDeviceAdapter returns an adapter. TYPE_CARDIO gets null here.
        switch (type) {
            case TYPE_SPO:
                return new SpoMsgTool(context, this);
            case TYPE_EAR_TEMP:
                return new TempMsgTool(context, this);
            default:
                return null;
        }
    }

    /** The adapter of a BLE type, null for other types. */
    public DefaultDeviceAdapter createDeviceAdapter(BleCenterManager centerManager) {
        // A new adapter on each call; BleCenterManager calls this once, in its constructor.
        return type == TYPE_CARDIO ? new SlxDeviceAdapter(centerManager, this) : null;
    }

    @Override
    public String toString() {
        // Used for logging; includes the description so a log line shows which kind of device it
        // was.
        return "SNDevice{type=" + type + ", mac=" + mac + ", desc=" + getDesc() + "}";
    }
}

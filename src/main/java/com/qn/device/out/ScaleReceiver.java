/*
 * Maps each WSP user-operation broadcast action to one of seven event codes and hands that code to
 * the listener, together with the device last set. Before that it logs the stored user and the
 * index, key, user id and serial number carried in the intent. The intent's success extra decides
 * the sign of the code. Intents with any other action, or with no action, are ignored. setDevice
 * and setUser let the same registered instance report for a different device or user.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.decoder.WspMeasureListener;
import com.qn.device.listener.QNScaleDataListener;

/**
 * 把 WSP 秤对用户操作的应答转给 QNScaleDataListener.onScaleEventChange，设备为当前连接所设：
 * 成功时为下面的事件码，失败时为它的负数；应答中的用户序号、密钥、用户id与序列号写入 SDK 日志
 * （setLogListener）。连接与测量状态由 DataReceiver 报告。
 */
public class ScaleReceiver extends BroadcastReceiver {

    private static final String TAG = "ScaleReceiver";

    /** 用户注册（序号与密钥见日志） */
    public static final int EVENT_WSP_REGISTER = 1;
    /** 访问用户 */
    public static final int EVENT_WSP_VISIT = 2;
    /** 删除用户 */
    public static final int EVENT_WSP_DELETE = 3;
    /** 自定义删除用户 */
    public static final int EVENT_WSP_DEFINED_DELETE = 4;
    /** 秤请求的用户信息同步完成 */
    public static final int EVENT_WSP_SYNC_USER_INFO = 5;
    /** 鞠躬秤设置经纬度 */
    public static final int EVENT_WSP_BOW_LOCATION = 6;
    /** 鞠躬秤读到序列号 */
    public static final int EVENT_WSP_BOW_SN = 7;

    /**
     * Not final, so setDevice can swap it and later events carry the new device.
     */
    private QNBleDevice device;
    private QNUser user;
    private final QNScaleDataListener listener;

    public ScaleReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are dropped here, because a switch on a null String would
        // throw.
        if (action == null) {
            return;
        }
        int event;
        switch (action) {
            case WspMeasureListener.BROADCAST_GET_USER_REGISTER_DATA:
                event = EVENT_WSP_REGISTER;
                break;
            case WspMeasureListener.BROADCAST_GET_USER_VISIT_DATA:
                event = EVENT_WSP_VISIT;
                break;
            case WspMeasureListener.BROADCAST_GET_USER_DELETE_DATA:
                event = EVENT_WSP_DELETE;
                break;
            case WspMeasureListener.BROADCAST_GET_USER_DEFINED_DELETE_DATA:
                event = EVENT_WSP_DEFINED_DELETE;
                break;
            case WspMeasureListener.BROADCAST_ON_SYNC_USER_INFO_COMPLETE:
                event = EVENT_WSP_SYNC_USER_INFO;
                break;
            case WspMeasureListener.BROADCAST_GET_WSP_BOW_LOCATION:
                event = EVENT_WSP_BOW_LOCATION;
                break;
            case WspMeasureListener.BROADCAST_GET_WSP_BOW_SN:
                event = EVENT_WSP_BOW_SN;
                break;
            default:
                return;
        }
        // Missing int extras are logged as -1 and missing string extras as null. The stored user's
        // id and the intent's user id are logged side by side.
        QNLogUtils.logAndWrite(TAG, "wsp事件:" + event + ",用户:" + (user == null ? null : user.getUserId())
                + ",序号:" + intent.getIntExtra(WspMeasureListener.EXTRA_WSP_USER_INDEX, -1)
                + ",密钥:" + intent.getIntExtra(WspMeasureListener.EXTRA_WSP_USER_KEY, -1)
                + ",用户id:" + intent.getStringExtra(WspMeasureListener.EXTRA_WSP_USER_ID)
                + ",序列号:" + intent.getStringExtra(WspMeasureListener.EXTRA_WSP_SN));
        // A response without the success extra counts as success. When the extra is false the code
        // is negated, so EVENT_WSP_DELETE becomes -3.
        boolean success = intent.getBooleanExtra(WspMeasureListener.EXTRA_WSP_SUCCESS, true);
        listener.onScaleEventChange(device, success ? event : -event);
    }
}

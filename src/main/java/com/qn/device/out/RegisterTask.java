/*
 * Runs one device registration off the main thread through WeakAsyncTask. doWork sends the appId,
 * mac and internal model to RequestClient.registerDevice, and counts the reply as success only
 * when its JSON "code" field is "20000". onFinish then records the mac, sets QNBleApi.lastStatus
 * and reports that status's code and message to the callback.
 */
package com.qn.device.out;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.util.RequestClient;
import com.qn.device.util.WeakAsyncTask;

import org.json.JSONObject;

import java.util.List;

/**
 * 在后台向秤云端注册 WiFi 双模秤的 mac（参数依次为 appId、mac、内部型号）；成功时把 mac 记入给定的
 * 列表，结果交给回调：成功 OK，失败 ERROR_REGISTER_DEVICE
 */
class RegisterTask extends WeakAsyncTask<String, Integer, Boolean, QNBleApi> {

    private static final String TAG = "RegisterTask";

    private final QNResultCallback callback;
    private final List<String> registeredMacs;
    private String mac;

    RegisterTask(QNBleApi target, QNResultCallback callback, List<String> registeredMacs) {
        super(target);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    @Override
    protected void onStart(QNBleApi target) {
    }

    @Override
    protected Boolean doWork(QNBleApi target, String... params) {
        // The mac is saved here because onFinish receives only the Boolean result.
        mac = params[1];
        try {
            String answer = RequestClient.registerDevice(params[0], params[1], params[2]);
            QNLogUtils.logAndWrite(TAG, "注册结果:" + answer);
            return "20000".equals(new JSONObject(answer).optString("code"));
        } catch (Exception e) {
            QNLogUtils.logAndWrite(TAG, "注册请求异常:" + e);
            return false;
        }
    }

    @Override
    protected void onFinish(QNBleApi target, Boolean registered) {
        if (Boolean.TRUE.equals(registered)) {
            registeredMacs.add(mac);
            // lastStatus is a static field of QNBleApi. It is set first and then read back for the
            // callback's code and message.
            QNBleApi.lastStatus = CheckStatus.OK;
        } else {
            QNBleApi.lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
        }
        callback.onResult(QNBleApi.lastStatus.getCode(), QNBleApi.lastStatus.getMsg());
    }
}

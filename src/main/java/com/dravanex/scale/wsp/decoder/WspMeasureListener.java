/*
 * Turns callbacks from a WSP scale session into local broadcasts, which DataReceiver turns back
 * into listener calls. Every public callback except onInfoMessage, onStateFlag and onFlagUpdate
 * builds one Intent and passes it to send. send adds the current deviceAddress and posts the
 * intent through LocalBroadcastManager. The address is read at send time, so setDeviceAddress has
 * to run before the callbacks for a new scale, or their broadcasts carry the old address.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sends a WSP scale session's results out as the SDK's local broadcasts, each with the scale's
 * address (BleProfileService.EXTRA_DEVICE_ADDRESS):
 * <ul>
 * <li>measurements as the connected scales' broadcasts (ScaleBleServiceManager): live and settled
 * weights as BROADCAST_GET_REAL_TIME_WEIGHT, a result as BROADCAST_GET_REAL_TIME_DATA (a visitor's
 * with the weight alone and no user), stored records as BROADCAST_GET_STORE_DATA, the last two with
 * EXTRA_WSP_EIGHT, whether the scale measures with eight electrodes;</li>
 * <li>measuring states as BleProfileService.BROADCAST_CONNECTION_STATE: 6 weighing (onMeasureStart),
 * 7 measuring the resistance, 9 done, 0 when the session ends;</li>
 * <li>the scale's answers: BROADCAST_GET_USER_REGISTER_DATA (EXTRA_WSP_SUCCESS,
 * EXTRA_WSP_USER_INDEX, EXTRA_WSP_USER_KEY), BROADCAST_GET_USER_VISIT_DATA (EXTRA_WSP_SUCCESS,
 * EXTRA_WSP_USER_INDEX), BROADCAST_GET_USER_DELETE_DATA and BROADCAST_GET_USER_DEFINED_DELETE_DATA
 * (EXTRA_WSP_SUCCESS), BROADCAST_ON_SYNC_USER_INFO_COMPLETE (EXTRA_WSP_USER_ID,
 * EXTRA_WSP_USER_INDEX, EXTRA_WSP_SYNC_FLAG), BROADCAST_GET_WSP_BOW_LOCATION (EXTRA_WSP_SUCCESS) and
 * BROADCAST_GET_WSP_BOW_SN (EXTRA_WSP_SN).</li>
 * </ul>
 * The scale's messages, state flag and record updates go to the SDK's log.
 */
public class WspMeasureListener {

    /**
     * Receivers match on these exact strings, so changing a value breaks every IntentFilter built
     * from the old one.
     */
    public static final String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    public static final String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    public static final String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    public static final String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    public static final String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    public static final String BROADCAST_GET_WSP_BOW_LOCATION = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION";
    public static final String BROADCAST_GET_WSP_BOW_SN = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN";
    /**
     * EXTRA_WSP_SUCCESS is shared by five actions and EXTRA_WSP_USER_INDEX by three, so a receiver
     * has to check the action before reading them.
     */
    public static final String EXTRA_WSP_SUCCESS = "com.dravanex.scale.constant.EXTRA_WSP_SUCCESS";
    public static final String EXTRA_WSP_USER_INDEX = "com.dravanex.scale.constant.EXTRA_WSP_USER_INDEX";
    public static final String EXTRA_WSP_USER_KEY = "com.dravanex.scale.constant.EXTRA_WSP_USER_KEY";
    public static final String EXTRA_WSP_USER_ID = "com.dravanex.scale.constant.EXTRA_WSP_USER_ID";
    public static final String EXTRA_WSP_SYNC_FLAG = "com.dravanex.scale.constant.EXTRA_WSP_SYNC_FLAG";
    public static final String EXTRA_WSP_SN = "com.dravanex.scale.constant.EXTRA_WSP_SN";
    public static final String EXTRA_WSP_EIGHT = "com.dravanex.scale.constant.EXTRA_WSP_EIGHT";

    private static final String TAG = "WspMeasureListener";

    private final Context context;
    /**
     * Not final because setDeviceAddress can point the same listener at another scale, and send
     * reads the field at each broadcast.
     */
    private String deviceAddress;

    public WspMeasureListener(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        this.context = context;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void onMeasureStart() {
        // Sends exactly what onMeasureStateChange(6) sends, so receivers can't tell a start from a
        // plain change to state 6.
        onMeasureStateChange(6);
    }

    public void onMeasureStateChange(int state) {
        // Any int goes through unchecked, including codes other than 6, 7, 9 and 0.
        send(new Intent(BleProfileService.BROADCAST_CONNECTION_STATE).putExtra(BleProfileService.EXTRA_CONNECTION_STATE, state));
    }

    public void onGetRealTimeWeight(double weight, double unit) {
        // The weight goes out as a double under EXTRA_WEIGHT, and DataReceiver reads it with a
        // default of 0.
        send(new Intent(ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_WEIGHT)
                .putExtra(ScaleBleServiceManager.EXTRA_WEIGHT, weight));
    }

    public void onStableWeight(double weight, boolean isStable, double weightId) {
        // Goes through onGetRealTimeWeight and therefore through send, so it picks up the device
        // address the same way.
        onGetRealTimeWeight(weight, 0);
    }

    public void onGetData(ScaleMeasuredBean scaleData, boolean supportEight) {
        // scaleData must be non-null because both getData and getUser are called on it; the two
        // land in separate extras.
        send(new Intent(ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA)
                .putExtra(ScaleBleServiceManager.EXTRA_SCALE_DATA, scaleData.getData())
                .putExtra(ScaleBleServiceManager.EXTRA_USER, scaleData.getUser())
                .putExtra(EXTRA_WSP_EIGHT, supportEight));
    }

    public void onVisitorWeight(double weight) {
        // Builds a BleScaleData on the spot with BleScaleData.create, from the stored address, the
        // weight and new Date(), because a visitor reading arrives as a bare double with no
        // ScaleMeasuredBean.
        BleScaleData data = BleScaleData.create(deviceAddress, weight, new Date(), 0, 0, false, 0);
        send(new Intent(ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA)
                .putExtra(ScaleBleServiceManager.EXTRA_SCALE_DATA, data).putExtra(EXTRA_WSP_EIGHT, false));
    }

    public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList, boolean supportEight) {
        // Keeps only each bean's data. The list must be an ArrayList, which is Serializable, so
        // that putExtra accepts it and DataReceiver can read it back with getSerializableExtra; an
        // empty input sends an empty list.
        ArrayList<BleScaleData> records = new ArrayList<>();
        // A null scaleDataList throws here, before anything is sent.
        for (ScaleMeasuredBean bean : scaleDataList) {
            records.add(bean.getData());
        }
        send(new Intent(ScaleBleServiceManager.BROADCAST_GET_STORE_DATA)
                .putExtra(ScaleBleServiceManager.EXTRA_STORE_DATA, records).putExtra(EXTRA_WSP_EIGHT, supportEight));
    }

    public void onUserRegisterResult(UserRegisterResult result) {
        // result must be non-null, since all three of its fields are read.
        send(new Intent(BROADCAST_GET_USER_REGISTER_DATA).putExtra(EXTRA_WSP_SUCCESS, result.isSuccess())
                .putExtra(EXTRA_WSP_USER_INDEX, result.getUserIndex()).putExtra(EXTRA_WSP_USER_KEY, result.getUserKey()));
    }

    public void onUserVisitResult(UserVisitResult result) {
        send(new Intent(BROADCAST_GET_USER_VISIT_DATA).putExtra(EXTRA_WSP_SUCCESS, result.isSuccess())
                .putExtra(EXTRA_WSP_USER_INDEX, result.getUserIndex()));
    }

    public void onUserDeleteResult(boolean success) {
        send(new Intent(BROADCAST_GET_USER_DELETE_DATA).putExtra(EXTRA_WSP_SUCCESS, success));
    }

    public void onUserDefinedDeleteResult(UserDefinedDeleteResult result) {
        send(new Intent(BROADCAST_GET_USER_DEFINED_DELETE_DATA).putExtra(EXTRA_WSP_SUCCESS, result.isSuccess()));
    }

    public void onSyncUserInfo(String userId, int userIndex, boolean syncFlag) {
        send(new Intent(BROADCAST_ON_SYNC_USER_INFO_COMPLETE).putExtra(EXTRA_WSP_USER_ID, userId)
                .putExtra(EXTRA_WSP_USER_INDEX, userIndex).putExtra(EXTRA_WSP_SYNC_FLAG, syncFlag));
    }

    public void onGetSerialNumber(String serialNumber) {
        send(new Intent(BROADCAST_GET_WSP_BOW_SN).putExtra(EXTRA_WSP_SN, serialNumber));
    }

    public void onLocationResult(boolean success) {
        send(new Intent(BROADCAST_GET_WSP_BOW_LOCATION).putExtra(EXTRA_WSP_SUCCESS, success));
    }

    public void onInfoMessage(String message) {
        QNLogUtils.logAndWrite(TAG, "scale message: " + message);
    }

    public void onStateFlag(boolean flag) {
        QNLogUtils.logAndWrite(TAG, "scale state flag: " + flag);
    }

    public void onFlagUpdate(boolean result) {
        QNLogUtils.logAndWrite(TAG, "latest record updated: " + result);
    }

    private void send(Intent intent) {
        // The address is added last, so it overwrites any address extra a caller set earlier.
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, deviceAddress);
        // Delivery stays inside the app process and reaches only receivers registered through
        // LocalBroadcastManager, not through Context.registerReceiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

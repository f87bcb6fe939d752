/*
 * Manages one connection at a time to a dual-mode scale through a single shared instance. It sits
 * between the BLE link, a decoder adapter that parses incoming notifications, and a listener that
 * reports results upward. connect stores the user, the scale and any WiFi info, then starts the
 * profile service. onDeviceConnected builds the decoder and the command sender. onDeviceReady
 * syncs the time, sends the serial-number and location commands, and then either syncs the user at
 * once or, when WiFi info exists, sends it after a delay and syncs the user once the scale reports
 * WiFi ready. Other components can also send commands as local broadcasts with the action
 * "action_send_wsp_cmd" and an integer command type.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.cmd.WspCommandSender;
import com.dravanex.scale.wsp.decoder.ScaleWspCallback;
import com.dravanex.scale.wsp.decoder.WspDecoderAdapter;
import com.dravanex.scale.wsp.decoder.WspMeasureListener;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as both the decoder callback and the BLE manager callback, so parsed results and link
 * events arrive on the same object and share its user, scale and sender fields.
 */
public class ScaleWspBleServiceManager extends BleProfileServiceManager implements ScaleWspCallback, WspBleManager.WspBleCallback {
    /**
     * Created lazily by getInstance and set back to null at the end of onDestroy, so the next
     * getInstance builds a new instance and registers the receiver again.
     */
    private static ScaleWspBleServiceManager instance;
    /**
     * Created once by initializeManager and reused; commandSender writes through this same
     * manager.
     */
    private WspBleManager bleManager;
    /**
     * 当前连接用户
     */
    private BleUser user;
    /**
     * 秤数据
     */
    private BleScale scale;
    /**
     * Taken from the scale in connect; when it is non-null, onDeviceReady takes the WiFi path and
     * user sync waits for onWifiReady.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * 上层操作接口
     */
    private WspMeasureListener measureListener;
    /**
     * 解析类
     */
    private WspDecoderAdapter decoderAdapter;
    /**
     * 发送命令类
     */
    private WspCommandSender commandSender;
    /**
     * 同步标记
     */
    private boolean syncFlag;
    /**
     * Each command type reads its own extra and is dropped with a log line when that extra is
     * missing, null, empty, zero or -1, depending on the type.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case "action_send_wsp_cmd":
                    int type = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    // Commands that arrive before onDeviceConnected has created the sender and
                    // decoder, or while the link is down, are logged and discarded.
                    if (!mConnected || commandSender == null || decoderAdapter == null) {
                        QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "发送双模称交互命令，但是双模称未连接");
                        return;
                    }
                    switch (type) {
                        case 809://读取用户体重特征值
                            commandSender.readUserWeight();
                            QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "读取用户体重特征值");
                            break;
                        case 810://读取人体成分特征值
                            commandSender.readBodyComposition();
                            QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "读取人体成分特征值");
                            break;
                        case 800://设置时间
                            SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                            if (syncTime != null) {
                                commandSender.syncTime(syncTime.getDate());
                            } else {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "设置时间，但是传递的对象为空");
                            }
                            break;
                        case 801:////注册用户
                            // -1 is the default when the extra is absent, so a key of -1 can never
                            // be registered.
                            int registerKey = intent.getIntExtra("extra_type_user_register", -1);
                            if (registerKey != -1) {
                                commandSender.registerUser(registerKey);
                                // Keeps the key on the current user so that later syncUser runs
                                // and onUserDefinedDeleteResult work with it.
                                user.setUserKey(registerKey);
                            } else {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "注册用户，但是传递参数为空");
                            }
                            break;
                        case 802://访问用户
                            VisitUser visitUser = intent.getParcelableExtra("extra_type_user_visit");
                            if (visitUser != null) {
                                commandSender.visitUser(visitUser.getUserIndex(), visitUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "访问用户，但是传递参数为空");
                            }
                            break;
                        case 813://删除用户
                            ArrayList<VisitUser> userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                            if (userArrayList != null && !userArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "删除多个用户，userArrayList=" + userArrayList.toString());
                                commandSender.deleteUsers(userArrayList);
                            } else {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 815://设置游客模式
                            commandSender.setVisitorMode();
                            break;
                        case 814://修改用户信息
                            UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                            if (null != userInfo) {
                                commandSender.modifyUserInfo(userInfo);
                            } else {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "修改用户信息，但是传递对象为空");
                            }
                            break;
                        case 817://退出当前用户
                            commandSender.exitCurrentUser();
                            break;
                        case 818://自定义更新用户最新测量记录命令
                            // A weight of exactly 0 is the default when the extra is absent and is
                            // rejected. The update targets the current user's index.
                            double updateWeight = intent.getDoubleExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 0);
                            if (0 != updateWeight) {
                                commandSender.updateMeasureRecord(user.getUserIndex(), updateWeight);
                            } else {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "自定义更新用户最新测量记录，但是传递体重为0");
                            }
                            break;
                        case 816://自定义删除多个用户
                            ArrayList<VisitUser> deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                            if (deleteUserArrayList != null && !deleteUserArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                commandSender.userDefinedDelete(deleteUserArrayList);
                            } else {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "自定义删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 819://自定义OTA升级命令
                            // Both values default to 0, and either one being 0 rejects the
                            // command.
                            int version = intent.getIntExtra("EXTRA_TYPE_START_OTA_VERSION", 0);
                            long other = intent.getLongExtra("EXTRA_TYPE_START_OTA_OTHER", 0);
                            if (version != 0 && 0 != other) {
                                commandSender.startOta(version, other);
                            } else {
                                QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "自定义OTA升级命令参数错误，version=" + version + ",other=" + other);
                            }
                            break;
                    }
                    break;
            }
        }

    };

    private ScaleWspBleServiceManager(Context context) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_send_wsp_cmd");
        // Registration with LocalBroadcastManager limits the receiver to broadcasts sent inside
        // the app; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * This constructor registers no receiver.
     */
    private ScaleWspBleServiceManager() {
    }

    /**
     * Later calls ignore the context argument until onDestroy clears the instance.
     */
    protected static ScaleWspBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleWspBleServiceManager(context);
        }
        return instance;
    }

    /**
     * 双模秤单位转换，8 转为 3
     */
    private int convertUnit(int unitSet) {
        int unit = unitSet;
        // Every value other than 8 passes through unchanged, e.g. 1 returns 1, while 8 returns 3.
        if (unitSet == 8) {
            unit = 3;
        }
        return unit;
    }

    /**
     * With both arguments non-null, connects to the scale's MAC. If either is null it tears down:
     * it destroys the service when no manager exists yet, and otherwise only disconnects the link.
     */
    public void connect(Context context, BleScale bleScale, BleUser bleUser) {
        if (bleUser != null && bleScale != null) {
            this.user = bleUser;
            this.scale = bleScale;
            mDeviceAddress = bleScale.getMac();
            wifiInfo = bleScale.getWspWiFIInfo();
            QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "wsp连接传入的用户信息：" + bleUser.toString());
            QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "wsp连接传入的秤端信息：" + bleScale.toString());
            // The listener is kept across connections and only pointed at the new address.
            if (measureListener == null) {
                measureListener = new WspMeasureListener(mDeviceAddress, mContext);
            } else {
                measureListener.setDeviceAddress(mDeviceAddress);
            }
            super.onStart(mDeviceAddress);

        } else {
            if (bleManager == null) {
                onDestroy();
            } else {
                bleManager.disconnect();
            }
        }
    }

    @Override
    protected BleManager initializeManager() {
        // Reusing the one manager keeps bleManager and the manager handed to WspCommandSender the
        // same object.
        if (bleManager == null) {
            bleManager = new WspBleManager(mContext);
        }
        return bleManager;
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter, both here and in DecoderAdapterManager, makes onDataReceived and
        // the broadcast receiver ignore input after teardown.
        decoderAdapter = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(decoderAdapter);
        if (bleManager != null) {
            bleManager.release();
        }
        if (mConnected) {
            bleManager.disconnect();
        }
        mConnected = false;
        if (measureListener != null) {
            // The listener gets state 0 before it is dropped below.
            measureListener.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        measureListener = null;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Cleared last, so the next getInstance constructs a fresh manager.
        instance = null;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Decoder and sender are rebuilt on every connection from the scale and user of the latest
        // connect call, and the decoder is published through DecoderAdapterManager.
        decoderAdapter = new WspDecoderAdapter(scale, user, this);
        commandSender = new WspCommandSender(bleManager);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(decoderAdapter);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        // Measurements still in the decoder's list are handed to onGetStoreData and the list is
        // cleared, so the same entries are not reported twice.
        if (decoderAdapter != null) {
            List<ScaleMeasuredBean> unStoredBeans = decoderAdapter.getMeasuredList();
            if (!unStoredBeans.isEmpty()) {
                onGetStoreData(unStoredBeans);
                decoderAdapter.getMeasuredList().clear();
            }
        }
    }

    /**
     * Chooses at most one user command from the user's state (visitor, existing user, or not yet
     * created), then sends the configured scale unit.
     */
    private void syncUser() {
        //统一在这个方法发送用户数据
        if (user == null) {
            QNLogUtils.logAndWrite("wsp传入用户对象为空,不进行用户访问等操作");
            return;
        }

        // 游客模式
        if (user.isVisitorMode()) {
            // Visitor mode uses the fixed index 170 and key 9999. When info sync is needed, these
            // are written onto the user before the info is sent; otherwise that fixed slot is
            // visited.
            if (user.isNeedSyncUserInfo()) {
                //收到用户信息指令，如果需要修改用户信息则发送用户信息
                user.setUserIndex(170);
                user.setUserKey(9999);
                commandSender.modifyUserInfo(WspUtils.transBleUserToUserInfo(user));
            } else {
                commandSender.visitUser(170, 9999);
            }
            finishSync();
        } else {
            if (user.getUserIndex() == -1) {//用户未创建
                if (user.getUserKey() != -1) {//走注册流程
                    // Pending deletes from WspUserDeleteConfig go out before registration.
                    // Registration then happens in onUserDefinedDeleteResult, but only on the
                    // non-WiFi path.
                    List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (null != deleteUser && !deleteUser.isEmpty()) {//要删除的用户不为null也不为空，执行删除操作
                        // Copies the pending list before clearing the shared list and nulling the
                        // config, so each batch of deletes is sent once.
                        ArrayList<VisitUser> userArrayList = new ArrayList<>();
                        userArrayList.addAll(deleteUser);
                        deleteUser.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        commandSender.userDefinedDelete(userArrayList);
                    } else {
                        commandSender.registerUser(user.getUserKey());
                    }
                } else {
                    // Without a key nothing is registered and finishSync is not called; only
                    // pending deletes are sent.
                    List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (null != deleteUser && !deleteUser.isEmpty()) {//要删除的用户不为null也不为空，执行删除操作
                        ArrayList<VisitUser> userArrayList = new ArrayList<>();
                        userArrayList.addAll(deleteUser);
                        deleteUser.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        commandSender.userDefinedDelete(userArrayList);
                    }
                }

            } else {
                // An existing user whose key is -1 gets neither a visit nor an info update, but
                // finishSync still runs.
                if (user.getUserKey() != -1) {
                    if (user.isNeedSyncUserInfo()) {
                        //收到用户信息指令，如果需要修改用户信息则发送用户信息
                        commandSender.modifyUserInfo(WspUtils.transBleUserToUserInfo(user));
                    } else {
                        commandSender.visitUser(user.getUserIndex(), user.getUserKey());
                    }
                }
                finishSync();
            }
        }
        //处理秤单位设置
        BleScaleConfig bleWspSetting = ScaleConfigManager.getInstance().getScaleConfig();
        if (bleWspSetting != null) {
            //发送秤单位
            int unit = bleWspSetting.getScaleUnit();
            setScaleUnit(convertUnit(unit));
        }
    }

    /**
     * Sends the custom-scale extras, then requests the body-composition reading.
     */
    private void finishSync() {
        sendIndicateInfo();
        commandSender.readBodyComposition();
    }

    private void sendIndicateInfo() {
        // Only scales reporting isSupportBow() get the user ID and indicate config.
        if (scale != null && scale.isSupportBow()) {
            //只有定制版秤才需要同步
            if (user.getUserIndex() > 0 && user.getUserId() != null) {
                commandSender.sendUserId(user.getUserIndex(), user.getUserId().length(), user.getUserId());
            }
            IndicateConfig indicateConfig = user.getIndicateConfig();
            if (indicateConfig != null) {
                commandSender.sendIndicateConfig(0, indicateConfig);
            }
        }
    }

    @Override
    public void onDeviceReady() {
        // Order: time sync, optional serial-number read, optional location, then either user sync
        // or the WiFi path.
        super.onDeviceReady();
        //同步时间
        commandSender.syncTime(new Date());
        if (scale.isSupportBow() && scale.isReadSN()) {
            //发送设备id
            commandSender.readSerialNumber();
        }
        if (scale != null && scale.isSupportBow()) {
            //发送经纬度
            String latitude = scale.getLatitude();
            String longitude = scale.getLongitude();
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                // Both coordinates must be non-empty and pass WspUtils.isLatOrLong. Note that
                // longitude is passed before latitude.
                if (WspUtils.isLatOrLong(latitude) && WspUtils.isLatOrLong(longitude)) {
                    commandSender.sendLocation(longitude, latitude);
                } else {
                    QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "wsp秤acme定制版收到的经纬度格式错误，lat=" + latitude + ",lon=" + longitude);
                }
            }
        }
        // With WiFi info, user sync is deferred: after 2000 ms the pending deletes and the WiFi
        // info are sent, and syncUser runs only when onWifiReady fires.
        if (wifiInfo == null) {
            //走用户相关
            syncUser();
        } else {
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the delayed task if onDestroy cleared the adapter during the wait.
                        if (decoderAdapter != null) {
                            List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                            if (null != deleteUser && !deleteUser.isEmpty()) {//要删除的用户不为null也不为空，执行删除操作
                                ArrayList<VisitUser> userArrayList = new ArrayList<>();
                                userArrayList.addAll(deleteUser);
                                deleteUser.clear();
                                WspUserDeleteConfig.getInstance().setDeleteUser(null);
                                commandSender.userDefinedDelete(userArrayList);
                            }
                            decoderAdapter.sendWIFIInfo(wifiInfo);
                        }
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        // Data is dropped while there is no listener. With delayed screen-off, the current user is
        // exited on each measurement before the data is forwarded.
        if (measureListener != null) {
            /*是否盖住秤关闭，适用于体脂秤*/
            if (scale != null && scale.isDelayScreenOff()) {
                commandSender.exitCurrentUser();
            }
            measureListener.onGetData(scaleData, scale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double unit) {
        if (measureListener != null) {
            measureListener.onGetRealTimeWeight(weight, unit);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList) {
        if (measureListener != null) {
            measureListener.onGetStoreData(scaleDataList, scale.isSupportWSPEight());
        }
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log("ScaleWspBleServiceManager", "onMeasureStateChange--newState:" + state);
        // Ignored while disconnected.
        if (!mConnected) return;
        if (measureListener != null) {
            measureListener.onMeasureStateChange(state);
        }
    }

    public void disconnect() {
        onDestroy();
    }

    @Override
    public void onInfoMessage(String message) {
        if (measureListener != null) {
            measureListener.onInfoMessage(message);
        }
    }

    @Override
    public void sendBytes(byte[] bytes) {
        // Lets the decoder write raw replies through the same sender as the other commands.
        commandSender.writeBytes(bytes);
    }

    @Override
    public void onUserDefinedDeleteResult(UserDefinedDeleteResult result) {
        if (measureListener != null) {
            measureListener.onUserDefinedDeleteResult(result);
        }
        // Without WiFi info a delete result of a user with a key and no index yet completes the
        // delete-then-register order started in syncUser. With WiFi info the delayed WiFi task sent
        // the delete, and syncUser registers once the WiFi is ready.
        if (user.getUserIndex() == -1 && user.getUserKey() != -1 && wifiInfo == null) {
            commandSender.registerUser(user.getUserKey());
        }
    }

    @Override
    public void onUserRegisterResult(UserRegisterResult result) {
        if (measureListener != null) {
            measureListener.onUserRegisterResult(result);
        }
    }

    @Override
    public void onUserVisitResult(UserVisitResult result) {
        if (measureListener != null) {
            measureListener.onUserVisitResult(result);
        }
    }

    @Override
    public void onUserDeleteResult(boolean success) {
        if (measureListener != null) {
            measureListener.onUserDeleteResult(success);
        }
    }

    @Override
    public void onGetSerialNumber(String serialNumber) {
        if (measureListener != null) {
            measureListener.onGetSerialNumber(serialNumber);
        }
    }

    @Override
    public void onLocationResult(boolean success) {
        if (measureListener != null) {
            measureListener.onLocationResult(success);
        }
    }

    @Override
    public void onVisitorWeight(double weight) {
        // Forwarded only while the current user is in visitor mode.
        if (user.isVisitorMode()) {
            if (measureListener != null) {
                measureListener.onVisitorWeight(weight);
            }
        }
    }

    @Override
    public void onCheckException(int code) {
        // The code goes to CheckException together with the service context.
        CheckException.sendCheckException(mContext, code);
    }

    @Override
    public void onStateFlag(boolean flag) {
        if (measureListener != null) {
            measureListener.onStateFlag(flag);
        }
    }

    @Override
    public void onWifiReady() {
        // Only the WiFi path starts user sync here; without WiFi info, syncUser already ran in
        // onDeviceReady.
        if (wifiInfo != null) {
            syncUser();
        }
    }

    @Override
    public void onStableWeight(double weight, boolean isStable, double weightId) {
        if (measureListener != null) {
            measureListener.onStableWeight(weight, isStable, weightId);
        }
    }

    @Override
    public void onFlagUpdate(boolean result) {
        if (measureListener != null) {
            measureListener.onFlagUpdate(result);
        }
    }

    @Override
    public void onUserSyncRequest() {
        // Every request from the scale repeats the whole syncUser, including any pending deletes
        // and the unit command.
        syncUser();
    }

    @Override
    public void onSyncUserInfo() {
        // Replies to the scale first, then notifies the listener only when the user needs info
        // sync, passing the syncFlag set by the last setSyncFlag call.
        commandSender.replySyncUserInfo();
        if (user.isNeedSyncUserInfo()) {
            if (measureListener != null) {
                measureListener.onSyncUserInfo(user.getUserId(), user.getUserIndex(), syncFlag);
            }
        }
    }

    @Override
    public void onSyncComplete() {
        commandSender.sendSyncComplete();
    }

    @Override
    public void setSyncFlag(boolean syncFlag) {
        // Stored only for the next onSyncUserInfo report.
        this.syncFlag = syncFlag;
    }

    @Override
    public void onMeasureStart() {
        if (measureListener != null) {
            measureListener.onMeasureStart();
        }
    }

    public void setScaleUnit(int unit) {
        // Needs the sender that onDeviceConnected creates.
        commandSender.sendScaleUnit(unit);
    }

    @Override
    public void onDataReceived(BluetoothGattCharacteristic data, int unreadBagCount) {
        // Drops null or empty notifications, and any data that arrives before onDeviceConnected or
        // after onDestroy.
        if (data == null) return;
        byte[] bytes = data.getValue();
        if (bytes == null || bytes.length == 0) return;
        if (decoderAdapter == null) return;
        QNLogUtils.logAndWrite("ScaleWspBleServiceManager", "收到秤数据:" + QNLogUtils.byte2hex(bytes));
        // The unread packet count is passed to the decoder unchanged.
        decoderAdapter.decode(data, unreadBagCount);
    }
}

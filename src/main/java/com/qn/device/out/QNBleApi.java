/*
 * Provides the single entry point through which an app initialises a Bluetooth LE scale SDK, scans
 * for scales, builds user and device models, and starts the connection service that matches a
 * scale. Initialisation checks the appId and a decrypted config file, either at once or on an
 * InitTask for file paths, and sets the static packageVerified flag that the scan, build, connect
 * and disconnect methods check first. Local broadcast receivers carry scan, connection and
 * measurement events to the app's listeners. setDataListener must be called before any connect
 * method, because those methods refuse to start without the data and scale receivers. Connect
 * methods record the device and user in shared fields and pass them to those receivers, and
 * disconnect clears the device. Results go to a QNResultCallback as a CheckStatus code and
 * message.
 */
package com.qn.device.out;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.config.ConfigManager;
import com.qn.device.config.UnitConverter;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.model.FileData;
import com.qn.device.receiver.BluetoothStateReceiver;
import com.qn.device.receiver.ConnectionReceiver;
import com.qn.device.receiver.DiscoveryReceiver;
import com.qn.device.util.BodyScoreUtils;
import com.qn.device.util.CoordinateUtils;
import com.qn.device.util.DateUtils;
import com.qn.device.util.FileDecoder;
import com.qn.device.util.FileStore;
import com.qn.device.util.RequestClient;
import com.qn.device.util.ScaleModelTable;
import com.qn.device.util.ScaleScanUtils;
import com.qn.device.util.SharedConfig;
import com.qn.device.util.WeakAsyncTask;
import com.qn.device.util.WeightFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QNBleApi，需要在蓝牙连接之前先设置setDataListener来监听
 */
public class QNBleApi implements QNUnit {

    /**
     * Scan identifier passed with both forms of BleScanService.startScan in
     * startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private static final String TAG = "QNBleApi-qnsdk-2.3.10";

    /**
     * Static, so it is shared by every caller of the singleton. Many callback results are also
     * assigned here, and some methods report it back as is: stopBleDeviceDiscovery and
     * setNotificationInfo send whatever the last operation left. It starts as ERROR_NOT_INIT_SDK,
     * so those methods report "not initialised" before any initSdk has run.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Set to true only in verifyPackageName, when checkAppId ends in OK. checkAppId clears it
     * first, so a failed re-initialisation revokes an earlier success. Scanning, building devices
     * and users, connecting and disconnecting all return ERROR_NOT_INIT_SDK while it is false.
     */
    static boolean packageVerified = false;
    /**
     * Created by setDataListener and required by buildProtocolHandler, connectDevice and
     * connectWspDevice. Those methods fail with ERROR_MISS_DATA_LISTENER while it is null.
     */
    private DataReceiver dataReceiver;
    /**
     * Created together with dataReceiver from the same listener. The connect paths check both
     * receivers, so the two are always set or cleared as a pair.
     */
    private ScaleReceiver scaleReceiver;
    /**
     * Created once by registerConnectionReceivers at the end of any initSdk call.
     * connectDeviceSetWiFi dereferences it directly, so that method needs an initSdk call first.
     */
    private ConnectionReceiver connectionReceiver;

    /**
     * Passing null to setBleDeviceDiscoveryListener drops discoveryReceiver but keeps this field.
     * startBleDeviceDiscovery still refuses, because it checks both, while stopBleDeviceDiscovery
     * can still call onStopScan on it.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Registered with LocalBroadcastManager for the four scan actions. It is also the object whose
     * stopScan ends a running scan.
     */
    private DiscoveryReceiver discoveryReceiver;

    /**
     * Set by buildProtocolHandler, connectDevice and connectWspDevice, and cleared by
     * disconnectByMac. While it is non-null, stopBleDeviceDiscovery does not stop the scan
     * receiver, and disconnect only accepts the MAC held here.
     */
    private QNBleDevice connectedDevice;
    /**
     * Paired with connectedDevice and passed to the data and scale receivers. It is not cleared on
     * disconnect, so setDataListener hands the last user to new receivers.
     */
    private QNUser currentUser;

    /**
     * A Handler built with the no-argument constructor binds to the Looper of the thread running
     * the constructor. The first getInstance call must therefore come from a thread that has a
     * Looper, and the delayed disconnect results run on that thread.
     */
    private WeakHandler handler;
    /**
     * Used by requestRemoteConfig to store, under the appId as key, the time of the last
     * successful fetch in milliseconds.
     */
    private SharedConfig prefs;

    /**
     * Stored before any decoding, because decodeFileData compares the config file's appId against
     * it ignoring case. checkAppId compares it exactly against ScaleModelTable.appId.
     */
    private String appId;
    /**
     * Held only while an InitTask runs. InitTask.doWork reads it, and onFinish sets it back to
     * null.
     */
    private QNResultCallback initCallback;

    // 配置文件中允许使用的包名
    private List<String> allowedPackages = new ArrayList<>();

    /**
     * Registered on the application context rather than through LocalBroadcastManager, because
     * ACTION_STATE_CHANGED is a system broadcast that local registration would never receive.
     * setBleStateListener and registerConnectionReceivers share this one instance.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;

    /**
     * The application context lives as long as the process, so the singleton holds no Activity.
     * Every receiver registration and service start in this class uses it.
     */
    private Context appContext;

    /**
     * Runs only once per process, through InstanceHolder. It installs a fresh QNConfig in
     * ConfigManager, so getConfig and the connect paths find a config even before the app sets
     * one.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        handler = new WeakHandler(context.getApplicationContext());
        prefs = SharedConfig.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取QNBleApi实例
     */
    public static QNBleApi getInstance(Context context) {
        // Only the first call constructs the instance. Contexts passed on later calls are ignored,
        // and the same object comes back every time.
        InstanceHolder.create(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Called at the end of each initSdk overload, including runs where the config later fails.
     * A later initSdk keeps the receivers already registered, with their listeners.
     */
    private void registerConnectionReceivers() {
        // Without this guard, a second initSdk would register another ConnectionReceiver next to
        // the first, and each connection broadcast would be handled twice.
        if (connectionReceiver != null) {
            return;
        }
        connectionReceiver = new ConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        // LocalBroadcastManager only delivers broadcasts sent inside this process, which is where
        // the connection services report their state.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, intentFilter);

        // setBleStateListener may have registered one already.
        if (bluetoothStateReceiver != null) {
            return;
        }
        bluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter bluetoothOffFilter = new IntentFilter();
        bluetoothOffFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // This path gives the receiver no listener. A listener is attached only through
        // setBleStateListener.
        appContext.registerReceiver(bluetoothStateReceiver, bluetoothOffFilter);
    }

    /**
     * Creation goes through create rather than a static initialiser, because the constructor needs
     * a Context that a class initialiser cannot get.
     */
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void create(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Carries a config file path into loadLocalConfig. The QNBleApi arrives as the target argument
     * of each hook instead of being stored in the task.
     */
    private static class InitTask extends WeakAsyncTask<String, Integer, Void, QNBleApi> {
        public InitTask(QNBleApi target) {
            super(target);
        }

        @Override
        protected void onStart(QNBleApi target) {
        }

        @Override
        protected Void doWork(QNBleApi target, String... params) {
            // An empty path, or an initCallback already set back to null, leads only to a log
            // line, and the caller gets no result at all.
            if (!TextUtils.isEmpty(params[0]) && target.initCallback != null) {
                target.loadLocalConfig(params[0], false, target.initCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask","doInBackground中数据异常:" + params[0]);
            }
            return null;
        }

        @Override
        protected void onFinish(QNBleApi target, Void aVoid) {
            // Dropping the reference after the work means the singleton keeps no caller callback
            // between initialisations.
            target.initCallback = null;
        }
    }

    /**
     * handleMessage reads the context and takes no action, so in practice this handler serves only
     * postDelayed runnables, such as the delayed disconnect result.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public WeakHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

    /**
     * 初始化 SDK
     *
     * @param key appId（不能为null）
     * @param localFileUri 本地配置文件的路径（不能为null）
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void initSdk(String key, String localFileUri, QNResultCallback callback) {
        // With no callback there is no way to report a result, so the call only logs and returns.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"initSdk--callback为null");
            return;
        }
        if (key == null)  {
            QNLogUtils.logAndWrite(TAG,"initSdk--appId为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(),lastStatus.getMsg());
            return;
        }

        if (localFileUri == null) {
            QNLogUtils.logAndWrite(TAG,"initSdk--firstDataFile为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),lastStatus.getMsg());
            return;
        }

        // A device without BLE support fails here, before appId is stored or any task starts.
        if (!BleUtils.isSupportBLE(appContext)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Must be set before the task runs, because decodeFileData on the task compares the file's
        // appId against this field.
        appId = key;

        try {
            initCallback = callback;
            // The result reaches the callback later, from the task, and this method returns at
            // once. registerConnectionReceivers below runs either way, even after the catch branch
            // has reported ERROR_ILLEGAL_ARGUMENT.
            new InitTask(this).execute(localFileUri);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG,"读取文件数据异常：" + e.toString());
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode()
                    ,lastStatus.getMsg());
        }

        registerConnectionReceivers();
    }

    /**
     * 通过配置文件内容初始化 SDK
     *
     * @param key appId（不能为null）
     * @param firstDataFile 配置文件的内容
     * @param isLocal 未使用
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void initSdk(String key,String firstDataFile, boolean isLocal, QNResultCallback callback) {
        // This overload works synchronously on the calling thread: decryption, decoding and
        // verification all happen before it returns. isLocal is never read.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"initSdk--callback为null");
            return;
        }
        if (key == null)  {
            QNLogUtils.logAndWrite(TAG,"initSdk--appId为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(),lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(firstDataFile)) {
            QNLogUtils.error(TAG,"initSdk--fileContent为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        appId = key;

        initCallback = callback;
        // The regex "\\n" matches newline characters, so "ab\ncd\n" becomes "abcd" before trim and
        // decryption, and line-wrapped file content still decrypts.
        String content = firstDataFile.replaceAll("\\n", "").trim();
        String decodeFileDataStr = EncryptUtils.decrypt(content);
        QNLogUtils.log(TAG, "decodeFileData：" + decodeFileDataStr);
        FileData fileData = FileDecoder.decode(decodeFileDataStr);

        // A null FileData means the decrypted text could not be parsed as a config. No receivers
        // are registered on this failure path.
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG,"decodeFileData--解析出来的数据异常："
                    + decodeFileDataStr);
            callback.onResult((lastStatus = CheckStatus.ERROR_INIT_FILE).getCode(),
                    lastStatus.getMsg());
            return;
        }

        // The appId is compared ignoring case here. checkAppId later compares it exactly against
        // ScaleModelTable.appId after the update below.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG,"decodeFileData--APPID异常："+ fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // An empty package list allows any package. Otherwise contains is a substring test on the
        // raw comma-separated string. Unlike decodeFileData, this path does not refill
        // allowedPackages, so checkAppId uses whatever list an earlier decode left.
        if (!TextUtils.isEmpty(fileData.getPackageNames())
                && !fileData.getPackageNames().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG,"decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The decoded config must be in ScaleModelTable before verifyPackageName, because
        // checkAppId reads ScaleModelTable.appId.
        ScaleModelTable.update(fileData);
        verifyPackageName(callback);
        registerConnectionReceivers();
    }

    /**
     * 通过本地文件的uri初始化 SDK
     *
     * @param key appId（不能为null）
     * @param uri 本地配置文件的uri
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void initSdk(String key,URI uri, QNResultCallback callback) {
        // Like the path overload, this one hands the file to an InitTask, so the result arrives
        // later.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"initSdk--callback为null");
            return;
        }
        if (key == null)  {
            QNLogUtils.logAndWrite(TAG,"initSdk--appId为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(),lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogUtils.logAndWrite(TAG,"initSdk--uri为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.error(TAG,"initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        appId = key;

        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
            // URI. The catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);
            String filePath = file.getAbsolutePath();
            initCallback = callback;
            new InitTask(this).execute(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG,"uri异常：" + e.toString());
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
        }

        // Runs on both the success and the failure path of the try block above.
        registerConnectionReceivers();
    }

    /**
     * 注册WiFi双模设备
     *
     * @param bleDevice 相应的设备信息
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void registerWiFiBleDevice(QNBleDevice bleDevice, QNResultCallback callback) {
        // Type 140 is refused here, and the log text sends those devices to the wsp path.
        // bleDevice and callback are used without a null check.
        if (bleDevice.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Only type 100 devices that report WiFi support are registered. Any other device falls to
        // ERROR_DEVICE_TYPE in the else branch.
        if (bleDevice.getDeviceType() == 100
                && bleDevice.isSupportWifi()) {
            // A MAC already in registeredMacs is reported OK at once, with no new request. The
            // match is exact, so the same MAC in a different letter case is looked up again.
            if (registeredMacs.size() > 0 && registeredMacs.contains(bleDevice.getMac())) {
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                return;
            }
            try {
                // The task receives appId, MAC and model id as its parameters, along with the
                // callback and the shared registeredMacs list.
                new RegisterTask(this,callback,registeredMacs).execute(appId,bleDevice.getMac(),
                        bleDevice.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG,"registerWiFiBleDevice--注册请求异常："
                        + e.toString());
                callback.onResult((lastStatus = CheckStatus.ERROR_REGISTER_DEVICE).getCode(),
                        lastStatus.getMsg());
            }
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG,"registerWiFiBleDevice--设备异常，非双模称："
                    + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 验证包名信息
     *
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    private void verifyPackageName(QNResultCallback callback) {
        // checkAppId writes its verdict into lastStatus, which the branches below report. The
        // callback may be null here, and then only the log records the outcome.
        checkAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {

            // On success the scan configuration is reset to the builder defaults each time
            // verification passes.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            packageVerified = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            packageVerified = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 校验appId和包名，结果写入lastStatus
     */
    private void checkAppId(String id) {
        // The flag is cleared first, so it stays false on every failure path below. Only
        // verifyPackageName sets it back to true.
        packageVerified = false;
        String storedAppId = ScaleModelTable.appId;
        CheckStatus status;
        // A null id fails here. The id must equal ScaleModelTable.appId exactly, so "ABC" against
        // "abc" gives ERROR_INVALIDATE_APP_ID.
        if (id != null && id.equals(storedAppId)) {
            // The package list is checked only when it is not empty. Entries come from a plain
            // split(","), so a list "a.b, c.d" stores " c.d" with its space, and package "c.d"
            // then fails with ERROR_PACKAGE_NAME.
            if (!allowedPackages.isEmpty()
                    && !allowedPackages.contains(appContext.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                return;
            }
            status = CheckStatus.OK;
        } else {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
        lastStatus = status;
    }

    /**
     * 联网获取配置文件，半小时内请求过则直接使用本地保存的文件
     */
    private void requestRemoteConfig(String id, QNResultCallback callback) {
        // 1800000 ms is 30 minutes. The stored time defaults to 0, so the first call for an appId
        // always fetches. If the last fetch was 1200000 ms ago, then 1200000 < 1800000 and the
        // stored file is read instead.
        if (System.currentTimeMillis() - prefs.getLong(id, 0L) < 1800000L) {
            loadLocalConfig(FileStore.getFilePath(appContext), true, callback);
            return;
        }
        try {
            // The request runs on whatever thread called loadLocalConfig. Callbacks reached from
            // here fire on that same thread.
            String response = RequestClient.requestConfig(id);
            String result = EncryptUtils.decrypt(response);
            QNLogUtils.companyLog(TAG, "请求结果:", result);
            // A response without a "code" field throws JSONException, which the catch below turns
            // into the stored-file fallback.
            String code = new JSONObject(result).getString("code");
            // This code ends the attempt with ERROR_INVALIDATE_APP_ID. The timestamp is not saved,
            // and no stored file is tried.
            if (code.equalsIgnoreCase("50000")) {
                callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(),
                        lastStatus.getMsg());
                return;
            }
            // The log text says the server reports too many requests. Throwing sends this case
            // into the same fallback as a network failure.
            if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The timestamp is saved before the file write, so a failed write still holds off
            // fetching for 30 minutes, and later calls read whatever file is already stored.
            prefs.putLong(id, System.currentTimeMillis());
            // The response is stored still encrypted. loadLocalConfig decrypts it through
            // decodeFileData like any caller-supplied file.
            if (!FileStore.writeFile(appContext, response)) {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            // isLocal is true here, so decodeFileData will not start another online check for this
            // content, and the fetch cannot repeat itself.
            loadLocalConfig(FileStore.getFilePath(appContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            // With nothing stored, verifyPackageName decides from whatever ScaleModelTable already
            // holds.
            if (!FileStore.hasFile(appContext)) {
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);
                return;
            }
            loadLocalConfig(FileStore.getFilePath(appContext), true, callback);
        }
    }

    /**
     * 读取配置文件的内容并解析
     */
    private void loadLocalConfig(String filePath, boolean isLocal, QNResultCallback callback) {
        // Every failure in this method falls through to the single ERROR_FIRST_DATA_FILE_URI
        // report at the bottom. Only non-empty content returns early through decodeFileData.
        if (!FileStore.isValidPath(appContext, filePath)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + filePath);
        } else {
            // Newlines are removed before the emptiness test, so a file holding only line breaks
            // counts as empty.
            String content = FileStore.readFile(appContext, filePath).replaceAll("\\n", "").trim();
            QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + content + "；isLocal：" + isLocal);
            if (content == null) {
                QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            } else {
                if (!content.isEmpty()) {
                    decodeFileData(content, isLocal, callback);
                    return;
                }
                QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            }
        }
        callback.onResult((lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI).getCode(),
                lastStatus.getMsg());
    }

    /**
     * 解密并校验配置文件数据
     */
    private void decodeFileData(String content, boolean isLocal, QNResultCallback callback) {
        // Decryption and decoding follow the content-based initSdk overload, but the result
        // handling below also covers stored files.
        String decodeFileDataStr = EncryptUtils.decrypt(content);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + decodeFileDataStr);
        FileData fileData = FileDecoder.decode(decodeFileDataStr);
        CheckStatus status;
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decodeFileDataStr);
            status = CheckStatus.ERROR_INIT_FILE;
        } else {
            QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);
            // For a stored file, a table that already holds a newer version or a different appId
            // wins. With table version 5 and file version 3, the file is skipped and the current
            // table is verified.
            if (isLocal && (ScaleModelTable.version > fileData.getVersion()
                    || !ScaleModelTable.appId.equals(fileData.getAppId()))) {
                verifyPackageName(callback);
                return;
            }
            // A caller-supplied file whose appId differs, ignoring case, from the one passed to
            // initSdk is reported as ERROR_INVALIDATE_APP_ID.
            if (!appId.equalsIgnoreCase(fileData.getAppId())) {
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            } else if (TextUtils.isEmpty(fileData.getPackageNames())
                    || fileData.getPackageNames().contains(appContext.getPackageName())) {
                // The table is updated only after both the appId check and the package check have
                // passed.
                ScaleModelTable.update(fileData);
                // An online check runs only for checkType 0 on content that did not come from the
                // stored file. Example: checkType 0 with isLocal false is true; either value of
                // checkType with isLocal true is false.
                boolean needOnlineCheck = fileData.getCheckType() == 0 && !isLocal;
                // The list is cleared even when the new file has no package names, so an empty
                // field removes the restriction left by an earlier file.
                allowedPackages.clear();
                if (!TextUtils.isEmpty(fileData.getPackageNames())) {
                    allowedPackages.addAll(Arrays.asList(fileData.getPackageNames().split(",")));
                }
                if (needOnlineCheck) {
                    QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                    // The callback first gets the local verdict here, then requestRemoteConfig can
                    // report again once the fetch or the fallback finishes, so callers may see two
                    // results.
                    verifyPackageName(callback);
                    requestRemoteConfig(appId, callback);
                } else {
                    verifyPackageName(callback);
                    QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
                }
                return;
            } else {
                status = CheckStatus.ERROR_PACKAGE_NAME;
            }
        }
        // Reached only through the decode, appId and package failures. lastStatus is set to the
        // same status that the callback receives.
        lastStatus = status;
        callback.onResult(status.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置扫描回调监听，可以接受到扫描到的设备
     *
     * @param listener 扫描监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // Null stops any running scan before unregistering, so no more scan events arrive.
        // discoveryListener itself is left in place.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(
                            discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG,"setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // Replacing a listener unregisters the old receiver without stopping the scan, so a scan
        // already running keeps going and reports to the new receiver.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = listener;
        // The receiver gets the shared handler and the application context along with the
        // listener.
        discoveryReceiver = new DiscoveryReceiver(discoveryListener,handler,appContext);
        IntentFilter discoveryFilter = new IntentFilter();
        // These four actions are device found, scan started, scan stopped and scan failed, and
        // they go to DiscoveryReceiver.
        discoveryFilter.addAction("action_device_appear");
        discoveryFilter.addAction("action_start_scan");
        discoveryFilter.addAction("action_stop_scan");
        discoveryFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver,
                discoveryFilter);
        QNLogUtils.logAndWrite(TAG,"setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 开始扫描设备
     *
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void startBleDeviceDiscovery(QNResultCallback callback) {
        // The checks run in order: callback, initialisation, listener, then the Bluetooth and
        // location checks. Each failure reports its own status and starts no scan.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!packageVerified) {
            lastStatus =  CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return;
        }
        if(discoveryListener == null || discoveryReceiver == null) {
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER).getCode()
                    , lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBluetooth(callback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // The notCheckGPS config setting selects the three-argument startScan with true. Otherwise
        // the two-argument form is used.
        boolean needScanNearbyDevice = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            needScanNearbyDevice = config.isNotCheckGPS();
            // When enhanced broadcasting is configured, advertising starts before the scan does.
            if (config.isEnhanceBleBroadcast()) {
                enhanceBroadcast(config);
            }
        }

        if (needScanNearbyDevice) {
            BleScanService.startScan(appContext,SCAN_ID,needScanNearbyDevice);
        } else {
            BleScanService.startScan(appContext,SCAN_ID);
        }

        QNLogUtils.log(TAG,"startBleDeviceDiscovery--开始蓝牙扫描");
        // OK only means the scan service was asked to start. Failures that come later reach the
        // listener through the scan-fail action.
        callback.onResult((lastStatus = CheckStatus.OK).getCode(),lastStatus.getMsg());
    }

    /**
     * Advertising is attempted only on API 21 and above, where the platform's BLE advertising API
     * exists. Both status callbacks are empty, so success or failure is not reported.
     */
    private void enhanceBroadcast(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG,"发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(appContext,"00:00:00:00:00:00","0000",
                    UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * 停止扫描设备
     *
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {

        // Enhanced broadcasting is stopped first, whether or not a device is connected.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedBroadcast();
        }

        // While a device is connected, the scan receiver is left running. Only types 120, 121, 123
        // and 124, with a listener set, get onStopScan and a callback. For any other connected
        // type the callback is never invoked.
        if (connectedDevice != null) {
            if(discoveryListener!=null &&
                    (connectedDevice.getDeviceType() == 124 ||
                            connectedDevice.getDeviceType() == 121 ||
                            connectedDevice.getDeviceType() == 120 ||
                            connectedDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
            return;
        }

        // Without a connected device, the receiver's scan is stopped if one exists. The callback
        // then receives lastStatus rather than a fresh OK.
        if (null != discoveryReceiver) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG,"stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * Stops advertising only on API 21 and above, to match enhanceBroadcast.
     */
    private void stopEnhancedBroadcast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(appContext);
        }
    }

    /**
     * 监听系统蓝牙状态变化
     *
     * @param listener 蓝牙状态监听回调
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Unsupported and unauthorised states are reported to the listener synchronously, and no
        // receiver is registered.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG,"setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }

        // Only the BLUETOOTH permission is checked. A device that passes reaches the listener
        // branch below.
        if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            QNLogUtils.logAndWrite(TAG,"setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        // Null unregisters the system receiver. That also ends the receiver that
        // registerConnectionReceivers may have created, since they share the field.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG,"setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // After this the field is null, so a later call with a listener registers a new one.
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
        } else {
            // An existing receiver is reused and only its listener is swapped, so the system
            // receiver is never registered twice.
            if (bluetoothStateReceiver == null) {
                bluetoothStateReceiver = new BluetoothStateReceiver();
                appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            bluetoothStateReceiver.setListener(listener);
        }
    }

    /**
     * 设置连接状态监听
     *
     * @param listener 回调监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
       // Because of the packageVerified check, this must be called after initialisation reports
       // OK. For the path and URI overloads of initSdk, that means from their callback, not right
       // after the call.
       if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG,"setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!packageVerified) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite(TAG,"setBleConnectionChangeListener--listener==null");
            return;
        }

        QNLogUtils.logAndWrite(TAG,"setBleConnectionChangeListener--设置连接状态监听");
        // The receiver exists only after an initSdk call. It receives connectedDevice as it is
        // now, which may be null before any connect.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * 创建设备
     *
     * @param device 扫描回调返回的未解析的设备
     * @param rssi 蓝牙rssi
     * @param scanRecord 设备广播信息
     *
     * @return QNBleDevice 解析后的设备
     */
    public QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord,
                                   QNResultCallback callback) {
        // Only failures reach the callback. On success the device is returned and the callback is
        // never called.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }
        if (!packageVerified) {
            QNLogUtils.logAndWrite(TAG,"buildDevice--还未初始化就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(),
                    lastStatus.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG,"buildDevice--参数为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        // A null result from the builder marks advertisement data that could not be parsed, and it
        // is reported as ERROR_ILLEGAL_ARGUMENT.
        QNBleDevice bleDevice = new QNBleDevice().buildDevice(device,rssi, scanRecord);
        if (bleDevice == null) {
            QNLogUtils.logAndWrite(TAG,"buildDevice--广播数据异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        return bleDevice;
    }

    /**
     * 以flutter的方式创建设备
     *
     * @param mac 设备mac
     * @param modeId 设备型号
     */
    public QNBleDevice buildFlutterDevice(String mac,String modeId) {
        // No initialisation check and no callback: this simply builds a device from model id and
        // MAC.
        return new QNBleDevice().setDeviceInfo(modeId,mac);
    }

    /**
     * 创建普通广播设备
     *
     * @param device 扫描回调返回的未解析的设备
     * @param rssi 蓝牙rssi
     * @param scanRecord 设备广播信息
     *
     * @return 普通广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(BluetoothDevice device, int rssi,
            byte[] scanRecord, QNResultCallback callback) {
        // Unlike buildDevice, this method has no null check on callback, so callers must always
        // pass one.
        if (!packageVerified) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(),
                lastStatus.getMsg());
            return null;
        }
        // The raw advertisement bytes are parsed into a ScanResult. The same object feeds both the
        // scale checks and buildData.
        ScanRecord parsedRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, parsedRecord, rssi);
        int deviceSubType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleScanUtils.isSupportedDevice(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }
        // Only subtypes 120 and 121 pass. Any other subtype from a supported scale gets
        // ERROR_DEVICE_TYPE.
        if (deviceSubType != 121
                && deviceSubType != 120) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
            callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(),
                lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
        broadcastDevice.buildData(appContext, scanResult);
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());

        return broadcastDevice;
    }

    /**
     * 创建厨房秤设备
     *
     * @param device 扫描回调返回的未解析的设备
     * @param rssi 蓝牙rssi
     * @param scanRecord 设备广播信息
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     * @return 厨房秤设备信息
     */
    public QNBleKitchenDevice buildKitchenDevice(BluetoothDevice device, int rssi,
                                                 byte[] scanRecord,
                                                 QNResultCallback callback) {
        if (!packageVerified) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        // Same parsing and checks as buildBroadcastDevice, except that the accepted subtype below
        // is 123 only.
        ScanRecord parsedRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, parsedRecord, rssi);
        int deviceSubType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult)
                || !ScaleScanUtils.isSupportedDevice(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        if (deviceSubType != 123) {
            QNLogUtils.logAndWrite(TAG,"buildKitchenDevice--不是厨房秤");
            callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
        kitchenDevice.buildData(scanResult);
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());

        return kitchenDevice;
    }

    /**
     * 创建协议处理器
     *
     * @param device 设备（包含mac地址）
     * @param user 测量用户
     * @param delegate 协议代理
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     * @return 协议处理器
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user,
                                                     QNBleProtocolDelegate delegate,
                                                     QNResultCallback callback) {
        // This builds a handler for an app that runs the BLE link itself, so no connection service
        // is started. connectedDevice and currentUser are still replaced before the shape and goal
        // check, so a later failure leaves them changed.
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!packageVerified) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        // Both receivers from setDataListener are required here, just as in the connect paths.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(),
                    lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        // toBleUser returning null is read as a bad gender setting, matching the error code
        // reported.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        connectedDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }

        // The configured unit goes into the process-wide ScaleConfigManager, so the most recent
        // build or connect decides the unit for every scale.
        QNConfig config = ConfigManager.getInstance().getConfig();

        // 设置单位
        int unit = 0;
        if (config != null) {
            unit = config.getUnit();
        }
        // With no config the unit stays 0 before conversion. UnitConverter maps the API unit into
        // the code the scale layer uses.
        int scaleUnit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();

        // -1 means the shape and goal combination is rejected. 0 and 10 fall back to the device's
        // model type, and any other score is used as the algorithm directly. Example: a score of
        // 10 gives device.getModelType().
        int shapeScore = BodyScoreUtils.getShapeScore(user.getUserShape(), user.getUserGoal());
        if (shapeScore == -1) {
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }

        bleScale.setAlgorithm(shapeScore == 0 || shapeScore == 10 ? device.getModelType() : shapeScore);
        bleScale.setMac(device.getMac());
        // WiFi-capable devices get category 130 and all others 100. This differs from
        // connectDevice, which also has the 120, 121 and 124 cases.
        bleScale.setScaleCategory(device.isSupportWifi() ? 130 : 100);
        bleScale.setModelId(device.getModeId());
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        // OK is reported just before the handler is built, and the handler gets the application
        // context rather than the caller's.
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 创建用户数据
     *
     * @param userId 用户id（不能为null）
     * @param height 身高，单位为厘米
     * @param sex 性别：男"male" 女"female" （不能为null）
     * @param birthday 生日（不能为null）
     * @param athleteType 模式设置：0.标准（一般人）1.专业运动员
     * @param userShape 身材体型参照图(不能为null）
     * @param userGoal 运动目标（不能为null）
     * @param clothesWeight 本次测量用户衣物的重量（为>=0.0的double类型）
     * @param index wsp用户序号（>=0）
     * @param userKey wsp用户key（>=0）
     * @param indicateConfig 测量参考配置
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public QNUser buildUser(String userId, int height, String sex, Date birthday, int athleteType,
                            UserShape userShape, UserGoal userGoal, double clothesWeight, int index,
                            int userKey, QNIndicateConfig indicateConfig, QNResultCallback callback) {
        // Every check reports through the callback and returns null. On success the callback gets
        // OK, but lastStatus is not updated.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"buildUser--callback==null");
            return null;
        }

        if (!packageVerified) {
            QNLogUtils.logAndWrite(TAG,"buildUser--还未初始化SDK就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode()
                    ,lastStatus.getMsg());
            return null;
        }

        if (userShape == null){
            QNLogUtils.logAndWrite(TAG,"buildUser--userShape==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        if (userGoal == null){
            QNLogUtils.logAndWrite(TAG,"buildUser--userGoal==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }
        // Only the exact lowercase strings "male" and "female" pass. "Male" is rejected with
        // ERROR_USER_GENDER.
        if (sex == null || !(sex.equals("male") || sex.equals("female"))) {
            QNLogUtils.logAndWrite(TAG,"buildUser--设置gender异常;gender:" + sex);
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(),
                    lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.logAndWrite(TAG,"buildUser--userId==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_ID_EMPTY).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        if (birthday == null) {
            QNLogUtils.logAndWrite(TAG,"buildUser--birthDay==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_BIRTHDAY).getCode(),
                    lastStatus.getMsg());
            return null;
        }
        // A birthday for which DateUtils.getAge is negative is rejected with the same code as a
        // null birthday.
        if (DateUtils.getAge(birthday) < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_BIRTHDAY).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        // athleteType must be 0 or 1. Height is not checked at all.
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite(TAG,"buildUser--模式设置参数异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        // This runs the same shape and goal test that the connect paths repeat, so a bad
        // combination is caught before any connection.
        if (BodyScoreUtils.getShapeScore(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite(TAG,"buildUser--算法匹配失败:userShape:"
                    + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        // A clothes weight of exactly 0.0 is allowed; only negative values fail.
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite(TAG,"buildUser--clothesWeight小于0:" + clothesWeight);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        if (index<0) {
            QNLogUtils.logAndWrite(TAG,"buildUser--index:" + index);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        if (userKey<0) {
            QNLogUtils.logAndWrite(TAG,"buildUser--secret:" + userKey);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return null;
        }

        // indicateConfig may be null. The shorter overloads always pass null.
        QNUser qnUser = new QNUser().init(userId, height, sex, birthday, athleteType, userShape,
                userGoal, clothesWeight, index, userKey, indicateConfig);

        QNLogUtils.logAndWrite(TAG,"构建用户:" + qnUser);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return qnUser;
    }

    /**
     * 创建用户信息
     *
     * @param userId 用户id（不能为null）
     * @param height 身高，单位为厘米
     * @param sex 性别：男"male" 女"female" （不能为null）
     * @param birthday 生日（不能为null）
     * @param athleteType 模式设置：0.标准（一般人）1.专业运动员
     * @param userShape 身材体型参照图(不能为null）
     * @param userGoal 运动目标（不能为null）
     * @param clothesWeight 本次测量用户衣物的重量（为>=0.0的double类型）
     * @param index wsp用户序号（>=0）
     * @param userKey wsp用户key（>=0）
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     * @return 用户信息
     */
    public QNUser buildUser(String userId, int height, String sex, Date birthday, int athleteType,
                            UserShape userShape, UserGoal userGoal, double clothesWeight, int index,
                            int userKey, QNResultCallback callback) {
        // Same as the full overload, with indicateConfig set to null.
        return buildUser(userId, height, sex, birthday, athleteType, userShape, userGoal,
                clothesWeight, index, userKey, null, callback);
    }

    /**
     * 创建用户信息
     *
     * @param userId 用户id（不能为null）
     * @param height 身高，单位为厘米
     * @param sex 性别：男"male" 女"female" （不能为null）
     * @param birthday 生日（不能为null）
     * @param athleteType 模式设置：0.标准（一般人）1.专业运动员
     * @param userShape 身材体型参照图(不能为null）
     * @param userGoal 运动目标（不能为null）
     * @param clothesWeight 本次测量用户衣物的重量（为>=0.0的double类型）
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     * @return 用户信息
     */
    public QNUser buildUser(String userId, int height, String sex, Date birthday, int athleteType,
                            UserShape userShape, UserGoal userGoal, double clothesWeight,
                            QNResultCallback callback) {
        // Defaults index and userKey to 0, so the user carries no wsp slot or key.
        return buildUser(userId, height, sex, birthday, athleteType, userShape, userGoal,
                clothesWeight, 0, 0, callback);
    }

    /**
     * 创建用户信息
     *
     * @param userId 用户id（不能为null）
     * @param height 身高，单位为厘米
     * @param sex 性别：男"male" 女"female" （不能为null）
     * @param birthDay 生日（不能为null）
     * @param athleteType 模式设置：0.标准（一般人）1.专业运动员
     * @param userShape 身材体型参照图(不能为null）
     * @param userGoal 运动目标 （不能为null）
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     * @return 用户信息
     */
    public QNUser buildUser(String userId, int height, String sex, Date birthDay,
                                   int athleteType, UserShape userShape, UserGoal userGoal,
                                   QNResultCallback callback) {
        // Defaults clothesWeight to 0.
        return buildUser(userId, height, sex, birthDay, athleteType, userShape, userGoal, 0,
                callback);
    }

    /**
     * 创建用户信息
     *
     * @param userId 用户id（不能为null）
     * @param height 身高，单位为厘米
     * @param sex 性别：男"male" 女"female" （不能为null）
     * @param birthDay 生日（不能为null）
     * @param athleteType 模式设置：0.标准（一般人）1.专业运动员
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     * @return 用户信息
     */
    public QNUser buildUser(String userId, int height, String sex, Date birthDay,
                                   int athleteType, QNResultCallback callback) {
        // Keeps the given athleteType and uses SHAPE_NONE and GOAL_NONE.
        return buildUser(userId, height, sex, birthDay, athleteType,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
    }

    /**
     *创建用户信息
     *
     * @param userId 用户id（不能为null）
     * @param height 身高，单位为厘米
     * @param sex 性别：男"male" 女"female" （不能为null）
     * @param birthDay 生日（不能为null）
     * @param userShape 身材体型参照图(不能为null）
     * @param userGoal 运动目标（不能为null）
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     * @return 用户信息
     */
    public QNUser buildUser(String userId, int height, String sex, Date birthDay,
                            UserShape userShape, UserGoal userGoal, QNResultCallback callback) {
        // Uses athleteType 0 with the given shape and goal, and clothes weight 0.
        return buildUser(userId, height, sex, birthDay, 0, userShape, userGoal, 0, callback);
    }

    /**
     * 创建用户信息
     *
     * @param userId 用户id（不能为null）
     * @param height 身高，单位为厘米
     * @param sex 性别：男"male" 女"female" （不能为null）
     * @param birthDay 生日（不能为null）
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     * @return 用户信息
     */
    public QNUser buildUser(String userId, int height, String sex, Date birthDay,
                                   QNResultCallback callback) {
        // Uses every default: athleteType 0, no shape, no goal, no clothes weight.
        return buildUser(userId, height, sex, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                0, callback);
    }

    /**
     * 根据广播数据和用户去连接设备
     *
     * @param device 设备（包含mac地址）
     * @param user 测量用户
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void connectDevice(QNBleDevice device, QNUser user, QNResultCallback callback) {
        // Unlike buildProtocolHandler, a null user is replaced rather than rejected. The receivers
        // are checked before Bluetooth, so a missing setDataListener is reported even when
        // Bluetooth is off.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"connectDevice--callback==null");
            return;
        }

        if (!packageVerified) {
            lastStatus =  CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" +  lastStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG,"connectDevice--device==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return;
        }

        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser defaultUser = new QNUser();

            // The default user's birthday is exactly 30 years before the current moment, worked
            // out with Calendar.add on YEAR.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            // The fallback user has fixed values: id "123456789", height 170, "male", athleteType
            // 0, no shape or goal, and zero clothes weight, index and key.
            user = defaultUser.init("123456789", 170, "male", calendar.getTime(),
                    0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + user);
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG,"connectDevice--mDataEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(),
                    lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG,"connectDevice--mScaleEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(),
                    lastStatus.getMsg());
            return;
        }

        // checkBluetooth reports its own failure status, so this path only returns.
        if (!checkBluetooth(callback)) {
            return;
        }

        // A null BleUser is treated as a gender error, as in buildProtocolHandler.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser","connectDevice--qnUser中的性别设置异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(),
                    lastStatus.getMsg());
            return;
        }

        // 设置当前连接的设备和当前使用的用户
        connectedDevice = device;
        // From here the shared device and user are replaced, so a failing shape and goal check
        // below still leaves them pointing at this device.
        currentUser = user;
        // 设置数据接收
        if (connectionReceiver != null) {
            // The connection receiver needs the device to tag the connection events it reports.
            connectionReceiver.setDevice(connectedDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();

        // 设置单位
        int unit = 0;
        if (config != null) {
            unit = config.getUnit();
        }
        // This unit becomes process-wide through ScaleConfigManager, as in buildProtocolHandler.
        int scaleUnit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();

        // -1 fails the connect. 0 or 10 falls back to the device model type, and other values are
        // used directly as the algorithm.
        int shapeScore = BodyScoreUtils.getShapeScore(user.getUserShape(), user.getUserGoal());

        if (shapeScore == -1) {
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (shapeScore == 0 || shapeScore == 10) {
            shapeScore = device.getModelType();
        }

        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + shapeScore);
        bleScale.setAlgorithm(shapeScore);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());

        // Type 120 becomes category 121 or 120 depending on isBroadcast. For other types, special
        // support gives 124, then WiFi gives 130, else 100. A device with both special and WiFi
        // support gets 124.
        if (device.getDeviceType() == 120){
            if (device.isBroadcast()){
                bleScale.setScaleCategory(121);
            }else{
                bleScale.setScaleCategory(120);
            }
        } else {
            if (device.isSupportSpecial()) {
                bleScale.setScaleCategory(124);
            } else if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
        }


        // The service is chosen by type: 120 or special devices use the broadcast service, 140
        // uses the wsp service, health scales only log, 160 uses the height service, and anything
        // else uses ScaleBleService.
        if (device.getDeviceType() == 120
                || device.isSupportSpecial()) {
            QNConfig bleConfig = ConfigManager.getInstance().getConfig();
            // The same notCheckGPS setting is passed to the broadcast service as the GPS flag.
            boolean needCheckGPSStatus = bleConfig != null && bleConfig.isNotCheckGPS();
            if (bleConfig!=null && bleConfig.isEnhanceBleBroadcast()) {
                enhanceBroadcast(bleConfig);
            }
            if (bleConfig != null) {
                // This sets duration 0 on the shared config object, so later readers of the config
                // also see 0.
                bleConfig.setDuration(0);
            }
            ScaleBroadcastService.start(appContext,bleScale,bleUser,needCheckGPSStatus);
            QNLogUtils.logAndWrite(TAG,"connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {

            // For type 140 the category 131 replaces whatever the mapping above chose.
            bleScale.setScaleCategory(131);
            bleScale.setResistanceDisrupt(true);

            // getBodyScore combines athlete type and shape score into the algorithm that the wsp
            // service receives on the user.
            bleUser.setAlgorithm(BodyScoreUtils.getBodyScore(bleUser.getAthleteType(), shapeScore));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);

            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else {
            // For health scales only a log line is written and no service starts, yet the method
            // still reports OK below.
            if (device.isHealthScale()) {
                try {
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
                }
            } else {
                if (device.getDeviceType() == 160) {
                    HeightScaleBleService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
                } else {
                    // 体脂秤
                    ScaleBleService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
                }
            }
        }

        // OK means the service start was requested. The connection result itself arrives through
        // the connection listener.
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * The callback is used without a null check. Both public callers reject a null callback before
     * getting here.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // With no device recorded, the call reports OK at once and stops no service.
        if (connectedDevice == null) {
            QNLogUtils.logAndWrite(TAG,"disconnectDevice--还没有设置连接设备就调用断开连接");
            callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
            return;
        }
        // The MAC must match the recorded device exactly, case included. Otherwise nothing is
        // stopped.
        if (!mac.equals(connectedDevice.getMac())) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // Stops mirror the starts in connectDevice. Special devices use the broadcast service
        // under types other than 120, so the last branch stops both the BLE and the broadcast
        // service.
        if (connectedDevice.getDeviceType() != 120) {
            if (connectedDevice.getDeviceType() == 140) {
                ScaleWspBleService.stop(appContext);
            } else if (connectedDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(appContext);
            } else {
                ScaleBleService.stop(appContext);
                ScaleBroadcastService.stop(appContext);
            }
        } else {
            ScaleBroadcastService.stop(appContext);
        }

        QNLogUtils.logAndWrite(TAG,"disconnectDevice方法调用");

        // connectedDevice is cleared at once and OK reported after 200 ms, so a connect issued
        // within that window keeps its device.
        connectedDevice = null;
        // The callback runs 200 ms later on the handler's thread, which is the thread that first
        // created the singleton.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        },200);
    }

    /**
     * 断开与设备的连接
     *
     * @param device 要断开的设备,即当前连接的
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void disconnectDevice(QNBleDevice device, QNResultCallback callback) {
        // Checks the callback, then initialisation, then null, then passes the device's MAC to
        // disconnectByMac.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"disconnectDevice--callback==null");
            return;
        }

        if (!packageVerified) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(),
                    lastStatus.getMsg());
            return;
        }

        if (device == null) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * 断开与设备的连接
     *
     * @param mac 要断开的设备的mac,即当前连接的
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void disconnectDevice(String mac, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"disconnectDevice--callback==null");
            return;
        }

        if (!packageVerified) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        // An empty MAC is refused, so disconnectByMac never gets a null string from this overload.
        if (TextUtils.isEmpty(mac)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"设置断开的设备mac为Null");
            return;
        }

        disconnectByMac(mac, callback);
    }

    /**
     * 获得QNBleApi的配置
     *
     * @return 配置
     */
    public QNConfig getConfig() {

        // The shared instance is returned when present, so changes made to it affect later scans
        // and connects. The fresh fallback is not installed, so changes to it are lost.
        QNConfig config = ConfigManager.getInstance().getConfig();

        if (config == null){
            return new QNConfig();
        }else{
            return config;
        }
    }

    /**
     * 转化成对应的单位
     *
     * @param weight 体重单位为kg
     * @param unit 要转换到的单位
     * @return 转化单位后的重量
     */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The kg weight is formatted in the scale unit that UnitConverter maps from the requested
        // API unit.
        int transToUnit = UnitConverter.toScaleUnit(unit);
        return WeightFormatter.format(weight, transToUnit);
    }

    /**
     * 获得当前系统的蓝牙状态
     *
     * @return 当前蓝牙状态
     */
    public int getCurSystemBleState() {

        // Values are QNBLEState ordinals, so reordering that enum changes the ints callers
        // receive.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        // Transitional adapter states, such as turning on or off, match neither check and fall
        // through to Unknown.
        if (BleUtils.getBluetoothAdapter(appContext).getState() == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        }

        if (BleUtils.getBluetoothAdapter(appContext).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }

        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 根据加密数据校验并生成测量数据
     *
     * @param user 用户数据
     * @param modelId 设备型号
     * @param weight 体重
     * @param resistance50 50kHz 阻抗
     * @param resistance500 500kHz 阻抗
     * @param heartRate 心率
     * @param hmac 加密字符串
     * @param measureTime 测量时间
     *
     * @return 数据与加密字符串一致则返回 QNScaleData，否则返回 null
     */
    public QNScaleData generateScaleData(QNUser user, String modelId, double weight,
                                         int resistance50, int resistance500, int heartRate,
                                         String hmac, Date measureTime) {

        // The hmac is decrypted to JSON and each field is compared with the arguments. Any
        // mismatch or parse error returns null.
        QNScaleStoreData qnScaleStoreData = new QNScaleStoreData();
        String dataJson = EncryptUtils.decrypt(hmac);
        QNLogUtils.error("dataJson=", dataJson);
        // A null decryption result means the hmac could not be read, and nothing further is
        // compared.
        if (dataJson == null) {
            QNLogUtils.logAndWrite(TAG,"hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject jo = new JSONObject(dataJson);

            // Each get call throws JSONException when its key is missing, and the catch below
            // returns null.
            String hModelId = jo.getString("model_id");
            Double hWeight = jo.getDouble("weight");
            Object hMeasureTime = jo.get("measure_time");
            int hResistance50 = jo.getInt("resistance_50");
            int hResistance500 = jo.getInt("resistance_500");
            int hHeartRate = jo.getInt("heart_rate");

            // Weight must match exactly as a double. 60.5 against 60.50 passes, while 60.5 against
            // 60.49 returns null.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite(TAG,"体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            String measureTimeText;
            // A text measure_time is compared against "yyyy-MM-dd HH:mm:ss" in the device's
            // default time zone. Any other type is compared as whole epoch seconds: getTime() of
            // 123456789 ms gives "123456".
            if (hMeasureTime instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTimeText = sdf.format(measureTime);
            } else {//秒数
                measureTimeText = String.valueOf(measureTime.getTime() / 1000L);
            }
            // The comparison is on string forms, ignoring case, so the JSON value's textual form
            // must equal the formatted text exactly.
            if (!String.valueOf(hMeasureTime).equalsIgnoreCase(measureTimeText)) {
                QNLogUtils.logAndWrite(TAG,"上传时间不一致,measureTime=" + measureTimeText
                        + ",hMeaureTime=" + hMeasureTime);
                return null;
            }

            // An empty or differing model id fails, and model ids are compared case-sensitively.
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite(TAG,"服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId
                        + "modeId： " + modelId);
                return null;
            }

            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG,"心率不一致,heartRate=" + heartRate + ",hHeartRate="
                        + hHeartRate);
                return null;
            }

            // Both values are ints, so a difference above 0.5 means any difference at all: 500
            // against 501 fails.
            if (Math.abs(resistance50 - hResistance50) > 0.5
                    || Math.abs(resistance500 - hResistance500) > 0.5) {
                QNLogUtils.logAndWrite(TAG,"阻抗不一致,resistance=" + resistance50
                        + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite(TAG,"阻抗不一致,secResistance=" + resistance500
                        + ",hResistance_500=" + hResistance500);
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG,"generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // The device is built with modelId and the hmac string as its two pieces of device info.
        QNBleDevice device = new QNBleDevice().setDeviceInfo(modelId,hmac);

        qnScaleStoreData.setUser(user);
        qnScaleStoreData.setWeight(weight);
        // The stored values are derived from both inputs. With resistance50 = 500 and
        // resistance500 = 400: scaled = 750, stored50 = 1200 - 750 = 450, stored500 = 750 - 400 =
        // 350.
        double scaledResistance50 = resistance50 * 1.5;
        // Going through String.valueOf keeps BigDecimal from carrying binary double noise into the
        // HALF_UP rounding to a whole number.
        BigDecimal storedResistance50 = new BigDecimal(String.valueOf(resistance500 * 3 - scaledResistance50)).setScale(0,
                RoundingMode.HALF_UP);
        qnScaleStoreData.setResistance50(storedResistance50.intValue());
        BigDecimal storedResistance500 = new BigDecimal(String.valueOf(scaledResistance50 - resistance500)).setScale(0,
                RoundingMode.HALF_UP);
        qnScaleStoreData.setResistance500(storedResistance500.intValue());
        qnScaleStoreData.setHeartRate(heartRate);
        qnScaleStoreData.setBleDevice(device);
        // User, weight, the derived resistances, heart rate and device are all set before the
        // final data is generated.
        return qnScaleStoreData.generateScaleData();
    }

    /**
     * These start empty and are set only through setNotificationInfo, after initialisation.
     */
    private String notificationTitle = "";
    private String notificationContent = "";

    /**
     * 设置通知栏信息
     */
    public void setNotificationInfo(String title,String content,QNResultCallback callback) {
        // When initialisation has not passed, the caller gets lastStatus as it stands and the
        // stored texts stay unchanged.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG,"setNotificationInfo--callback==null");
            return;
        }
        if (!packageVerified) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" +  lastStatus.getMsg());
            return;
        }
        notificationTitle = title;
        notificationContent = content;

        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
    }

    /**
     * Holds MACs that registerWiFiBleDevice treats as already registered. The same list object is
     * handed to RegisterTask.
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * 设置数据监听
     *
     * @param listener 监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Unlike most setters here, this one does not check packageVerified, so it can be called
        // before initSdk.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG,"setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        // Null unregisters and drops both receivers, and the connect paths then fail with
        // ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG,"setDataListener--listener==null");

            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }

            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
            return;
        }
        // 设置数据接收

        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        // The receivers start with the current device and user. Connect methods update them later.
        // Those of an earlier listener are unregistered first.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        // Both receivers get the same listener object, one for measurement data and one for scale
        // and user events.
        dataReceiver = new DataReceiver(connectedDevice,currentUser,listener);
        registerDataReceivers();

        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        scaleReceiver = new ScaleReceiver(connectedDevice,currentUser,listener);
        registerScaleReceiver();
    }

    /**
     * 设置sdk日志监听
     *
     * @param logListener 监听
     */
    public void setLogListener(final QNLogListener logListener) {
        // Each call replaces the external log listener. A null logListener still installs a
        // wrapper, which then drops every message.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String s) {
                if (logListener != null) {
                    logListener.onLog(s);
                }
            }

            @Override
            public int maxFileSave() {
                // This wrapper always reports 1 from maxFileSave.
                return 1;
            }
        });
    }

    /**
     * Each call registers the current dataReceiver. setDataListener unregisters the previous one
     * first, so only one data receiver is live.
     */
    private void registerDataReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        // The connection-state action is also in the scale receiver's filter and the connection
        // receiver's, so one such broadcast reaches all three.
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * Covers user register, delete and visit results, sync completion, and two wsp-specific
     * actions.
     */
    private void registerScaleReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, intentFilter);
    }

    /**
     * Replaced on every connectWspDevice call that carries a WiFi config. A call without one
     * leaves this field as it was and passes null to the scale.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * 连接设备并设置WiFi信息
     *  @param bleDevice 设备
     * @param user 用户信息
     * @param configWifi wifi信息
     * @param callback 回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void connectDeviceSetWiFi(QNBleDevice bleDevice, QNUser user,
                                     QNWiFiConfig configWifi, QNResultCallback callback) {
        // bleDevice, configWifi and callback are used without null checks, and there is no
        // initialisation check before the type tests. connectDevice below supplies that check.
        if (bleDevice.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (!bleDevice.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Both the password and SSID checks must pass before anything is stored.
        if (configWifi.checkPWDVail() && configWifi.checkSSIDVail()) {
            // The WiFi config is stored before connectDevice runs, so it stays on the receiver
            // even if connectDevice then fails. The receiver exists only after initSdk.
            connectionReceiver.setWiFiConfig(configWifi);
            connectDevice(bleDevice, user, callback);
        } else {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
        }

    }

    /**
     * 用于wsp连接设备，需要先调用{@code QNBleApi#setDataListener}设置监听，否则无法接收到
     *  @param bleDevice 设备
     * @param wspConfig wsp连接配置
     * @param callback  回调函数，初始化的成功与否，通过callback.onResult中的code判断
     */
    public void connectWspDevice(QNBleDevice bleDevice, QNWspConfig wspConfig, QNResultCallback callback) {

        // Checks run in order: callback, initialisation, device, config, type 140, flag
        // combination, receivers, Bluetooth. Each reports its own status.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }

        if (!packageVerified) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return;
        }

        if (wspConfig == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                    lastStatus.getMsg());
            return;
        }

        if (bleDevice.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(),
                    CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // Outside visitor mode, isChange and isRegist cannot both be true. In visitor mode the
        // combination is allowed.
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(),
                    lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(),
                    lastStatus.getMsg());
            return;
        }

        if (!checkBluetooth(callback)) {
            return;
        }

        BleUser bleUser;
        // The config's user decides the BleUser. Without one, a placeholder is built for network
        // setup only.
        QNUser curUser = wspConfig.getCurUser();

        // The placeholder has index and key -1, birthday now, visitor mode off and no user sync,
        // so the scale gets no real user.
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            curUser = new QNUser();
            curUser.setBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser);
        }

        // bow秤特殊处理
        if (bleDevice.isSupportBow()) {
            // Coordinates matter only for devices that report bow support. Other devices skip this
            // block.
            String longitude = wspConfig.getLongitude();
            String latitude = wspConfig.getLatitude();
            // Missing coordinates are only logged and the connection goes ahead. Malformed ones
            // are refused below.
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)){
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }else{
                // Both values must pass isValidLatLong. They are then rewritten in the config in
                // signed form, which bleScale reads further down.
                if (CoordinateUtils.isValidLatLong(longitude) && CoordinateUtils.isValidLatLong(latitude)) {
                    wspConfig.setLongitude(CoordinateUtils.formatSignedCoordinate(longitude));
                    wspConfig.setLatitude(CoordinateUtils.formatSignedCoordinate(latitude));
                } else {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(),
                        lastStatus.getMsg());
                    return;
                }
            }

        }

        // 设置当前连接的设备和当前使用的用户
        connectedDevice = bleDevice;
        // The shared device and user are replaced here, before the shape, secret, index and WiFi
        // checks, so a later failure still leaves them changed.
        currentUser = curUser;
        // 设置数据接收
        if (connectionReceiver != null) {
            // All three receivers get the new device before the service starts, so the first
            // events are tagged correctly.
            connectionReceiver.setDevice(connectedDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();

        // 设置单位
        int unit = 0;
        if (config != null) {
            unit = config.getUnit();
        }
        int scaleUnit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();

        // -1 fails the connect. 0 and 10 fall back to the device's model type below.
        int shapeScore = BodyScoreUtils.getShapeScore(curUser.getUserShape(), curUser.getUserGoal());

        if (shapeScore == -1) {
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (shapeScore == 0 || shapeScore == 10) {
            shapeScore = bleDevice.getModelType();
        }

        bleScale.setAlgorithm(shapeScore);
        bleScale.setMac(bleDevice.getMac());
        bleScale.setModelId(bleDevice.getModeId());
        // Resistance disruption is always on for wsp. The remaining flags copy device and config
        // settings into the scale model.
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(bleDevice.isSupportBow());
        bleScale.setLongitude(wspConfig.getLongitude());
        bleScale.setLatitude(wspConfig.getLatitude());
        bleScale.setReadSN(wspConfig.isReadSN());
        bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        bleScale.setSupportWSPEight(bleDevice.isSupportEightElectrodes());
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + bleDevice.getDeviceType());

        // Every device on this path gets category 131, the same value connectDevice sets for type
        // 140.
        bleScale.setScaleCategory(131);
        // getBodyScore turns athlete type and shape score into the algorithm that the wsp service
        // receives.
        bleUser.setAlgorithm(BodyScoreUtils.getBodyScore(bleUser.getAthleteType(), shapeScore));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + shapeScore + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        // 删除秤上的用户
        if (!wspConfig.getDeleteUsers().isEmpty()) {
            // Each index to delete is wrapped in a VisitUser holding only its index.
            List<VisitUser> users = new ArrayList<>();
            for (int deleteUser : wspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(deleteUser);
                users.add(visitUser);
            }
            // The list goes into the process-wide WspUserDeleteConfig. When no deletions are
            // requested it is left alone, so an earlier list stays in place.
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }
        // 设置秤上的当前用户
        if (wspConfig.getCurUser() != null) {
            // The branches run in order of priority: visitor first, then registration, then an
            // existing user. A visitor also gets user sync turned on.
            if (wspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (wspConfig.isRegist()) {
                // A new registration has no slot yet, so the index is -1. Its secret must lie
                // between 1 and 9999 inclusive: 0 and 10000 are both rejected.
                bleUser.setUserIndex(-1);
                if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(),
                        CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else {
                // This check reads the visitor flag that toBleUser produced. An existing user
                // needs an index from 1 to 8, so 0 or 9 fails with ERROR_WSP_USER_INDEX.
                if (!bleUser.isVisitorMode()) {
                    //老用户
                    if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                        QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                        callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(),
                            CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                        return;
                    }
                    // Sync is turned on only when the change flag is set, so an unchanged user
                    // keeps the scale's stored data.
                    if (wspConfig.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // With a WiFi config, the SSID, data URL, OTA URL and encryption key must all be
        // non-empty. The password is not checked.
        if (wspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The key must be exactly 16 characters. "abc", with length 3, is rejected with
            // ERROR_ILLEGAL_ARGUMENT.
            if (wspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                        CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // A fresh info object replaces the field each time, so values from an earlier call
            // never carry over.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(wspConfig.getEncryption());
            wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wifiInfo.setServerUrl(wspConfig.getDataUrl());
            wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            // 不记录WiFi密码和加密密钥
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wspConfig.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Without WiFi settings the scale gets null, and the connection goes ahead without
            // network setup.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        // The service starts only after every check has passed. Failures returned earlier start
        // nothing.
        ScaleWspBleService.start(appContext, bleScale, bleUser);

        // OK means the wsp service was asked to start. Connection progress comes through the
        // listeners.
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Runs three checks in order: BLE support, adapter enabled, then, unless notCheckGPS is set,
     * location permission. It returns false after reporting the first failure.
     */
    private boolean checkBluetooth(QNResultCallback callback) { // 蓝牙检测
        if (!BleUtils.isSupportBLE(appContext)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED)
                            .getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"checkBle--不支持蓝牙BLE");
            return false;
        }

        // BLE support alone is not enough: a disabled adapter gives ERROR_BLUETOOTH_CLOSED.
        if (!BleUtils.isEnable(appContext)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED).getCode(),
                    lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"checkBle--没有开启蓝牙");
            return false;
        }

        // With no config object the location checks always run.
        boolean needCheckGPSStatus = true;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            needCheckGPSStatus = !config.isNotCheckGPS();
        }

        if (needCheckGPSStatus) {
            // Missing location permission fails the check. Location services being switched off
            // below is only logged, and the method still returns true.
            if (!BleUtils.hasLocationPermission(appContext)) {
                callback.onResult((lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION).getCode()
                        , lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG,"checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite(TAG,"checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

}

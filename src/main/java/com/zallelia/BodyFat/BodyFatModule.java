/*
 * Bridges three Bluetooth body-fat scale SDKs (VT, QN and Lefu) to JavaScript under the module
 * name "BodyFat". GetInstance stores the user's age, height and sex, then starts the VT scan, QN
 * discovery and Lefu search in that one call. Callbacks from each SDK become React device events:
 * "BodyFatStatus" for status text, "BodyFatCurrentWeight" for live weight and "BodyFatWeight" for
 * a final result string. QN and Lefu results are wrapped with a balanceType tag, a code of 0 or
 * 999 and the details, while VT non-200 data is forwarded as received. Fields set in GetInstance
 * (mBleManager, userJson, qnUser, qnLogArr) are read by Bluescan and by later callbacks, so
 * GetInstance has to run first.
 */
package com.zallelia.BodyFat;

import android.app.Activity;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.peng.ppscalelibrary.BleManager.Interface.BleDataProtocoInterface;
import com.peng.ppscalelibrary.BleManager.Manager.BleManager;
import com.peng.ppscalelibrary.BleManager.Model.BleDeviceModel;
import com.peng.ppscalelibrary.BleManager.Model.BleEnum;
import com.peng.ppscalelibrary.BleManager.Model.BleUserModel;
import com.peng.ppscalelibrary.BleManager.Model.LFPeopleGeneral;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleItemData;
import com.qn.device.out.QNScaleStoreData;
import com.qn.device.out.QNUser;
import com.quanolin.vtble.VTDevice;
import com.quanolin.vtble.VTDeviceManager;
import com.quanolin.vtble.VTDeviceScale;
import com.quanolin.vtble.VTModelIdentifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyFatModule extends BodyFatFun {

    private static final String TAG = "BodyFatModule";
    /**
     * Lefu scale manager, obtained in GetInstance.
     */
    BleManager leBleManager;
    /**
     * Used by the callbacks below to reach RCTDeviceEventEmitter and send events to JavaScript.
     */
    private ReactApplicationContext context;

    private TextView mContent;
    private Button mScanButton;
    private ProgressBar mProgressBar;
    private StringBuffer sbText;
    /**
     * VT SDK singleton; it stays null until GetInstance runs, so Bluescan depends on that call
     * having happened.
     */
    private VTDeviceManager mBleManager;
    /**
     * Last VT device reported by a service or advertisement callback; onDataAvailable pushes user
     * info to it.
     */
    private VTDeviceScale mDevice;
    /**
     * Holds age, height and gender from GetInstance; it is sent to the VT scale on weight
     * readings, and handleScaleData reads the age back from it.
     */
    private JSONObject userJson;

    /**
     * Restarts only the VT scan, with the same model filter and limit of 30 that GetInstance uses,
     * after dropping any current VT connections; QN and Lefu are not touched.
     */
    @ReactMethod
    public void Bluescan(Callback successCallback) {
        ArrayList<VTModelIdentifier> scanModels = new ArrayList<VTModelIdentifier>();
        scanModels.add(new VTModelIdentifier((byte) 0x03, (byte) 0x03, (byte) 0x06, (byte) 0x0F));
        mBleManager.disconnectAll();
        mBleManager.startScan(30, scanModels);
        // Fires right after the scan request, before any device is found; a React Native callback
        // can be invoked only once.
        successCallback.invoke("开始扫描");
    }

    public BodyFatModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context= reactContext;
    }
    /**
     * Sex 0 maps to male and any other value to female for both QN and Lefu, while the raw number
     * is stored in userJson for VT.
     */
    @ReactMethod
    public void GetInstance(int age,int sex,int height, Callback successCallback) {
        final Activity activity = getCurrentActivity();
        sbText = new StringBuffer();
        mBleManager = VTDeviceManager.getInstance();
        mBleManager.setKey("YOUR_VTBLE_KEY");
        // Registers this module so the VTDeviceManagerListener methods below receive VT events.
        mBleManager.setDeviceManagerListener(this);
        mBleManager.startBle(activity);
        ArrayList<VTModelIdentifier> scanModels = new ArrayList<VTModelIdentifier>();
        scanModels.add(new VTModelIdentifier((byte) 0x03, (byte) 0x03, (byte) 0x06, (byte) 0x0F));
        mBleManager.disconnectAll();
        mBleManager.startScan(30, scanModels);
        sbText.delete(0, sbText.length());
        // Recreated on each call, so a second GetInstance replaces the user that later VT readings
        // and handleScaleData see.
        userJson = new JSONObject();
        try {
            userJson.put("age",age);
            userJson.put("height",height);
            userJson.put("gender",sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "初始化开始age="+ age+"&&sex="+sex+"&&height="+height);
        // Invoked before QN and Lefu are set up, so JavaScript gets its reply while the rest of
        // this method is still running.
        successCallback.invoke("初始化开始");

        // Log buffers start empty; the log listener registered below adds to qnLogArr only while
        // isOpenLog is true.
        qnLog = new String();
        qnLogArr = new ArrayList<String>();
        mQnbleApi = QNBleApi.getInstance(activity);
        QNLogUtils.setLogEnable(true);
        // The QN user gets a birth date derived from age through getBirthDay; the result callback
        // only logs, so qnUser is used later whatever that result was.
        qnUser = mQnbleApi.buildUser(
                "123456789",
                height,
                sex == 0 ? "male" : "female",
                getBirthDay(age),
                new QNResultCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        Log.d("createQNUser", "创建用户信息返回:" + msg);
                    }
                });

        mQnbleApi.setDataListener(new QNScaleDataListener() {
            @Override
            public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
                // Live weight goes straight to JavaScript; the buffers are reset and capture is
                // switched on, so handleScaleData sees only the logs from this measurement.
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatCurrentWeight", weight);
                qnLog = new String();
                qnLogArr = new ArrayList<String>();
                isOpenLog = true;
            }

            @Override
            public void onGetScaleData(QNBleDevice device, QNScaleData data) {
                // handleScaleData must run before the buffers are cleared because it reads
                // qnLogArr; capture then stays off until the next unsteady weight.
                handleScaleData(data);
                qnLog = new String();
                qnLogArr = new ArrayList<String>();
                isOpenLog = false;
            }

            @Override
            public void onGetElectric(QNBleDevice device, int electric) {

            }

            @Override
            public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList) {

            }

            @Override
            public void onScaleStateChange(QNBleDevice device, int state) {

            }

            @Override
            public void onScaleEventChange(QNBleDevice device, int event) {

            }
        });

        mQnbleApi.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override
            public void onStartScan() {

            }

            @Override
            public void onDeviceDiscover(QNBleDevice device) {
                //连接蓝牙秤
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatStatus", "已停止扫描");
                // Connects each discovered QN device with the shared qnUser; the connection result
                // is ignored.
                mQnbleApi.connectDevice(device, qnUser, (code, msg) -> {

                });
            }

            @Override
            public void onBroadcastDeviceDiscover(QNBleBroadcastDevice broadcastDevice) {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatStatus", "已停止扫描");
                // A broadcast result is handled only when its data is complete and its measure
                // code differs from the last one handled, so repeated broadcasts of one
                // measurement yield one result: for example, codes 5, 5, 6 produce results for 5
                // and 6 only.
                if (broadcastDevice.isComplete()) {
                    if (currentMeasureCode != broadcastDevice.getMeasureCode()) {
                        currentMeasureCode = broadcastDevice.getMeasureCode();
                        // 广播数据
                        QNScaleData data = broadcastDevice.generateScaleData(qnUser, (code, msg) -> {
                            Log.e("generateScaleData", "结果"+code+",msg:"+msg);

                        });
                        Log.e("QNScaleData","111");
                        handleScaleData(data);
                    }
                }
            }

            @Override
            public void onKitchenDeviceDiscover(QNBleKitchenDevice kitchenBleDevice) {

            }

            @Override
            public void onStopScan() {

            }

            @Override
            public void onScanFail(int code) {

            }
        });
        // Starts QN scanning; the result is only logged.
        mQnbleApi.startBleDeviceDiscovery((code, msg) -> {
            Log.e("startBleDeviceDiscovery","结果"+code+",msg:"+msg);
        });
        mQnbleApi.setLogListener(new QNLogListener() {

            @Override
            public void onLog(String log) {
                // Lines are kept only between an unsteady weight and the final scale data.
                if (isOpenLog) {
                    qnLogArr.add(log);
                }
            }
        });



        Log.d("leBleManager","leBleManager start ");

        // The Lefu search runs alongside the VT and QN scans, using its own user model built from
        // the same height, age and sex, with weights in kilograms.
        leBleManager = BleManager.shareInstance(activity);
        ArrayList<BleDeviceModel> devices = new ArrayList<>();
        BleUserModel userModel;
        userModel = new BleUserModel(height, age, sex==0 ? BleEnum.BleSex.Male : BleEnum.BleSex.Female, BleEnum.BleUnit.BLE_UNIT_KG, 1);
        leBleManager.searchDevice(true, devices, userModel, new BleDataProtocoInterface() {
            @Override
            public void deviceInfo(BleDeviceModel device) {
            }

            @Override
            public void progressData(LFPeopleGeneral bodyDataModel) {
                Log.d("leBleManager","leBleManager bodyDataModel ");
                // Each live reading sends a fixed status string followed by the weight in kg.
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatStatus", "乐福专用");
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatCurrentWeight", bodyDataModel.getLfWeightKg());
            }

            @Override
            public void lockedData(LFPeopleGeneral bodyDataModel, BleDeviceModel deviceModel, boolean isHeartRating) {
                Log.d("leBleManager","leBleManager isHeartRating ");

                JSONObject allJson = new JSONObject();
                try {
                    allJson.put("balanceType", "lefu");
                    // The code is 0 when lfZTwoLegs is positive and 999 otherwise, the same 999
                    // value that handleScaleData uses.
                    if (bodyDataModel.lfZTwoLegs>0.0){
                        allJson.put("code",0);
                    }else {
                        allJson.put("code", 999);
                    }
                    allJson.put("details", bodyDataModel.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The result is emitted as a JSON string, not as a map, so JavaScript has to parse
                // it.
                String strJson = allJson.toString();
                Log.d("LFPeopleGeneral_1", "strJson = " + strJson);
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatWeight", strJson);
            }

            @Override
            public void historyData(boolean finished, LFPeopleGeneral model, String macString) {
            }
        });



    } // ----GetInstance ---end


    @Override
    public String getName() {
        return "BodyFat";
    }

    /**
     * True between an unsteady QN weight and the final QN data; it gates log capture.
     */
    private boolean isOpenLog;
    /**
     * Text log for one measurement, built by handleScaleData and sent inside its result.
     */
    private String qnLog;
    /**
     * QN SDK log lines captured during one measurement.
     */
    private List<String> qnLogArr;

    /**
     * Measure code of the last broadcast result handled; it starts at 0.
     */
    private int currentMeasureCode;
    private QNBleApi mQnbleApi;

    /**
     * Built in GetInstance and used for QN connections, broadcast data and handleScaleData.
     */
    private QNUser qnUser;

    /**
     * Turns one QN measurement into the "ykb" result. Each item adds three keys to details: its
     * value, its level and its level names from IndicateUtils, using qnUser's gender and height
     * and the age from userJson. For an item named "A B" the keys are A_B, A_B_Level and
     * A_B_LevelNames. The log holds the user, each name:value pair, and every captured SDK line
     * that contains MeasurePresenter.
     */
    private void handleScaleData(QNScaleData data) {
        JSONObject detailsJson = new JSONObject();
        int age = 0;
        // Stays 0 unless an item of type 3 has the value 0.0, which marks the whole result as 999.
        Integer code = 0;
        try {
            // The age stored by GetInstance; if reading it fails, it stays 0.
            age = (int) userJson.get("age");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        qnLog = "---安卓自检开始---:" + qnUser.toString();
        for (QNScaleItemData item : data.getAllItem()) {
            IndicateBean indicateBean = IndicateUtils.getIndicate(getCurrentActivity(), item.getType(), qnUser.getGender(),
                    qnUser.getHeight(), age,
                    item.getValue());
            if (item.getType() == 3 && item.getValue() == 0.0) {
                code = 999;
            }
            String keyStr = item.getName().replace(" ", "_");
            try {
                detailsJson.put( keyStr , item.getValue());
                detailsJson.put( keyStr + "_Level" , indicateBean.getCurrentIndicate());
                detailsJson.put( keyStr + "_LevelNames", indicateBean.getIndicateDescribe());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            qnLog = qnLog + item.getName() + ":" + item.getValue() + ";";

        }
        qnLog = qnLog + "---自检结束---";

        for (String log : qnLogArr) {
            if (log.contains("MeasurePresenter")) {
                qnLog = qnLog + "官方日志:" + log;
            }
        }
        JSONObject allJson = new JSONObject();
        try {
            allJson.put("balanceType", "ykb");
            allJson.put("code", code);
            allJson.put("details", detailsJson);
            allJson.put("log", qnLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("qnLog",qnLog);
        Log.d("BodyFatWeight","allJson = " + allJson);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatWeight", allJson.toString());

    }


    /**
     * Returns January 1 of the current year minus age. With age 30 and current year N, it formats
     * N, subtracts 30 and parses "(N-30)-01-01" with the "yyyy" pattern, which reads only the
     * leading year and leaves the other fields at their defaults. If parsing fails, the current
     * date is returned.
     */
    private Date getBirthDay(int age) {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy");//设置日期格式
        String nowYear = sdf.format(new Date());
        String birthYear = String.valueOf(Integer.parseInt(nowYear)-age);
        Date date = new Date();
        try {
            date = sdf.parse(birthYear+"-01-01");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;

    }

    /**
     * Only logs; GetInstance starts the VT scan right after startBle without waiting for this
     * callback.
     */
    @Override
    public void onInited() {
        Log.d(TAG, "onInited: ");
        Log.d(TAG, "初始化完毕");
    }

    @Override
    public void onDeviceDiscovered(VTDevice device) {
        Log.d(TAG, "onDeviceDiscovered: ");
    }

    /**
     * VT connection changes reach JavaScript as "BodyFatStatus" text events.
     */
    @Override
    public void onDeviceConnected(VTDevice device) {
        Log.d(TAG, "onDeviceConnected: ");
        Log.d(TAG, "已连接");
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatStatus", "已连接");
    }

    @Override
    public void onDeviceDisconnected(VTDevice device) {
        Log.d(TAG, "onDeviceDisconnected: ");
        Log.d(TAG, "已断开");
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatStatus", "已断开");
    }

    /**
     * This and onDeviceAdvDiscovered cast the device to a scale and attach the shared listener, so
     * the most recently reported device replaces mDevice.
     */
    @Override
    public void onDeviceServiceDiscovered(VTDevice device) {
        Log.d(TAG, "onDeviceServiceDiscovered: ");
        mDevice = (VTDeviceScale) device;
        mDevice.setScaleDataListener(listener);
    }

    @Override
    public void onDevicePaired(VTDevice device) {
        Log.d(TAG, "onDevicePaired: ");
    }

    /**
     * Sends the same status string that the QN discovery callbacks emit.
     */
    @Override
    public void onScanStop() {
        Log.d(TAG, "onScanStop: ");
        Log.d(TAG, "已停止扫描");
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatStatus", "已停止扫描");
    }

    @Override
    public void onDeviceAdvDiscovered(VTDevice device) {
        Log.d(TAG, "onDeviceAdvDiscovered: ");
        mDevice = (VTDeviceScale) device;
        mDevice.setScaleDataListener(listener);
    }

    @Override
    public void onDeviceAdvDisappeared(VTDevice device) {
        Log.d(TAG, "onDeviceAdvDisappeared: ");
    }


    /**
     * Shared VT data listener: a JSON code of 200 is treated as a weight reading, and any other
     * code as a full result passed on unchanged.
     */
    private VTDeviceScale.VTDeviceScaleListener listener = new VTDeviceScale.VTDeviceScaleListener() {
        @Override
        public void onDataAvailable(String json) {
            super.onDataAvailable(json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A missing code throws JSONException, which is caught below and only logged.
                int code = (int) jsonObject.get("code");
                if (code ==200){
                    Log.d(TAG,"收到体重数据:");
                    Log.d(TAG,"收到体重数据:\n"+json);
                    // The stored user info is pushed to the scale on each weight reading.
                    mDevice.setmUserInfo(userJson);
                    JSONObject details = jsonObject.getJSONObject("details");
                    double kg = details.getDouble("weight");
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatCurrentWeight", kg);
                } else {
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BodyFatWeight", json);
                    Log.d(TAG,"收到质体数据:");
                    Log.d(TAG,"收到体质数据:\n"+json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Raw data is logged whether or not parsing succeeded.
            Log.d(TAG, "onDataAvailable: " + json);

        }

        // RSSI values are only logged.
        @Override
        public void onRssiReceived(int rssi) {
            super.onRssiReceived(rssi);
            Log.d(TAG, "onRssiReceived: " + rssi);
        }
    };
}

/*
 * Decodes scale advertisement packets and answers each one with an advertisement of its own. For
 * each packet it checks pairing by comparing the app MAC the scale reports with the phone's MAC
 * tail, reports unit changes to the scale-info listener and replies through QNAdvertiseManager.
 * Only once paired does it route the weight into real-time, steady or stored-record handling. The
 * connected flag, the last store index, the last measure code and the storedBeans buffer persist
 * across packets. Two runnables on the shared main handler keep asking for an advertise reset
 * until matching packets or stopKeepAlive remove them.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.MacUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Qs1BroadcastDecoder extends BaseDecoder implements AdvertiseStatusCallback {
    /**
     * Static, so every decoder instance posts its keep-alives to the same main-thread queue, and
     * removeCallbacks only clears this instance's runnables.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Accumulates stored records across packets until the packet whose total count is 1 arrives;
     * then they are handed over and the buffer is emptied.
     */
    private CopyOnWriteArrayList<ScaleMeasuredBean> storedBeans = new CopyOnWriteArrayList<>();
    private List<ScaleMeasuredBean> storeDataResults = new ArrayList<>();
    /**
     * Index of the last stored record accepted; a packet repeating it is dropped, and so is index
     * 0.
     */
    private int lastStoreCount;
    /**
     * Measure code of the last steady reading delivered; a steady packet with the same code is
     * treated as a repeat, including code 0 before any reading.
     */
    private int lastMeasureCode;
    private Context context;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set by the pairing checks in decodeData; while false, packets still get a reply
     * advertisement but yield no measurement data.
     */
    private boolean connected = false;
    private DoubleConnectCallback pairingListener;
    /**
     * Re-posts itself every 3 seconds until removed, which happens once a broadcast carries this
     * phone's exact MAC or the decoder is discarded (stopKeepAlive).
     */
    private Runnable advertiseKeepAlive = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(Qs1BroadcastDecoder.this).setResetAdvertise(true);
                mainHandler.postDelayed(this, 3000);
            }
        }
    };
    /**
     * Armed on every stored-data packet and re-posted every 2 s; removed when the end of a batch
     * (total count 1) is reached.
     */
    private Runnable storeDataKeepAlive = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(Qs1BroadcastDecoder.this).setResetAdvertise(true);
                mainHandler.postDelayed(this, 2000);
            }
        }
    };
    private ScaleInfo scaleInfo;

    public Qs1BroadcastDecoder(Context context, BleScale scale, BleUser user, MeasureCallback callback, DoubleConnectCallback pairingListener) {
        super(scale, user, callback);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
        this.pairingListener = pairingListener;
        // The first advertise reset runs 3 s after construction, before any packet is seen.
        mainHandler.postDelayed(advertiseKeepAlive, 3000);
    }

    /**
     * Stops both keep-alives, for a decoder that is discarded.
     */
    public void stopKeepAlive() {
        mainHandler.removeCallbacks(advertiseKeepAlive);
        mainHandler.removeCallbacks(storeDataKeepAlive);
    }

    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }

    /**
     * Moves every stored record back by the given offset, so a clock ahead by 90 s shifts each
     * record 90 s earlier.
     */
    private void shiftStoreDataTimes(long diffTime) {
        for (ScaleMeasuredBean bean : storedBeans) {
            long oldTime = bean.getData().getMeasureTime().getTime();
            bean.getData().setMeasureTime(new Date(oldTime - diffTime));
        }
    }

    /**
     * Returns 0 for an empty buffer; decodeData calls it only right after adding a record, so the
     * buffer holds at least one.
     */
    private long getLatestMeasureTime() {
        long maxTime = 0;
        for (ScaleMeasuredBean bean : storedBeans) {
            long time = bean.getData().getMeasureTime().getTime();
            if (time > maxTime) {
                maxTime = time;
            }
        }
        return maxTime;
    }

    @Override
    public void decodeData(UUID uuid, byte[] broadcast) {
        BaseBroadcastData qs1BroadcastData = BaseBroadcastData.buildData(broadcast, 0x7C);
        // Packets that do not parse are ignored entirely, with no reply and no state change.
        if (qs1BroadcastData == null) {
            return;
        }
        // 实际的MAC
        String phoneMac = MacUtils.getMacFromHardware();
        String[] macs = phoneMac.split(":");
        // Takes the last three MAC octets in reverse order, so a phone MAC AA:BB:CC:DD:EE:FF gives
        // "FFEEDD"; this relies on six colon-separated parts.
        String matchMac = macs[5] + macs[4] + macs[3];
        QNLogUtils.logAndWrite("BroadcastQS1DecoderImpl", "scaleMac=" + qs1BroadcastData.getAppMac() + ",matchMac=" + matchMac + ",phoneMac=" + Arrays.toString(macs));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (BleUtils.isSupportAdvertiser(context)) {
                // Both an exact match and the literal FFFFFF count as paired; onPaired fires only
                // on the transition from unconnected.
                if (qs1BroadcastData.getAppMac().equals(matchMac) || qs1BroadcastData.getAppMac().equals("FFFFFF")) {
                    // 广播包含手机MAC，表示当前称与当前手机已绑定连接
                    if (!connected) {
                        pairingListener.onPaired();
                        connected = true;
                    }
                   QNLogUtils.logAndWrite("一对一已连接");
                }
                // Any other app MAC clears the pairing, notifies the listener and stops here, so
                // no reply advertisement is sent for this packet.
                if (!qs1BroadcastData.getAppMac().equals("FFFFFF") && !qs1BroadcastData.getAppMac().equals(matchMac)) {
                    // 广播包没有MAC，或者MAC不一样，表示当前体脂称已经被其他手机绑定后处于工作状态
                   QNLogUtils.logAndWrite("一对一已被其他设备连接");
                    connected = false;
                    pairingListener.onOtherDeviceConnected();
                    return;
                }
            }else {
                if (!connected) {
                    pairingListener.onPaired();
                    connected = true;
                }
               QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一直接连接");
            }
        }else {
            if (!connected) {
                pairingListener.onPaired();
                connected = true;
            }
           QNLogUtils.logAndWrite("低于5.0的Android系统一对一直接连接");
        }


        // Only an exact match ends the advertise keep-alive; FFFFFF pairs but keeps it running.
        if (qs1BroadcastData.getAppMac().equals(matchMac)) {
            mainHandler.removeCallbacks(advertiseKeepAlive);
        }

        boolean isSteady = qs1BroadcastData.isSteady();
        int unitType = qs1BroadcastData.getUnitType();
        bleVersion = qs1BroadcastData.getBleVersion();
        this.scaleInfo.setBleVersion(bleVersion);
        scaleVersion = qs1BroadcastData.getScaleVersion();
        this.scaleInfo.setScaleVersion(scaleVersion);
        RealScaleInfoListener infoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();

        if (infoListener != null) {
            // The listener hears only about actual unit changes; with no listener the cached unit
            // is not updated.
            boolean unitChanged = scaleInfo != null && scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType, qs1BroadcastData.isSupportStUnit());
            if (unitChanged) {
                scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType, qs1BroadcastData.isSupportStUnit()));
                infoListener.onScaleInfo(scaleInfo);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // The reply takes its unit from the app's scale config and echoes the packet's steady
            // flag, store flag and current store index back to the scale.
            QNAdvertiseManager.getInstance(this).advertiseQS1(context, mScale.getMac(), mScale.getModelId(), UnitTransform.bleToBroadcast(scaleConfig.getScaleUnit(), qs1BroadcastData.isSupportStUnit()), qs1BroadcastData.isSteady(), qs1BroadcastData.isStoreData(), qs1BroadcastData.getCurrentSendStoreDataCount());
        }

        if (!connected) {
            return;
        }
        double weight = qs1BroadcastData.getWeight();
        boolean isStoreData = qs1BroadcastData.isStoreData();
        if (isStoreData) {
            int resistance;
            QNLogUtils.error("当前数据：" + qs1BroadcastData.getCurrentSendStoreDataCount() + ",总数据:" + qs1BroadcastData.getTotalStoreDataCount());
            mainHandler.removeCallbacks(storeDataKeepAlive);
            // Restarting the delay on every stored packet means resets continue 2 s after the last
            // one seen.
            mainHandler.postDelayed(storeDataKeepAlive, 2000);
            int newStoreIndex = qs1BroadcastData.getCurrentSendStoreDataCount();
            if (lastStoreCount == newStoreIndex || (newStoreIndex == 0)) {
                return;
            }
            lastStoreCount = newStoreIndex;
            resistance = qs1BroadcastData.getResistanceValue();
            // Stored records keep the timestamp the scale supplied, not the phone's time.
            ScaleMeasuredBean info = buildBean(buildData(weight, qs1BroadcastData.getMeasureDate(), resistance, 0, false), mUser);

            storedBeans.add(info);
            // Total count 1 marks the last record of a batch; for example, latest record 10:01:30
            // and now 10:00:00 give diffTime 90000, which exceeds 60000, so every record moves 90
            // s earlier, while a gap of 60 s or less, or a negative one, is left as is.
            if (qs1BroadcastData.getTotalStoreDataCount() == 1) {
                long now = System.currentTimeMillis();
                long maxTime = getLatestMeasureTime();
                long diffTime = maxTime - now;
               QNLogUtils.logAndWrite("BroadcastQS1DecoderImpl", "maxTime=" + dateFormat.format(new Date(maxTime)) + ",diffTime=" + diffTime);
                if (diffTime > 60000) {
                    shiftStoreDataTimes(diffTime);
                }
                // Hands over a separate list that is cleared and refilled for each batch;
                // storedBeans is cleared too, so the next batch carries only its own records.
                storeDataResults.clear();
                storeDataResults.addAll(storedBeans);
                storedBeans.clear();
                mCallback.onGetStoreData(storeDataResults);
                mainHandler.removeCallbacks(storeDataKeepAlive);
            }
        } else {
            if (isSteady) {
                int resistance;
                int stableId = qs1BroadcastData.getMeasureCode();
                // Steady readings are deduplicated by measure code, so a scale repeating the same
                // steady packet yields one onGetData.
                if (lastMeasureCode == stableId) {
                    return;
                }
                lastMeasureCode = stableId;
                // 稳定数据
                resistance = qs1BroadcastData.getResistanceValue();
                // The state changes bracket the delivery of the steady reading, and both happen
                // before this method returns.
                changeMeasureState(7);
                ScaleMeasuredBean info = buildBean(buildData(weight, Calendar.getInstance().getTime(), resistance, 0, false), mUser);
                mCallback.onGetData(info);
                changeMeasureState(9);
            } else {
                // Non-steady packets stream the live weight on every packet, without
                // deduplication.
                mCallback.onGetRealTimeWeight(weight, 0);
                changeMeasureState(6);
            }
        }
    }

}

/*
 * Drives a command exchange with a Bluetooth device that stores temperature readings, and forwards
 * the newest recent one. onConnected keeps the connection and writes DeviceCommand.a(). Each chunk
 * then goes from onReceive to parseData. There, status code 8 leads to DeviceCommand.b(), 3 to
 * DeviceCommand.c(), and 9 to DeviceCommand.d(). In the branch under case 2, the collected records
 * are cut down to the latest, DeviceCommand.e() is written, and the reading goes to
 * SnDeviceReceiver only if isRecent accepts its saved time.
 */
package com.dortano.multicriteriasdk.msg.temp;

import android.content.Context;

import cn.com.contec.jar.eartemperture.DeviceCommand;
import cn.com.contec.jar.eartemperture.DevicePackManager;
import cn.com.contec.jar.eartemperture.EarTempertureDataJar;

import com.dortano.multicriteriasdk.bean.BaseDetectionData;
import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.bluebooth.BaseBoothMsgTool;
import com.dortano.multicriteriasdk.bluebooth.BluetoothConnection;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;
import com.dortano.multicriteriasdk.utils.LogUtils;
import com.dortano.multicriteriasdk.utils.TimerHelper;

import java.text.ParseException;
import java.util.List;

public class TempMsgTool extends BaseBoothMsgTool {
    public final static String logTag = "TempMsgTool";

    private BluetoothConnection connection;
    private DevicePackManager mPackManager = new DevicePackManager();

    public TempMsgTool(Context context, SNDevice device) {
        super(context, device);
    }

    @Override
    protected void sendCommand(Object obj) {

    }

    @Override
    protected void onConnected(BluetoothConnection connection) {
        // Stored so parseData can answer later status codes; until then its null checks skip every
        // write.
        this.connection = connection;
        //连接成功.... 封包
        byte[] sendAll = DeviceCommand.a();
        connection.write(sendAll);

    }

    @Override
    protected void onReceive(byte[] data) {
        try {
            // Parsing exceptions are printed and swallowed, so one bad chunk does not break the
            // receive callback.
            parseData(data, data.length);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public synchronized void parseData(byte[] data, int length) {
        // One pack manager reads every chunk of the connection, so a reply split across reads
        // carries over from call to call.
        switch (mPackManager.a(data, length)) {
            case 1:
                LogUtils.d(logTag, "接收成功!!!");
            case 2:
                LogUtils.d(logTag, "接收失败!!!");
                // With no collected records, nothing is forwarded and DeviceCommand.e() is not
                // written.
                if (mPackManager.a.isEmpty()){
                    return;
                }
                for (int i = 0; i < mPackManager.a.size(); i++) {
                    LogUtils.d(logTag, mPackManager.a.get(i).toString() + "\n");
                }
                // selectLatest removes entries from mPackManager.a itself and leaves only the
                // newest; clear() then empties it, so the next batch starts from nothing.
                EarTempertureDataJar latest = selectLatest(mPackManager.a);
                BaseDetectionData detectionData = new BaseDetectionData();
                detectionData.setTestTime(latest.m_saveDate);
                detectionData.setTemperature(String.valueOf(latest.m_data));
                DeviceDetectionData deviceDetectionData = new DeviceDetectionData();
                deviceDetectionData.setSnDataTemp(detectionData);
                mPackManager.a.clear();
                if (connection != null) {
                    // Written before the age check, so it goes out whether or not the reading is
                    // forwarded.
                    byte[] sendAll = DeviceCommand.e();
                    connection.write(sendAll);
                }
                // A reading saved two minutes ago or more is only logged; only a newer one reaches
                // SnDeviceReceiver.sendData.
                if (!isRecent(latest.m_saveDate)){
                    LogUtils.d(logTag, "超过两分钟的历史数据");
                }else {
                    SnDeviceReceiver.sendData(context, device, deviceDetectionData);
                }
                break;
            case 3:
                LogUtils.d(logTag, "set time success");
                if (connection != null) {
                    byte[] sendAll = DeviceCommand.c();
                    connection.write(sendAll);
                }
                break;
            case 4:
                LogUtils.d(logTag, "set time failed");
                break;
            case 5:
                LogUtils.d(logTag, "删除成功");
                break;
            case 6:
                LogUtils.d(logTag, "del data failed");
                break;
            case 7:
                LogUtils.d(logTag, "no data");
                break;
            case 8:
                LogUtils.d(logTag, "进行设备校验成功");
                if (connection != null) {
                    byte[] sendAll = DeviceCommand.b();
                    connection.write(sendAll);
                }
                break;
            case 9:
                LogUtils.d(logTag, "发送请求所有数据的命令");
                if (connection != null) {
                    byte[] sendAll = DeviceCommand.d();
                    connection.write(sendAll);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断数据时间是否在两分钟以内，用于剔除历史数据
     * @param com_time 数据时间，格式 yyyy-MM-dd HH:mm:ss
     * @return 两分钟以内返回 true
     */
    private Boolean isRecent(String com_time){
        // A difference under 120000 ms counts as recent: a reading 90 s old gives 90000 and true,
        // one 3 min old gives 180000 and false. A saved time in the future gives a negative
        // difference, which also counts as recent. Text that fails to parse returns false, so its
        // reading is not forwarded.
        long now = System.currentTimeMillis();
        try {
            long comtime = TimerHelper.stringToLong(com_time, "yyyy-MM-dd HH:mm:ss");
            if (now-comtime<2*60*1000){
                return true;
            }else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    private EarTempertureDataJar selectLatest(List<EarTempertureDataJar> list) {
        // Compares the first two entries and removes the earlier one until one remains; for times
        // t2, t3, t1 with t3 latest, t2 is removed, then t1, and t3 is returned. String comparison
        // matches time order for the fixed-width yyyy-MM-dd HH:mm:ss text; on a tie the first
        // entry is removed. The list must not be empty, which parseData checks first.
        while (list.size() > 1) {
            int index = 0;
            String time1 = list.get(0).m_saveDate;
            String time2 = list.get(1).m_saveDate;
            if (time1.compareTo(time2) > 0) {
                index++;
            }
            list.remove(index);
        }
        return list.get(0);
    }
}

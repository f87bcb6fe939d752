/*
 * Runs a command-and-reply exchange with a serial Bluetooth device and forwards one SpO2 result.
 * onConnected keeps the connection and writes DeviceCommand.a(). Each chunk then passes from
 * onReceive into parseData. The status code from mPackManager.a picks the next write: 1 leads to
 * DeviceCommand.b(), 2 and 8 to DeviceCommand.c(), and 6 to DeviceCommand.d() before the newest
 * record is sent to SnDeviceReceiver.
 */
package com.dortano.multicriteriasdk.msg.spo;

import android.content.Context;
import android.util.Log;

import com.contec.cms50dj_jar.DeviceCommand;
import com.contec.cms50dj_jar.DeviceData50DJ_Jar;
import com.contec.cms50dj_jar.DevicePackManager;
import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.bean.SnDataSpo;
import com.dortano.multicriteriasdk.bluebooth.BaseBoothMsgTool;
import com.dortano.multicriteriasdk.bluebooth.BluetoothConnection;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;

public class SpoMsgTool  extends BaseBoothMsgTool {

    public final static String logTag = "SpoMsgTool";

    private BluetoothConnection connection;
    private DevicePackManager mPackManager = new DevicePackManager();

    public SpoMsgTool(Context context, SNDevice device) {
        super(context, device);
    }

    @Override
    protected void sendCommand(Object obj) {

    }

    @Override
    protected void onConnected(BluetoothConnection connection) {
        // Kept so parseData can write follow-up commands on the same link; before this runs the
        // field is null, and parseData then only logs.
        this.connection = connection;
        //连接成功.... 封包
        byte[] sendAll = DeviceCommand.a();
        connection.write(sendAll);
    }

    @Override
    protected void onReceive(byte[] data) {
        try{
            // The whole chunk is parsed; any exception from parsing is printed and dropped, so a
            // malformed chunk does not escape the receive callback.
            parseData(data, data.length);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * One pack manager reads every chunk of the connection, so a reply split across reads and the
     * records received so far carry over from call to call.
     */
    public synchronized void parseData(byte[] data, int length) {
        switch (mPackManager.a(data, length)) {
            case 1:
                // 得到设备号 发送校时命令
                if (this.connection != null) {
                    byte[] sendAll = DeviceCommand.b();
                    this.connection.write(sendAll);
                }
                Log.i(logTag,"得到设备号 发送校时命令");
                break;
            case 2:
                // 对时成功通知
                // 发送请求血氧数据命令
                if (this.connection != null) {
                    byte[] sendAll = DeviceCommand.c();
                    this.connection.write(sendAll);
                }
                Log.i(logTag,"对时成功  发送请求血氧数据命令");
                break;
            case 3:
                //对时间失败
                Log.i(logTag,"对时间失败");
                break;
            case 5:
                // 整个血氧数据接收完成
                Log.i(logTag," 整个血氧数据接收完成");
                break;
            case 6:
                // 血氧数据接收完毕 发送命令
                Log.i(logTag,"血氧数据接收完毕");
                if (this.connection != null) {
                    byte[] sendAll = DeviceCommand.d();
                    this.connection.write(sendAll);
                }
                //存血氧的值，得到的是最后一次保存的数据
                DeviceData50DJ_Jar m50DJDate = mPackManager.b();
                // Only the last entry of the list is used; an empty list, or a last entry that is
                // not exactly 8 bytes, sends nothing.
                int len = m50DJDate.getmSp02DataList().size();
                if (!m50DJDate.getmSp02DataList().isEmpty()) {
                    byte[] bytes = m50DJDate.getmSp02DataList().get(len - 1);
                    if (bytes.length == 8) {
                        Log.i(logTag," 打印血氧数据   " + bytes[6]);

                        DeviceDetectionData deviceDetectionData = new DeviceDetectionData();

                        SnDataSpo snDataSpo =new SnDataSpo();
                        // bytes[6] is a Java byte turned into decimal text by the string
                        // concatenation, so a byte of 0x61 gives "97".
                        snDataSpo.setSpo2Result(bytes[6]+"");

                        deviceDetectionData.setSnDataSpo(snDataSpo);

                        // The result leaves this class only through SnDeviceReceiver.sendData,
                        // tagged with this tool's context and device.
                        SnDeviceReceiver.sendData(context, device, deviceDetectionData);
                    }
                }
                break;
            case 7:
                // 接收失败通知
                Log.i(logTag,"血氧数据接收失败");
                break;
            case 8:
                // 设置计步器成功 根据命令开始接收数据
                // 发送请求血氧数据命令
                if (this.connection != null) {
                    byte[] sendAll = DeviceCommand.c();
                    this.connection.write(sendAll);
                    Log.i(logTag,"设置计步器成功  发送请求血氧数据命令");
                }
                break;
        }
    }
}

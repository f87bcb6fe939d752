/*
 * Static tests on BLE scan results, used when deciding whether a scan belongs to a supported
 * scale. They cover exact local-name checks, an acceptance rule combining a name list with the
 * model table, and extraction of a manufacturer code.
 */
package com.qn.device.util;

import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNInfoConst;

public class ScaleScanUtils {

    public static boolean isSupportedDevice(ScanResult scanResult) {
        String localeName = scanResult.getLocalName();
        /**
         * 获取扫描设备的内部model
         */
        String defaultModel = ScaleBleUtils.decodeInternalModel(scanResult);

        /**
         * 判断是否为基本的QN秤
         * 1、 名字是否在QN设备名字列表
         * 2、 可以连接其他设备
         * 3、 内部mode在设备信息表中
         */
        boolean isQNDev = QNInfoConst.QN_DEVICE_BLE_NAMES.contains(localeName);
        boolean canConnectOther = ScaleModelTable.connectOtherFlag == 1;
        boolean isContainModel = ScaleModelTable.containsModel(defaultModel);

        QNLogUtils.logAndWrite("QNScaleUtils", "isQNDev：" + isQNDev
                + ",canConnectOther:" + canConnectOther
                + ",isContainModel=" + isContainModel
                + "，defaultModel:" + defaultModel);

        // The flag check comes first, so when connectOtherFlag is 1 every device is accepted;
        // otherwise the local name must be in QN_DEVICE_BLE_NAMES and the decoded model in
        // ScaleModelTable.
        if (canConnectOther) {
            QNLogUtils.logAndWrite("QNScaleUtils", "能连接其他设备");
            return true;
        } else if (isQNDev) {
            if (isContainModel) {
                return true;
            } else {
                QNLogUtils.logAndWrite("QNScaleUtils", "不能连接其他设备，且扫描的设备内部型号不包含在设备信息表中：" + scanResult.getMac() + ";defaultModel:" + defaultModel);
                return false;
            }
        } else {
            QNLogUtils.logAndWrite("QNScaleUtils", "不能连接其他设备，且扫描的设备名称不包含在设备信息表中："
                    + localeName + scanResult.getMac() + ";defaultModel:" + defaultModel);

            return false;
        }
    }

    public static boolean isHealthScale(ScanResult scanResult) {

        // Exact, case-sensitive comparison; a null local name gives false.
        return scanResult.getLocalName() != null && scanResult.getLocalName().equals("Health Scale");
    }

    public static boolean isHeightWeightScale(ScanResult scanResult) {
        boolean devCheck
                = scanResult.getLocalName() != null && scanResult.getLocalName().equals("QN-HS");

        if (devCheck) QNLogUtils.logAndWrite("QNScaleUtils", "设备为身高一体机");

        return devCheck;
    }

    /**
     * 解析蓝牙设备的厂商代码
     *
     * @param scanResult 扫描结果
     */
    public static String getManufacturerCode(ScanResult scanResult) {
        ScanRecord scanRecord = scanResult.getScanRecord();
        SparseArray<byte[]> data = scanRecord.getManufacturerSpecificData();
        if (data != null && data.size() > 0) {
            byte[] dataByte = data.valueAt(0);
            // Payloads of 11 bytes or fewer give "0000", although only the first two bytes are
            // read.
            if (dataByte == null || dataByte.length <= 11) {
                return "0000";
            }
            byte[] dCode = new byte[2];
            System.arraycopy(dataByte, 0, dCode, 0, 2);
            // Bytes print as unsigned upper-case hex, so 0x1A, 0x05 gives "1A05" and a byte of -1
            // gives "FF".
            return String.format("%02X%02X", dCode[0], dCode[1]);

        }

        // A scan with no manufacturer data also gives "0000".
        return "0000";
    }

}

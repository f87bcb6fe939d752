/*
 * Holds the fixed-size list of accepted advertised names; Arrays.asList rejects adding or removing
 * entries.
 */
package com.qn.device.constant;

import java.util.Arrays;
import java.util.List;

public class QNInfoConst {

    /**
     * 广播中的本地名称在此列表中的设备才是QN秤（型号表允许连接其他设备时除外）
     */
    public static final List<String> QN_DEVICE_BLE_NAMES = Arrays.asList(
            "QN-Scale", "QN-Scale1", "QN-KS", "QN-HS", "Health Scale");
}

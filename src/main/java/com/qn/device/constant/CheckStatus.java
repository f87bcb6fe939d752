/*
 * Each constant pairs a numeric code with a Chinese message. The codes come in ranges: 1001 to
 * 1006 for SDK setup and arguments, 1101 to 1103 for Bluetooth and location, 1201 to 1207 for
 * listeners and device operations, and 1301 to 1307 for user checks.
 */
package com.qn.device.constant;

/**
 * 接口调用的结果码：OK 为 0，其余为错误码及其说明
 */
public enum CheckStatus {
    OK(0, "成功"),
    /**
     * From here on, ordinals and codes differ (this constant is ordinal 1 and code 1001), so match
     * statuses on getCode.
     */
    ERROR_NOT_INIT_SDK(1001, "SDK未初始化或初始化失败"),
    ERROR_INVALIDATE_APP_ID(1002, "appId不合法"),
    ERROR_PACKAGE_NAME(1003, "包名与配置文件不匹配"),
    ERROR_INIT_FILE(1004, "配置文件解析失败"),
    ERROR_FIRST_DATA_FILE_URI(1005, "配置文件路径错误或内容为空"),
    ERROR_ILLEGAL_ARGUMENT(1006, "参数不合法"),
    ERROR_BLUETOOTH_UNSUPPORTED(1101, "手机不支持蓝牙BLE"),
    ERROR_BLUETOOTH_CLOSED(1102, "蓝牙未开启"),
    ERROR_LOCATION_PERMISSION(1103, "没有定位权限"),
    ERROR_MISS_DISCOVERY_LISTENER(1201, "没有设置扫描监听"),
    ERROR_MISS_DATA_LISTENER(1202, "没有设置数据监听"),
    ERROR_DEVICE_TYPE(1203, "设备类型不支持该操作"),
    ERROR_REGISTER_DEVICE(1204, "注册设备失败"),
    ERROR_WIFI_PARAMS(1205, "WiFi参数错误"),
    ERROR_NOCOMPLETE_MEASURE(1206, "未完成测量"),
    ERROR_NOSUPPORT_MODIFY(1207, "设备不支持修改单位"),
    ERROR_USER_ID_EMPTY(1301, "用户id为空"),
    ERROR_USER_GENDER(1302, "用户性别错误"),
    ERROR_USER_BIRTHDAY(1303, "用户生日错误"),
    ERROR_USER_ATHLETE_TYPE(1304, "用户模式错误"),
    ERROR_USER_SHAPE_GOAL_TYPE(1305, "用户体型与目标不匹配"),
    ERROR_WSP_USER_INDEX(1306, "wsp用户index错误"),
    ERROR_WSP_USER_SECRET(1307, "wsp用户secret错误");

    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

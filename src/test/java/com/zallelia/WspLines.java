package com.zallelia;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.decoder.WspMeasureListener;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The QN SDK's WSP (dual-mode) scale lines; the SDK runs them behind its licence check, so these
 * lines start ScaleWspBleService as the unlocked SDK does (its job run directly):
 * <ul>
 * <li>{@code qn-wsp-connect <scale> <user> [slots]}: connects the scale (a BleScale as JSON: mac,
 * supportBow, latitude, longitude, readSN, wspWiFIInfo...) for the user (a BleUser as JSON: height,
 * gender, birthday yyyy-MM-dd, userIndex, userKey, visitorMode, needSyncUserInfo...), with the
 * slots to delete first (a JSON list), as connectWspDevice sets them;</li>
 * <li>{@code qn-wsp-stop}: ends the session;</li>
 * <li>{@code qn-wsp-cmd <type> [value]}: a command broadcast (action_send_wsp_cmd) of that type, with
 * its value: 800 a time in ms, 801 a key, 802 a user {userIndex, key}, 813 and 816 a list of them,
 * 814 a UserInfo, 818 a weight, 819 [version, other].</li>
 * </ul>
 * The SDK's broadcasts print as qn-broadcast lines (QnLines); the scale is played with the gatt lines
 * (service ffb0: notify ffb1, write ffb2).
 */
final class WspLines {

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    private static final List<String> ACTIONS = Arrays.asList(BleProfileService.BROADCAST_CONNECTION_STATE,
            BleProfileService.BROADCAST_DEVICE_READY, BleProfileService.BROADCAST_ERROR,
            ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_WEIGHT, ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA,
            ScaleBleServiceManager.BROADCAST_GET_STORE_DATA, WspMeasureListener.BROADCAST_GET_USER_REGISTER_DATA,
            WspMeasureListener.BROADCAST_GET_USER_DELETE_DATA, WspMeasureListener.BROADCAST_GET_USER_DEFINED_DELETE_DATA,
            WspMeasureListener.BROADCAST_GET_USER_VISIT_DATA, WspMeasureListener.BROADCAST_ON_SYNC_USER_INFO_COMPLETE,
            WspMeasureListener.BROADCAST_GET_WSP_BOW_LOCATION, WspMeasureListener.BROADCAST_GET_WSP_BOW_SN);

    private WspLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        for (String action : ACTIONS) {
            if (!QnLines.ACTIONS.contains(action)) {
                QnLines.ACTIONS.add(action);
            }
        }
        lines.put("qn-wsp-connect", (host, args) -> {
            List<JsonElement> values = AppHost.jsonValues(args);
            if (values.size() > 2) {
                List<VisitUser> users = new ArrayList<>();
                for (JsonElement index : values.get(2).getAsJsonArray()) {
                    users.add(GSON.fromJson("{\"userIndex\":" + index + "}", VisitUser.class));
                }
                WspUserDeleteConfig.getInstance().setDeleteUser(users);
            }
            start(host, new Intent("ACTION_SCALE_BLE_START_CONNECT")
                    .putExtra("com.dravanex.scale.constant.EXTRA_SCALE", GSON.fromJson(values.get(0), BleScale.class))
                    .putExtra("com.dravanex.scale.constant.EXTRA_USER", GSON.fromJson(values.get(1), BleUser.class)));
        });
        lines.put("qn-wsp-stop", (host, args) -> start(host, new Intent("ACTION_SCALE_BLE_DISCONNECT")));
        lines.put("qn-wsp-cmd", WspLines::command);
    }

    /** Runs the service's job for that request, as JobScheduler would. */
    private static void start(AppHost host, Intent intent) throws Exception {
        QnLines.listen(host);
        Method work = ScaleWspBleService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(ScaleWspBleService.class).create().get(), intent);
    }

    private static void command(AppHost host, String args) throws Exception {
        QnLines.listen(host);
        String[] words = args.trim().split("\\s+", 2);
        int type = Integer.parseInt(words[0]);
        JsonElement value = words.length > 1 ? AppHost.jsonValues(words[1]).get(0) : null;
        Intent intent = new Intent("action_send_wsp_cmd").putExtra("extra_wsp_cmd_type", type);
        switch (type) {
            case 800:
                intent.putExtra("extra_type_sync_time", new SyncTime(new Date(value.getAsLong())));
                break;
            case 801:
                intent.putExtra("extra_type_user_register", value.getAsInt());
                break;
            case 802:
                intent.putExtra("extra_type_user_visit", GSON.fromJson(value, VisitUser.class));
                break;
            case 813:
            case 816:
                ArrayList<VisitUser> users = GSON.fromJson(value, new TypeToken<ArrayList<VisitUser>>() { }.getType());
                intent.putParcelableArrayListExtra(type == 813 ? "extra_type_user_list_delete"
                        : "EXTRA_TYPE_USER_DEFINED_LIST_DELETE", users);
                break;
            case 814:
                intent.putExtra("extra_type_user_info_modify", GSON.fromJson(value, UserInfo.class));
                break;
            case 818:
                intent.putExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", value.getAsDouble());
                break;
            case 819:
                intent.putExtra("EXTRA_TYPE_START_OTA_VERSION", value.getAsJsonArray().get(0).getAsInt())
                        .putExtra("EXTRA_TYPE_START_OTA_OTHER", value.getAsJsonArray().get(1).getAsLong());
                break;
            default:
                break;
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }
}

package com.zallelia;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.decoder.WspMeasureListener;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The QN SDK's WSP (dual-mode) scale lines; the SDK runs them behind its licence check, so the
 * session starts from inside, as the unlocked SDK starts it:
 * <ul>
 * <li>{@code qn-ble-start ScaleWspBleService <scale> <user>} (QnBleLines): connects the scale (a
 * BleScale: mac, supportBow, latitude, longitude, readSN, wspWiFIInfo...) for the user (a BleUser:
 * userIndex, userKey, visitorMode, needSyncUserInfo...); {@code qn-ble-stop ScaleWspBleService}
 * ends the session;</li>
 * <li>{@code qn-wsp-delete <slots>}: the users to delete on the next connection (a JSON list), as
 * connectWspDevice sets them;</li>
 * <li>{@code qn-wsp-cmd <type> [value]}: a command broadcast (action_send_wsp_cmd) of that type, with
 * its value: 800 a time in ms, 801 a key, 802 a user {userIndex, key}, 813 and 816 a list of them,
 * 814 a UserInfo, 818 a weight, 819 [version, other].</li>
 * </ul>
 * The SDK's broadcasts print as qn-broadcast lines (QnLines); the scale is played with the gatt lines
 * (service ffb0: notify ffb1, write ffb2).
 */
final class WspLines {

    /**
     * Plain Gson for VisitUser, UserInfo and the 813/816 lists.
     */
    private static final Gson GSON = new Gson();

    private WspLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        // Must precede the first QnLines.listen; its filter is fixed when built.
        QnLines.ACTIONS.addAll(Arrays.asList(WspMeasureListener.BROADCAST_GET_USER_REGISTER_DATA,
                WspMeasureListener.BROADCAST_GET_USER_DELETE_DATA, WspMeasureListener.BROADCAST_GET_USER_DEFINED_DELETE_DATA,
                WspMeasureListener.BROADCAST_GET_USER_VISIT_DATA, WspMeasureListener.BROADCAST_ON_SYNC_USER_INFO_COMPLETE,
                WspMeasureListener.BROADCAST_GET_WSP_BOW_LOCATION, WspMeasureListener.BROADCAST_GET_WSP_BOW_SN));
        // Lets qn-ble-start and qn-ble-stop take ScaleWspBleService. Touching SERVICES also runs
        // QnBleLines' static block.
        QnBleLines.SERVICES.put("ScaleWspBleService", ScaleWspBleService.class);
        lines.put("qn-wsp-delete", (host, args) -> {
            List<VisitUser> users = new ArrayList<>();
            // The first value must be a JSON array of ints. [1,3] gives two VisitUsers with
            // indexes 1 and 3 and other fields unset.
            for (JsonElement index : AppHost.jsonValues(args).get(0).getAsJsonArray()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index.getAsInt());
                users.add(user);
            }
            // No broadcast: the config is only read when the next connection is made.
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        });
        lines.put("qn-wsp-cmd", WspLines::command);
    }

    private static void command(AppHost host, String args) throws Exception {
        QnLines.listen(host);
        // Limit 2 keeps a JSON value with spaces whole. "813 [{\"userIndex\": 1}]" gives type 813
        // and the whole list.
        String[] words = args.trim().split("\\s+", 2);
        int type = Integer.parseInt(words[0]);
        // Null when no value is given. Every type handled below reads it, so those types need one.
        JsonElement value = words.length > 1 ? AppHost.jsonValues(words[1]).get(0) : null;
        // The type extra is always set. A type without a case is sent with no payload.
        Intent intent = new Intent("action_send_wsp_cmd").putExtra("extra_wsp_cmd_type", type);
        switch (type) {
            case 800:
                // The value is milliseconds since the epoch.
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
                // 813 and 816 differ only in the extra key.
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
                // [3, 100] gives version 3 and other 100 as a long. Both elements are required.
                intent.putExtra("EXTRA_TYPE_START_OTA_VERSION", value.getAsJsonArray().get(0).getAsInt())
                        .putExtra("EXTRA_TYPE_START_OTA_OTHER", value.getAsJsonArray().get(1).getAsLong());
                break;
            default:
                break;
        }
        // Local broadcast, since the SDK's command receiver is registered with
        // LocalBroadcastManager. listen ran first, so replies print.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }
}

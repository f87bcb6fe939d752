package com.dravanex.scale.other.lefu.ble;

import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;

/**
 * The one session of a Lefu-protocol scale (LefuDecoder), run by ScaleLefuBleService: its results
 * go out as the connected scales' broadcasts (ScaleBleServiceManager).
 */
public class LefuBleManager extends ScaleBleServiceManager {

    private static LefuBleManager instance;

    private LefuBleManager(Context context) {
        super(context);
    }

    /**
     * Only the first call creates the instance, so the first caller's context is the one kept.
     */
    public static LefuBleManager getInstance(Context context) {
        if (instance == null) {
            instance = new LefuBleManager(context);
        }
        return instance;
    }

    @Override
    protected BleManager initializeManager() {
        // Built once, so every later session reuses the same BleManager with the Lefu service and
        // characteristics.
        if (bleManager == null) {
            bleManager = new BleManager(mContext, LefuDecoder.SERVICE, LefuDecoder.WRITE, LefuDecoder.NOTIFY);
        }
        return bleManager;
    }

    @Override
    protected MeasureDecoder createDecoder() {
        return new LefuDecoder(scale, user, this);
    }

    /** The user, with the unit. */
    @Override
    protected void sendSettings(int unit) {
        // Each value is cut to one byte, so a height above 255 cm would wrap.
        bleManager.writeCharacteristic(LefuDecoder.userPacket(user, unit));
    }
}

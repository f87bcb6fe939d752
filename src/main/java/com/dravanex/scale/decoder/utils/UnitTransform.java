package com.dravanex.scale.decoder.utils;

/**
 * 秤的单位码（BleScaleConfig：0 kg，1 lb，2 斤，8 st）与广播中的单位码（1 kg，2 lb，3 斤，
 * 支持 st 的秤 4 为 st）互转；不认识的码按 kg
 */
public class UnitTransform {

    public static int broadcastToBle(int broadcastUnit) {
        return broadcastToBle(broadcastUnit, false);
    }

    public static int broadcastToBle(int broadcastUnit, boolean supportSt) {
        switch (broadcastUnit) {
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                // Code 4 means st only on scales that support it. On other scales it falls back to
                // kg, code 0, like any unknown code.
                return supportSt ? 8 : 0;
            default:
                return 0;
        }
    }

    /**
     * 不支持 st 的秤上 st 显示为 lb
     */
    public static int bleToBroadcast(int scaleUnit) {
        return bleToBroadcast(scaleUnit, false);
    }

    public static int bleToBroadcast(int scaleUnit, boolean supportSt) {
        switch (scaleUnit) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 8:
                // Without st support, st goes out as lb (code 2), not as the kg default.
                return supportSt ? 4 : 2;
            default:
                return 1;
        }
    }
}

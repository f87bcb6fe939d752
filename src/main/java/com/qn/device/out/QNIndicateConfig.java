/*
 * Collects the indicators to show as a bit mask and converts it, together with the user-name flag,
 * into an IndicateConfig.
 */
package com.qn.device.out;

import com.dravanex.scale.model.IndicateConfig;

/**
 * 秤上显示的指标：用户名，以及按指标类型（QNScaleItemData 的 type）选择显示
 */
public class QNIndicateConfig {

    private boolean showUserName;
    private int indicateFlags;

    public void setShowUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public void setShowIndicate(int type, boolean show) {
        // Type n maps to bit n-1. For example, setShowIndicate(3, true) on 0 gives 1 << 2 = 4, and
        // setShowIndicate(3, false) clears that bit again.
        indicateFlags = show ? indicateFlags | (1 << (type - 1)) : indicateFlags & ~(1 << (type - 1));
    }

    IndicateConfig toIndicateConfig() {
        return new IndicateConfig(showUserName, indicateFlags);
    }
}

// Working replacement for Lefu's ppscalelibrary (served by no registry), own code written from its
// caller: the user's sex and unit.
package com.peng.ppscalelibrary.BleManager.Model;

public class BleEnum {
    public enum BleSex {
        Male,
        Female
    }

    public enum BleUnit {
        BLE_UNIT_KG
    }
}

// Working replacement for Lefu's ppscalelibrary (served by no registry), own code written from its
// caller: what a search reports.
package com.peng.ppscalelibrary.BleManager.Interface;

import com.peng.ppscalelibrary.BleManager.Model.BleDeviceModel;
import com.peng.ppscalelibrary.BleManager.Model.LFPeopleGeneral;

/**
 * What BleManager.searchDevice reports: a new scale, the moving weights of a weighing, its locked
 * reading, and readings the scale stored while no phone listened.
 */
public interface BleDataProtocoInterface {
    void deviceInfo(BleDeviceModel device);

    void progressData(LFPeopleGeneral bodyDataModel);

    void lockedData(LFPeopleGeneral bodyDataModel, BleDeviceModel deviceModel, boolean isHeartRating);

    void historyData(boolean finished, LFPeopleGeneral model, String macString);
}

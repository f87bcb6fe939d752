// Working replacement for Lefu's ppscalelibrary (served by no registry), own code written from its
// caller: the user a scale weighs.
package com.peng.ppscalelibrary.BleManager.Model;

/**
 * The user on the scale: height in cm, age in years, sex, display unit and user group.
 */
public class BleUserModel {
    public final int userHeight;
    public final int age;
    public final BleEnum.BleSex sex;
    public final BleEnum.BleUnit unit;
    public final int groupNum;

    public BleUserModel(int userHeight, int age, BleEnum.BleSex sex, BleEnum.BleUnit unit, int groupNum) {
        this.userHeight = userHeight;
        this.age = age;
        this.sex = sex;
        this.unit = unit;
        this.groupNum = groupNum;
    }
}

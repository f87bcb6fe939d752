/*
 * Holds one measuring user's profile, filled in a single call by init. toBleUser maps the profile
 * onto the BleUser model: gender strings become BleUser's gender constants, and the indicator
 * settings become an IndicateConfig. A BleUser stored with setBleUser takes precedence and is
 * returned as it is. Shape and goal are kept with defaults of none, but toBleUser does not copy
 * them.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.util.DateUtils;

import java.util.Date;

/**
 * 测量用户，由 QNBleApi.buildUser 创建
 */
public class QNUser {

    private String userId;
    /** 身高，厘米 */
    private int height;
    /** "male" 或 "female" */
    private String gender;
    private Date birthDay;
    /** 0 普通人，1 运动员 */
    private int athleteType;
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    private double clothesWeight;
    /** WSP 秤上的用户序号 */
    private int index;
    /** WSP 秤上的用户密钥 */
    private int secret;
    private QNIndicateConfig indicateConfig;
    /** 直接给定的 BleUser（WSP 无用户配网时），有时 toBleUser 返回它 */
    private BleUser bleUser;

    /**
     * Overwrites every field, including shape and goal, so a null shape or goal replaces the
     * defaults. Returns this so that creating and filling can be chained.
     */
    public QNUser init(String userId, int height, String gender, Date birthDay, int athleteType,
                UserShape userShape, UserGoal userGoal, double clothesWeight, int index, int secret,
                QNIndicateConfig indicateConfig) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    public void setBleUser(BleUser bleUser) {
        this.bleUser = bleUser;
    }

    /**
     * 转成服务使用的 BleUser；性别不是 "male" 或 "female" 时为 null
     */
    public BleUser toBleUser(QNUser user) {
        // Reads the fields of the argument, not of this object. QNScaleStoreData passes the user
        // itself, as user.toBleUser(user). A stored BleUser wins over every field below.
        if (user.bleUser != null) {
            return user.bleUser;
        }
        // The match is case-sensitive: "Male" or a null gender returns null.
        if (!"male".equals(user.gender) && !"female".equals(user.gender)) {
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setGender("male".equals(user.gender) ? BleUser.GENDER_MALE : BleUser.GENDER_FEMALE);
        bleUser.setBirthday(user.birthDay);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        bleUser.setUserIndex(user.index);
        bleUser.setUserKey(user.secret);
        // A missing indicator config stays null rather than becoming an empty IndicateConfig.
        bleUser.setIndicateConfig(user.indicateConfig == null ? null : user.indicateConfig.toIndicateConfig());
        return bleUser;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    public int getSecret() {
        return secret;
    }

    public QNIndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    @Override
    public String toString() {
        // The birthday is shown through DateUtils.format, or as null when absent. The indicator
        // config and any stored BleUser are left out.
        return "QNUser{userId='" + userId + "', height=" + height + ", gender='" + gender + "', birthDay="
                + (birthDay == null ? null : DateUtils.format(birthDay)) + ", athleteType=" + athleteType
                + ", userShape=" + userShape + ", userGoal=" + userGoal + ", clothesWeight=" + clothesWeight
                + ", index=" + index + ", secret=" + secret + "}";
    }
}

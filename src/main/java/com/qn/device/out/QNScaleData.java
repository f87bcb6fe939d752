/*
 * Turns one BleScaleData measurement into fourteen indicator items, and keeps the device, user and
 * time alongside them. convertData fills this object and returns it for chaining, and getItem
 * searches the item list by type. The list is final and is cleared on each conversion, so a second
 * call replaces the items instead of appending. getAllItem hands out that same live list.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 一次测量的结果：设备、用户、时间与各项指标。指标类型：1 体重(kg)，2 BMI，3 体脂率(%)，
 * 4 皮下脂肪率(%)，5 内脏脂肪等级，6 体水分(%)，7 骨骼肌率(%)，8 骨量(kg)，9 基础代谢(kcal)，
 * 10 体型(0..9)，11 蛋白质(%)，12 去脂体重(kg)，13 肌肉量(kg)，14 身体年龄
 */
public class QNScaleData {

    /**
     * Names in type order: index i names type i+1. This list and the values array in convertData
     * must keep the same order and length.
     */
    private static final List<String> NAMES = Arrays.asList("Weight", "BMI", "Body Fat",
            "Subcutaneous Fat", "Visceral Fat", "Body Water", "Skeletal Muscle", "Bone Mass", "BMR",
            "Body Type", "Protein", "Lean Body Weight", "Muscle Mass", "Body Age");

    private QNBleDevice bleDevice;
    private QNUser user;
    private Date measureTime;
    private final List<QNScaleItemData> items = new ArrayList<>();

    /**
     * 由测量数据（已由 ScaleMeasuredBean.generate 算出身体成分）生成全部 14 项指标
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        this.bleDevice = device;
        this.user = user;
        this.measureTime = data.getMeasureTime();
        double[] values = {data.getWeight(), data.getBmi(), data.getBodyFat(), data.getSubcutaneousFat(),
                data.getVisceralFat(), data.getBodyWater(), data.getMuscleRate(), data.getBone(), data.getBmr(),
                data.getBodyShape(), data.getProtein(), data.getLeanBodyWeight(), data.getMuscleMass(),
                data.getBodyAge()};
        items.clear();
        for (int i = 0; i < values.length; i++) {
            // The type is the position plus one. For example, values[2] (body fat) becomes type 3,
            // named "Body Fat".
            items.add(new QNScaleItemData(i + 1, NAMES.get(i), values[i]));
        }
        return this;
    }

    public List<QNScaleItemData> getAllItem() {
        return items;
    }

    /**
     * 某类型的指标，没有时为 null
     */
    public QNScaleItemData getItem(int type) {
        for (QNScaleItemData item : items) {
            if (item.getType() == type) {
                return item;
            }
        }
        // Also returned for every type before convertData has run, while the list is still empty.
        return null;
    }

    public QNBleDevice getBleDevice() {
        return bleDevice;
    }

    public QNUser getUser() {
        return user;
    }

    public Date getMeasureTime() {
        return measureTime;
    }
}

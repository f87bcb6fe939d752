/*
 * Immutable type, name and value of one indicator. Only classes in this package can create one, as
 * QNScaleData.convertData does.
 */
package com.qn.device.out;

/**
 * 测量结果中的一项指标
 */
public class QNScaleItemData {

    private final int type;
    private final String name;
    private final double value;

    QNScaleItemData(int type, String name, double value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    /** 指标类型，1..14，见 QNScaleData */
    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }
}

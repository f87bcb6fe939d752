package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * 解码器给出的测量结果
 */
public interface MeasureCallback {
    /** 稳定的测量数据 */
    void onGetData(ScaleMeasuredBean scaleData);

    /** 实时体重（kg） */
    void onGetRealTimeWeight(double weight, double unit);

    /** 秤上存储的测量数据 */
    void onGetStoreData(List<ScaleMeasuredBean> scaleDataList);

    /** 测量状态：6 实时体重，7 测阻抗，9 测量完成 */
    void onMeasureStateChange(int state);
}

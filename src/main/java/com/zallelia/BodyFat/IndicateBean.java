package com.zallelia.BodyFat;

import java.util.List;

/**
 * One indicator's labels, in their order, and the label its current value falls in.
 */
public class IndicateBean {
    private List<String> indicateDescribe;
    private String currentIndicate;

    public List<String> getIndicateDescribe() {
        return indicateDescribe;
    }

    /**
     * The list is kept as given, not copied, so later changes made by the caller show through.
     */
    public void setIndicateDescribe(List<String> indicateDescribe) {
        this.indicateDescribe = indicateDescribe;
    }

    public String getCurrentIndicate() {
        return currentIndicate;
    }

    public void setCurrentIndicate(String currentIndicate) {
        this.currentIndicate = currentIndicate;
    }
}

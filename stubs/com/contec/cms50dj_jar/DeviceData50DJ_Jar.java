// Working replacement for Contec's CMS50DJ oximeter library (no registry serves it).
package com.contec.cms50dj_jar;

import java.util.ArrayList;
import java.util.List;

/**
 * Working replacement for Contec's CMS50DJ library: the SpO2 records of one reply, 8 bytes each
 * (see {@link DeviceCommand}).
 */
public class DeviceData50DJ_Jar {

    private final List<byte[]> mSp02DataList = new ArrayList<>();

    public List<byte[]> getmSp02DataList() {
        return mSp02DataList;
    }
}

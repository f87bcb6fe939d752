package com.quanolin.vtble;

import java.util.Arrays;

/**
 * Identifies a scale model by the four bytes its manufacturer data starts with: protocol version,
 * device type, device sub type and vendor. Scans are filtered by a list of these.
 */
public class VTModelIdentifier {
    private final byte[] bytes;

    public VTModelIdentifier(byte protocolVersion, byte deviceType, byte deviceSubType, byte vendor) {
        bytes = new byte[]{protocolVersion, deviceType, deviceSubType, vendor};
    }

    /**
     * Content equality lets scanModels.contains match the new identifier built for each
     * advertisement. hashCode agrees with it.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VTModelIdentifier && Arrays.equals(bytes, ((VTModelIdentifier) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}

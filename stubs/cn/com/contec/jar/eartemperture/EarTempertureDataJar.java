// Working replacement for Contec's ear thermometer library (no registry serves it).
package cn.com.contec.jar.eartemperture;

/**
 * Working replacement for Contec's ear thermometer library: one stored record.
 */
public class EarTempertureDataJar {

    /** When it was measured, yyyy-MM-dd HH:mm:ss. */
    public String m_saveDate;
    /** The temperature in degrees Celsius. */
    public double m_data;

    @Override
    public String toString() {
        return m_saveDate + " " + m_data;
    }
}

/*
 * Scan node that carries a string value and a byte code. create fills the fields directly.
 * setValue and setValueAndCode store both, and for a non-empty value they activate the node and,
 * if the node is terminal without flagB, notify its filter when one is set.
 */
package wifi.probe;

public class SnProbeMessage extends ScanNode {
    public String label2;
    public byte code;
    public byte flag;
    public String value;

    /**
     * Fields are set directly, so creating a node never calls activate or the filter.
     */
    public static SnProbeMessage create(boolean term, boolean flagB) {
        SnProbeMessage t = new SnProbeMessage();
        t.label = ConfigNode.ProbeWifiKey.PROBE_SN.toString();
        t.terminal = term;
        t.flagB = flagB;
        t.code = 0;
        t.value = "";

        return t;
    }

    public String getValue() {
        return value;
    }

    public byte getCode() {
        return code;
    }

    public void setValue(String value) {
        // Always passes code 0, so a plain value replaces any earlier code.
        setValueAndCode(value, (byte) 0);
    }

    public void setValueAndCode(String value, byte code) {
        this.value = value;
        this.code = code;

        // An empty value is stored but neither activates the node nor notifies the filter.
        if (!value.isEmpty()) {
            activate();

            if (terminal && !flagB)
                if (filter != null)
                    filter.onBlockChanged(this);
        }
    }

}

/*
 * Frame processor subclass that carries a DataCodec in its public settings field.
 */
package wifi.probe;

public class ModemSettings extends FrameProcessor
{
    public DataCodec settings;
}

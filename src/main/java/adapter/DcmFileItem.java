package adapter;

/** One saved DICOM file in the upload list, and whether it is selected. */
public class DcmFileItem {
    public String path;
    public boolean selected;
}

package dicom;

/** What an upload of the selected files came to: files tried, sent and not sent. */
public class UploadResult {
    public int total;
    public int success;
    public int failure;
}

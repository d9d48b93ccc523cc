package dicom;

import org.dcm4che3.data.Attributes;

/**
 * Receives a worklist query's matches (DicomSender.queryWorkList): one onResult a match, then
 * onResult(null) at the query's end; onError when the query fails.
 */
public interface WorkListListener {
    void onResult(Attributes ds);

    void onError(Exception ex);
}

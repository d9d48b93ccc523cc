package dicom;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.FrameEvent;
import model.PatientInfo;

/**
 * The DICOM copy of a recorded video: export opens it for the patient and frame count, each
 * recorded frame is added, and finish writes them as one multi-frame file
 * (DicomSender.writeDicomFile). Without added frames the capture export was given is written.
 */
public class DicomExporter {
    public static DicomExporter instance;

    public FrameEvent frameEvent;
    public PatientInfo patientInfo;
    public float mmPerPixel;
    public File file;
    public Bitmap firstImage;
    public final List<Bitmap> frames = new ArrayList<>();

    public static synchronized DicomExporter getInstance() {
        if (instance == null) {
            instance = new DicomExporter();
        }
        return instance;
    }

    public synchronized void export(FrameEvent frameEvent, PatientInfo patientInfo, float mmPerPixel, int frameCount,
                                    File file, Bitmap bitmap, String versionName) {
        this.frameEvent = frameEvent;
        this.patientInfo = patientInfo;
        this.mmPerPixel = mmPerPixel;
        this.file = file;
        firstImage = bitmap;
        frames.clear();
    }

    /** Adds a frame of the recording, scaled to the first frame's size. */
    public synchronized void addFrame(Bitmap bitmap) {
        if (file == null) {
            return;
        }
        if (!frames.isEmpty() && (bitmap.getWidth() != frames.get(0).getWidth() || bitmap.getHeight() != frames.get(0).getHeight())) {
            bitmap = Bitmap.createScaledBitmap(bitmap, frames.get(0).getWidth(), frames.get(0).getHeight(), false);
        }
        frames.add(bitmap);
    }

    /** Writes the file and closes the export; false when nothing was open or the write failed. */
    public synchronized boolean finish() {
        if (file == null) {
            return false;
        }
        List<Bitmap> images = new ArrayList<>(frames);
        if (images.isEmpty()) {
            images.add(firstImage);
        }
        boolean written = DicomSender.writeDicomFile(null, frameEvent, images, file.getPath(), patientInfo,
                mmPerPixel, true);
        file = null;
        frames.clear();
        firstImage = null;
        return written;
    }
}

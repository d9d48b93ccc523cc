package dicom;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import model.FrameEvent;
import model.PatientInfo;

/**
 * The app's DICOM files. writeDicomFile saves images as a DICOM Part 10 file (explicit VR little
 * endian, ultrasound image storage, RGB pixels) with the patient's data and the pixel spacing.
 */
public class DicomSender {
    public static final String US_IMAGE = "1.2.840.10008.5.1.4.1.1.6.1";
    public static final String US_MULTIFRAME_IMAGE = "1.2.840.10008.5.1.4.1.1.3.1";
    public static final String EXPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";

    /**
     * Writes the frames (all of the first one's size) to path. More than one frame makes a
     * multi-frame image. Returns false when the file can't be written.
     */
    public static boolean writeDicomFile(Context context, FrameEvent imageData, List<Bitmap> frames,
                                         String path, PatientInfo patientInfo, float mmPerPixel,
                                         boolean recordingFinish) {
        String sopClass = frames.size() > 1 ? US_MULTIFRAME_IMAGE : US_IMAGE;
        String sopInstance = newUid();
        Date now = new Date();
        int width = frames.get(0).getWidth();
        int height = frames.get(0).getHeight();

        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        element(meta, 0x0002, 0x0001, "OB", new byte[]{0, 1});
        element(meta, 0x0002, 0x0002, "UI", text(sopClass, true));
        element(meta, 0x0002, 0x0003, "UI", text(sopInstance, true));
        element(meta, 0x0002, 0x0010, "UI", text(EXPLICIT_LITTLE_ENDIAN, true));
        element(meta, 0x0002, 0x0012, "UI", text("2.25.1", true));

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        element(data, 0x0008, 0x0016, "UI", text(sopClass, true));
        element(data, 0x0008, 0x0018, "UI", text(sopInstance, true));
        element(data, 0x0008, 0x0020, "DA", text(new SimpleDateFormat("yyyyMMdd", Locale.US).format(now), false));
        element(data, 0x0008, 0x0030, "TM", text(new SimpleDateFormat("HHmmss", Locale.US).format(now), false));
        element(data, 0x0008, 0x0050, "SH", text(patientInfo.getAccessionNumber(), false));
        element(data, 0x0008, 0x0060, "CS", text("US", false));
        element(data, 0x0008, 0x0090, "PN", text(patientInfo.getPhysicianName(), false));
        element(data, 0x0010, 0x0010, "PN", text(patientInfo.getName(), false));
        element(data, 0x0010, 0x0020, "LO", text(patientInfo.getPatientId(), false));
        element(data, 0x0010, 0x0030, "DA", text(new SimpleDateFormat("yyyyMMdd", Locale.US).format(patientInfo.getBirth()), false));
        element(data, 0x0010, 0x0040, "CS", text(patientInfo.getSex() == 1 ? "M" : "F", false));
        element(data, 0x0018, 0x0015, "CS", text(patientInfo.getBody(), false));
        element(data, 0x0020, 0x000D, "UI", text(newUid(), true));
        element(data, 0x0020, 0x000E, "UI", text(newUid(), true));
        element(data, 0x0028, 0x0002, "US", uint16(3));
        element(data, 0x0028, 0x0004, "CS", text("RGB", false));
        element(data, 0x0028, 0x0006, "US", uint16(0));
        if (frames.size() > 1) {
            element(data, 0x0028, 0x0008, "IS", text(String.valueOf(frames.size()), false));
        }
        element(data, 0x0028, 0x0010, "US", uint16(height));
        element(data, 0x0028, 0x0011, "US", uint16(width));
        String spacing = String.valueOf(mmPerPixel);
        element(data, 0x0028, 0x0030, "DS", text(spacing + "\\" + spacing, false));
        element(data, 0x0028, 0x0100, "US", uint16(8));
        element(data, 0x0028, 0x0101, "US", uint16(8));
        element(data, 0x0028, 0x0102, "US", uint16(7));
        element(data, 0x0028, 0x0103, "US", uint16(0));
        byte[] pixels = new byte[frames.size() * width * height * 3];
        int[] row = new int[width * height];
        for (int f = 0; f < frames.size(); f++) {
            frames.get(f).getPixels(row, 0, width, 0, 0, width, height);
            int at = f * row.length * 3;
            for (int argb : row) {
                pixels[at++] = (byte) (argb >> 16);
                pixels[at++] = (byte) (argb >> 8);
                pixels[at++] = (byte) argb;
            }
        }
        element(data, 0x7FE0, 0x0010, "OB", pixels.length % 2 == 0 ? pixels : Arrays.copyOf(pixels, pixels.length + 1));

        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream length = new ByteArrayOutputStream();
            element(length, 0x0002, 0x0000, "UL", new byte[]{(byte) meta.size(), (byte) (meta.size() >> 8),
                    (byte) (meta.size() >> 16), (byte) (meta.size() >> 24)});
            length.writeTo(out);
            meta.writeTo(out);
            data.writeTo(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A UID under the 2.25 root: the decimal value of a random UUID. */
    public static String newUid() {
        UUID uuid = UUID.randomUUID();
        BigInteger value = new BigInteger(1, ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        return "2.25." + value;
    }

    /** A value padded to an even length: UIDs with a zero byte, text with a space. */
    public static byte[] text(String value, boolean uid) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length % 2 == 0) {
            return bytes;
        }
        byte[] padded = Arrays.copyOf(bytes, bytes.length + 1);
        padded[bytes.length] = (byte) (uid ? 0 : ' ');
        return padded;
    }

    public static byte[] uint16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /** One element in explicit VR little endian: OB and the like take a 4-byte length. */
    public static void element(ByteArrayOutputStream out, int group, int tag, String vr, byte[] value) {
        out.write(group);
        out.write(group >> 8);
        out.write(tag);
        out.write(tag >> 8);
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        if (vr.equals("OB")) {
            out.write(0);
            out.write(0);
            for (int i = 0; i < 4; i++) {
                out.write(value.length >> (8 * i));
            }
        } else {
            out.write(value.length);
            out.write(value.length >> 8);
        }
        out.write(value, 0, value.length);
    }
}

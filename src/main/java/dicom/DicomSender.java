package dicom;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import model.FrameEvent;
import model.PatientInfo;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/**
 * The app's DICOM files and their network side. writeDicomFile saves images as a DICOM Part 10
 * file (explicit VR little endian, ultrasound image storage, RGB pixels) with the patient's data
 * and the pixel spacing. queryWorkList (a Modality Worklist C-FIND) and sendFile (a C-STORE of a
 * saved file) speak the DICOM upper layer protocol (PS3.8) themselves: one association a call, one
 * presentation context, the command sets in implicit VR little endian (PS3.7).
 */
public class DicomSender {
    public static final String US_IMAGE = "1.2.840.10008.5.1.4.1.1.6.1";
    public static final String US_MULTIFRAME_IMAGE = "1.2.840.10008.5.1.4.1.1.3.1";
    public static final String EXPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";
    public static final String IMPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    /** Modality Worklist Information Model - FIND. */
    public static final String WORKLIST_FIND = "1.2.840.10008.5.1.4.31";
    public static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    /** The implementation class UID the app's files name too. */
    public static final String IMPLEMENTATION_CLASS_UID = "2.25.1";
    /** The preference key under which the last DICOM server that answered a ping is kept. */
    public static final String HOST_KEY = "DICOM_HOST";
    public static final int TIMEOUT_MS = 10000;
    public static final int MAX_PDU_LENGTH = 16384;
    public static final int C_STORE_RQ = 0x0001;
    public static final int C_FIND_RQ = 0x0020;
    public static final int NO_DATA_SET = 0x0101;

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

    /**
     * Asks the worklist server (its AE title calledAe) for the scheduled steps that match the
     * patient name, id, physician and the start date range (yyyyMMdd; either end may be empty).
     * Empty filters match everything. Each match goes to listener.onResult, then onResult(null)
     * ends the query; a failure goes to onError.
     */
    public static void queryWorkList(Context context, String ip, int port, String calledAe,
                                     String callingAe, String name, String id, String startDate,
                                     String endDate, String physician, WorkListListener listener) {
        Attributes keys = new Attributes();
        keys.setString(Tag.AccessionNumber, "");
        keys.setString(Tag.ReferringPhysicianName, "");
        keys.setString(Tag.PatientName, name);
        keys.setString(Tag.PatientID, id);
        keys.setString(Tag.PatientBirthDate, "");
        keys.setString(Tag.PatientSex, "");
        keys.setString(Tag.MedicalAlerts, "");
        keys.setString(Tag.Allergies, "");
        keys.setString(Tag.RequestingPhysician, "");
        Attributes step = new Attributes();
        step.setString(Tag.Modality, "");
        step.setString(Tag.ScheduledProcedureStepStartDate,
                startDate.isEmpty() && endDate.isEmpty() ? "" : startDate + "-" + endDate);
        step.setString(Tag.ScheduledProcedureStepStartTime, "");
        step.setString(Tag.ScheduledPerformingPhysicianName, physician);
        step.setString(Tag.ScheduledProcedureStepDescription, "");
        step.setString(Tag.ScheduledProcedureStepID, "");
        step.setString(Tag.ScheduledStationName, "");
        keys.newSequence(Tag.ScheduledProcedureStepSequence).add(step);

        ByteArrayOutputStream identifier = new ByteArrayOutputStream();
        writeDataSet(identifier, keys);
        try (Association association = new Association(ip, port, calledAe, callingAe,
                WORKLIST_FIND, IMPLICIT_LITTLE_ENDIAN)) {
            association.send(command(WORKLIST_FIND, C_FIND_RQ, null), true);
            association.send(identifier.toByteArray(), false);
            while (true) {
                byte[] response = association.receive(true);
                if (commandValue(response, 0x00000800) != NO_DATA_SET) {
                    byte[] data = association.receive(false);
                    Attributes match = new Attributes();
                    readDataSet(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), data.length, match);
                    listener.onResult(match);
                }
                int status = commandValue(response, 0x00000900);
                if (status == 0) {
                    break;
                }
                if (status != 0xFF00 && status != 0xFF01) {
                    throw new IOException("C-FIND failed, status 0x" + Integer.toHexString(status));
                }
            }
            association.release();
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        listener.onResult(null);
    }

    /**
     * Sends the DICOM Part 10 file at path to the storage server (its AE title calledAe) in the
     * file's own SOP class and transfer syntax. True when the server stored it (success or a
     * warning status).
     */
    public static boolean sendFile(Context context, String ip, int port, String calledAe,
                                   String callingAe, String path) {
        try {
            ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            if (file.limit() < 132 || !new String(file.array(), 128, 4, StandardCharsets.US_ASCII).equals("DICM")) {
                throw new IOException("not a DICOM Part 10 file: " + path);
            }
            // The file meta information (group 0002) is always explicit VR little endian.
            String sopClass = null;
            String sopInstance = null;
            String transferSyntax = null;
            file.position(132);
            while (file.remaining() >= 8 && file.getShort(file.position()) == 0x0002) {
                int tag = file.getInt();
                tag = (tag << 16) | (tag >>> 16);
                String vr = new String(new byte[]{file.get(), file.get()}, StandardCharsets.US_ASCII);
                int length;
                if ("OB OW OF OD OL OV SQ UC UN UR UT SV UV".contains(vr)) {
                    file.getShort();
                    length = file.getInt();
                } else {
                    length = file.getShort() & 0xFFFF;
                }
                byte[] value = new byte[length];
                file.get(value);
                String text = new String(value, StandardCharsets.US_ASCII).trim();
                if (tag == 0x00020002) {
                    sopClass = text;
                } else if (tag == 0x00020003) {
                    sopInstance = text;
                } else if (tag == 0x00020010) {
                    transferSyntax = text;
                }
            }
            byte[] dataSet = Arrays.copyOfRange(file.array(), file.position(), file.limit());
            try (Association association = new Association(ip, port, calledAe, callingAe,
                    sopClass, transferSyntax)) {
                association.send(command(sopClass, C_STORE_RQ, sopInstance), true);
                association.send(dataSet, false);
                int status = commandValue(association.receive(true), 0x00000900);
                association.release();
                return status == 0 || (status & 0xF000) == 0xB000;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A request's command set: SOP class, command field, message id 1, medium priority, a data set follows. */
    public static byte[] command(String sopClass, int field, String sopInstance) {
        ByteArrayOutputStream elements = new ByteArrayOutputStream();
        implicitElement(elements, 0x00000002, text(sopClass, true));
        implicitElement(elements, 0x00000100, uint16(field));
        implicitElement(elements, 0x00000110, uint16(1));
        implicitElement(elements, 0x00000700, uint16(0));
        implicitElement(elements, 0x00000800, uint16(0));
        if (sopInstance != null) {
            implicitElement(elements, 0x00001000, text(sopInstance, true));
        }
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        int length = elements.size();
        implicitElement(command, 0x00000000, new byte[]{(byte) length, (byte) (length >> 8),
                (byte) (length >> 16), (byte) (length >> 24)});
        command.write(elements.toByteArray(), 0, length);
        return command.toByteArray();
    }

    /** The US value under tag in a command set, -1 when it has none. */
    public static int commandValue(byte[] command, int tag) {
        ByteBuffer buffer = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 8) {
            int elementTag = (buffer.getShort() & 0xFFFF) << 16 | (buffer.getShort() & 0xFFFF);
            int length = buffer.getInt();
            if (elementTag == tag && length == 2) {
                return buffer.getShort() & 0xFFFF;
            }
            buffer.position(buffer.position() + length);
        }
        return -1;
    }

    /** One element in implicit VR little endian: tag, 4-byte length, value. */
    public static void implicitElement(ByteArrayOutputStream out, int tag, byte[] value) {
        implicitHeader(out, tag, value.length);
        out.write(value, 0, value.length);
    }

    /** An element's tag and 4-byte length (-1: undefined) in implicit VR little endian. */
    public static void implicitHeader(ByteArrayOutputStream out, int tag, int length) {
        out.write(tag >> 16);
        out.write(tag >> 24);
        out.write(tag);
        out.write(tag >> 8);
        for (int i = 0; i < 4; i++) {
            out.write(length >> (8 * i));
        }
    }

    /** A data set in implicit VR little endian; sequences and their items take undefined lengths. */
    public static void writeDataSet(ByteArrayOutputStream out, Attributes attributes) {
        for (int tag : attributes.tags()) {
            Sequence sequence = attributes.getSequence(tag);
            if (sequence == null) {
                implicitElement(out, tag, text(attributes.getString(tag), false));
                continue;
            }
            implicitHeader(out, tag, -1);
            for (int i = 0; i < sequence.size(); i++) {
                implicitHeader(out, 0xFFFEE000, -1);
                writeDataSet(out, sequence.get(i));
                implicitHeader(out, 0xFFFEE00D, 0);
            }
            implicitHeader(out, 0xFFFEE0DD, 0);
        }
    }

    /**
     * Reads an implicit VR little endian data set up to end (or its item delimiter) into
     * attributes: values as text without their padding, a sequence where the length is undefined
     * or the tag is ScheduledProcedureStepSequence (the one sequence the worklist query asks for).
     */
    public static void readDataSet(ByteBuffer buffer, int end, Attributes attributes) {
        while (buffer.position() < end) {
            int tag = (buffer.getShort() & 0xFFFF) << 16 | (buffer.getShort() & 0xFFFF);
            int length = buffer.getInt();
            if (tag == 0xFFFEE00D) {
                return;
            }
            if (length != -1 && tag != Tag.ScheduledProcedureStepSequence) {
                byte[] value = new byte[length];
                buffer.get(value);
                attributes.setString(tag, new String(value, StandardCharsets.UTF_8).trim());
                continue;
            }
            Sequence sequence = attributes.newSequence(tag);
            int sequenceEnd = length == -1 ? end : buffer.position() + length;
            while (buffer.position() < sequenceEnd) {
                int itemTag = (buffer.getShort() & 0xFFFF) << 16 | (buffer.getShort() & 0xFFFF);
                int itemLength = buffer.getInt();
                if (itemTag == 0xFFFEE0DD) {
                    break;
                }
                Attributes item = new Attributes();
                sequence.add(item);
                readDataSet(buffer, itemLength == -1 ? end : buffer.position() + itemLength, item);
            }
        }
    }

    /**
     * One association with a DICOM server (PS3.8): the A-ASSOCIATE request with one presentation
     * context (id 1), P-DATA messages on it, and the release. Closing drops the connection.
     */
    public static class Association implements Closeable {
        public final Socket socket = new Socket();
        public final DataInputStream in;
        public final DataOutputStream out;
        public int maxLength = MAX_PDU_LENGTH;
        public ByteBuffer pending = ByteBuffer.allocate(0);

        public Association(String ip, int port, String calledAe, String callingAe,
                           String abstractSyntax, String transferSyntax) throws IOException {
            try {
                socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                associate(calledAe, callingAe, abstractSyntax, transferSyntax);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        /** A-ASSOCIATE-RQ with the one presentation context; the AC must accept it. */
        private void associate(String calledAe, String callingAe, String abstractSyntax,
                               String transferSyntax) throws IOException {

            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(0);
            request.write(1);
            request.write(new byte[2], 0, 2);
            request.write(aeTitle(calledAe), 0, 16);
            request.write(aeTitle(callingAe), 0, 16);
            request.write(new byte[32], 0, 32);
            item(request, 0x10, APPLICATION_CONTEXT.getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream context = new ByteArrayOutputStream();
            context.write(new byte[]{1, 0, 0, 0}, 0, 4);
            item(context, 0x30, abstractSyntax.getBytes(StandardCharsets.US_ASCII));
            item(context, 0x40, transferSyntax.getBytes(StandardCharsets.US_ASCII));
            item(request, 0x20, context.toByteArray());
            ByteArrayOutputStream user = new ByteArrayOutputStream();
            item(user, 0x51, ByteBuffer.allocate(4).putInt(MAX_PDU_LENGTH).array());
            item(user, 0x52, IMPLEMENTATION_CLASS_UID.getBytes(StandardCharsets.US_ASCII));
            item(request, 0x50, user.toByteArray());
            writePdu(0x01, request.toByteArray());

            // A-ASSOCIATE-AC: the items follow the 68 bytes of version, AE titles and reserved.
            ByteBuffer accept = ByteBuffer.wrap(readPdu(0x02));
            accept.position(68);
            boolean accepted = false;
            while (accept.remaining() >= 4) {
                int type = accept.get() & 0xFF;
                accept.get();
                int length = accept.getShort() & 0xFFFF;
                int next = accept.position() + length;
                if (type == 0x21) {
                    accepted = accept.get(accept.position() + 2) == 0;
                } else if (type == 0x50) {
                    while (accept.position() + 4 <= next) {
                        int subType = accept.get() & 0xFF;
                        accept.get();
                        int subLength = accept.getShort() & 0xFFFF;
                        if (subType == 0x51 && accept.getInt(accept.position()) > 0) {
                            maxLength = Math.min(MAX_PDU_LENGTH, accept.getInt(accept.position()));
                        }
                        accept.position(accept.position() + subLength);
                    }
                }
                accept.position(next);
            }
            if (!accepted) {
                throw new IOException("presentation context not accepted: " + abstractSyntax + " " + transferSyntax);
            }
        }

        /** Sends one message part (command set or data set) in P-DATA-TF PDUs of at most maxLength. */
        public void send(byte[] message, boolean command) throws IOException {
            int chunk = maxLength - 6;
            int at = 0;
            do {
                int length = Math.min(chunk, message.length - at);
                boolean last = at + length == message.length;
                ByteBuffer pdv = ByteBuffer.allocate(6 + length);
                pdv.putInt(2 + length).put((byte) 1).put((byte) ((command ? 1 : 0) | (last ? 2 : 0)));
                pdv.put(message, at, length);
                writePdu(0x04, pdv.array());
                at += length;
            } while (at < message.length);
        }

        /** Reads one message part (command set or data set) from the P-DATA-TF PDUs. */
        public byte[] receive(boolean command) throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                if (!pending.hasRemaining()) {
                    pending = ByteBuffer.wrap(readPdu(0x04));
                }
                int length = pending.getInt();
                pending.get();
                int control = pending.get();
                if (((control & 1) == 1) != command) {
                    throw new IOException("expected a " + (command ? "command" : "data set") + " fragment");
                }
                message.write(pending.array(), pending.position(), length - 2);
                pending.position(pending.position() + length - 2);
                if ((control & 2) != 0) {
                    return message.toByteArray();
                }
            }
        }

        /** A-RELEASE-RQ, then waits for A-RELEASE-RP. */
        public void release() throws IOException {
            writePdu(0x05, new byte[4]);
            readPdu(0x06);
        }

        public void writePdu(int type, byte[] body) throws IOException {
            out.write(type);
            out.write(0);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        /** The body of the next PDU, which must be of the expected type. */
        public byte[] readPdu(int expected) throws IOException {
            int type = in.readUnsignedByte();
            in.readUnsignedByte();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (type == expected) {
                return body;
            }
            if (type == 0x03) {
                throw new IOException("association rejected: result " + body[1] + ", source " + body[2] + ", reason " + body[3]);
            }
            if (type == 0x07) {
                throw new IOException("association aborted: source " + body[2] + ", reason " + body[3]);
            }
            throw new IOException("unexpected PDU type " + type);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        /** An AE title: 16 bytes, padded with spaces. */
        public static byte[] aeTitle(String title) {
            byte[] bytes = Arrays.copyOf((title == null ? "" : title).getBytes(StandardCharsets.US_ASCII), 16);
            for (int i = title == null ? 0 : Math.min(title.length(), 16); i < 16; i++) {
                bytes[i] = ' ';
            }
            return bytes;
        }

        /** An item of the association request: type, reserved byte, 2-byte length, value. */
        public static void item(ByteArrayOutputStream out, int type, byte[] value) {
            out.write(type);
            out.write(0);
            out.write(value.length >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
    }
}

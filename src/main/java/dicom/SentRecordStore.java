package dicom;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The names of the DICOM files already sent, kept in sent_records.txt (one name a line) under the
 * app's files folder, so that they stay out of the upload list after a restart.
 */
public class SentRecordStore {
    public static SentRecordStore instance = null;

    private final File file;
    private final List<String> names = new ArrayList<>();

    public SentRecordStore(Context context) {
        file = new File(context.getFilesDir(), "sent_records.txt");
        if (file.isFile()) {
            try {
                names.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Returns null when no store is open and context is null, as PrefsStore does. */
    public static synchronized SentRecordStore getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new SentRecordStore(context);
        }
        return instance;
    }

    public synchronized void addSentName(String name) {
        if (names.contains(name)) {
            return;
        }
        names.add(name);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(name + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized List<String> getSentNames() {
        return new ArrayList<>(names);
    }

    /** Unlinks the store; the next getInstance with a context reads the file again. */
    public void close() {
        synchronized (SentRecordStore.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}

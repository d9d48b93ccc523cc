/*
 * Runs the app's DICOM store, worklist query and ping against dcmtk command-line tools started as
 * child processes on loopback, and checks that sent names persist in SentRecordStore. Each server
 * test picks a port with freePort and launches the server with start, which returns only once the
 * port accepts a connection. It then talks to the server through DicomSender and destroys and
 * awaits the process in a finally block, so no server outlives its test. Worklist entries are text
 * dumps turned into .wl files with dump2dcm through run, which fails the test when a tool exits
 * non-zero and returns its merged output.
 */
package dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.PatientInfo;
import network.NetworkTool;

/**
 * The DICOM network side against Debian's dcmtk servers on loopback: storescp stores the app's
 * own file, wlmscpfs answers the worklist query from .wl files made with dump2dcm.
 */
@RunWith(RobolectricTestRunner.class)
public class DicomNetworkTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the written file and
     * the stored copies never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void storescpStoresTheAppsFileAndNoListenerMeansNotSent() throws Exception {
        PatientInfo patient = new PatientInfo();
        patient.setName("DOE^JANE");
        patient.setPatientId("P7");
        // A 4x2 bitmap is enough to give writeDicomFile one image; its pixel values do not matter
        // to the assertions.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        String path = new File(temp.getRoot(), "scan.dcm").getPath();
        assertTrue(DicomSender.writeDicomFile(RuntimeEnvironment.getApplication(), null,
                Collections.singletonList(bitmap), path, patient, 0.2f, false));

        File stored = temp.newFolder("stored");
        int port = freePort();
        // The -od option makes storescp write each received object as a file into the stored
        // folder; -aet sets its own AE title to STORESCP.
        Process server = start(port, "storescp", "-aet", "STORESCP", "-od", stored.getPath(), String.valueOf(port));
        try {
            // The AE title STORESCP passed here matches the one storescp was started with.
            assertTrue(DicomSender.sendFile(RuntimeEnvironment.getApplication(), "127.0.0.1", port,
                    "STORESCP", "PROBE", path));
        } finally {
            // Destroying and then waiting makes sure the server process has ended before its
            // output folder is listed.
            server.destroy();
            server.waitFor();
        }
        File[] files = stored.listFiles();
        // Exactly one file means the single send stored a single object.
        assertEquals(1, files.length);
        // The +P 0010,0010 option makes dcmdump print only the Patient Name element, with its
        // value in square brackets. Both greedy wildcards make the regex keep the text between the
        // last '[' and the last ']'. For example, "(0010,0010) PN [DOE^JANE] # 8, 1 PatientName"
        // gives DOE^JANE.
        assertEquals("DOE^JANE", run("dcmdump", "+P", "0010,0010", files[0].getPath())
                .replaceAll("(?s).*\\[(.*)\\].*", "$1"));

        // Nothing listens on a fresh free port, so the association cannot be opened and sendFile
        // must return false rather than throw.
        assertFalse(DicomSender.sendFile(RuntimeEnvironment.getApplication(), "127.0.0.1", freePort(),
                "STORESCP", "PROBE", path));
    }

    @Test
    public void theWorklistQueryGetsEachMatchAndFiltersByPatientId() throws Exception {
        // The -dfp option points wlmscpfs at the parent folder; the database subfolder is named
        // WORKLIST, the same title that query passes to queryWorkList.
        File database = temp.newFolder("worklist", "WORKLIST");
        // wlmscpfs expects a lockfile in each database folder; an empty file is enough.
        new File(database, "lockfile").createNewFile();
        entry(database, "one", "DOE^JOHN", "P1", "20240101");
        entry(database, "two", "ROE^JANE", "P2", "20240102");
        int port = freePort();
        Process server = start(port, "wlmscpfs", "-dfp", database.getParent(), String.valueOf(port));
        try {
            // An empty patient id restricts nothing, so both entries match.
            List<Attributes> all = query(port, "");
            assertEquals(2, all.size());
            List<String> names = new ArrayList<>();
            for (Attributes match : all) {
                names.add(match.getString(Tag.PatientName));
            }
            // The names are sorted because the order in which the server returns matches is not
            // fixed.
            Collections.sort(names);
            assertEquals("[DOE^JOHN, ROE^JANE]", names.toString());

            List<Attributes> one = query(port, "P2");
            assertEquals("ROE^JANE", one.get(0).getString(Tag.PatientName));
            // The start date is read from the first item of the Scheduled Procedure Step Sequence,
            // where entry wrote (0040,0002).
            assertEquals("20240102", one.get(0).getSequence(Tag.ScheduledProcedureStepSequence).get(0)
                    .getString(Tag.ScheduledProcedureStepStartDate));
            // A size of one shows that the P1 entry was filtered out, not just listed after P2.
            assertEquals(1, one.size());
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void theLoopbackAnswersPing() {
        // An exit code of 0 means loopback answered; the statistics line checks that the ping
        // output came back intact.
        NetworkTool.PingResult result = NetworkTool.ping("127.0.0.1");
        assertEquals(0, result.exitCode);
        assertTrue(result.output.contains("--- 127.0.0.1 ping statistics ---"));
    }

    @Test
    public void sentNamesOutliveARestartOfTheStore() {
        // The name is added, the store is closed, and a store is fetched again; the name is
        // expected to come back after the close.
        SentRecordStore.getInstance(RuntimeEnvironment.getApplication()).addSentName("a_b_c_d.dcm");
        SentRecordStore.getInstance(null).close();
        assertEquals(Collections.singletonList("a_b_c_d.dcm"),
                SentRecordStore.getInstance(RuntimeEnvironment.getApplication()).getSentNames());
        // The store is closed again so that this test leaves no open instance behind.
        SentRecordStore.getInstance(null).close();
    }

    /** The matches of a query by patient id, without the null that ends it (checked). */
    private static List<Attributes> query(int port, String patientId) {
        // The list is read right after queryWorkList returns, so every callback must have arrived
        // by then.
        List<Attributes> matches = new ArrayList<>();
        DicomSender.queryWorkList(RuntimeEnvironment.getApplication(), "127.0.0.1", port, "WORKLIST",
                "PROBE", "", patientId, "", "", "", new WorkListListener() {
                    @Override
                    public void onResult(Attributes ds) {
                        matches.add(ds);
                    }

                    @Override
                    public void onError(Exception ex) {
                        // Any error fails the test at once instead of ending the query quietly.
                        throw new AssertionError(ex);
                    }
                });
        // The last result is a null end marker; removing the final element both checks that marker
        // and drops it from the matches. An empty list makes the remove throw, which also fails
        // the test.
        assertNull(matches.remove(matches.size() - 1));
        return matches;
    }

    /** One worklist entry: its text dump, made into name.wl by dump2dcm. */
    public static void entry(File database, String name, String patient, String id, String date) throws Exception {
        // (0040,0100) opens the Scheduled Procedure Step Sequence, (fffe,e000) and (fffe,e00d)
        // open and close its single item, and (fffe,e0dd) closes the sequence. The second
        // character of id makes each Study Instance UID distinct; for example, "P2" gives 1.2.3.2.
        // The accession number, step id and requested procedure id derive from id as A, S and R
        // plus the id.
        File dump = new File(database, name + ".dump");
        Files.write(dump.toPath(), ("(0008,0005) CS [ISO_IR 100]\n(0008,0050) SH [A" + id + "]\n"
                + "(0008,0090) PN [REFERRER]\n(0010,0010) PN [" + patient + "]\n(0010,0020) LO [" + id + "]\n"
                + "(0010,0030) DA [19800101]\n(0010,0040) CS [M]\n(0020,000d) UI [1.2.3." + id.charAt(1) + "]\n"
                + "(0032,1032) PN [REQUESTER]\n(0032,1060) LO [ABDOMEN]\n(0040,0100) SQ\n(fffe,e000) -\n"
                + "(0008,0060) CS [US]\n(0040,0001) AE [PROBE]\n(0040,0002) DA [" + date + "]\n"
                + "(0040,0003) TM [0900]\n(0040,0006) PN [SMITH]\n(0040,0007) LO [Abdomen]\n"
                + "(0040,0009) SH [S" + id + "]\n(0040,0010) SH [ROOM1]\n(fffe,e00d) -\n(fffe,e0dd) -\n"
                + "(0040,1001) SH [R" + id + "]\n").getBytes(StandardCharsets.US_ASCII));
        // dump2dcm writes name.wl beside the dump in the database folder, where wlmscpfs looks for
        // entries.
        run("dump2dcm", dump.getPath(), new File(database, name + ".wl").getPath());
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick any free port; the socket is closed on return, so the port
        // is only probably still free when the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a server and waits until it listens on port. */
    public static Process start(int port, String... command) throws Exception {
        // Server output is discarded so that the server never blocks on a full, unread pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The loop makes up to 100 attempts 50 ms apart, about five seconds in all.
        for (int i = 0; i < 100; i++) {
            // A successful connect proves that the server is listening; the probe socket is closed
            // at once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        // The process is destroyed before the error is thrown so that a server that never listened
        // does not keep running.
        process.destroy();
        throw new AssertionError(command[0] + " did not start");
    }

    private static String run(String... command) throws Exception {
        // Stderr is merged into stdout, and all output is read before waitFor so a chatty tool
        // cannot fill the pipe and stall.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The tool's output becomes the assertion message, shown when the exit code is not zero.
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}

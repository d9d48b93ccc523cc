package crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes the stack trace of an uncaught exception to crash.log in the app's files directory, then
 * hands the exception on to the handler that was installed before. Installing twice keeps one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance;

    public final File logFile;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(File logFile, Thread.UncaughtExceptionHandler previous) {
        this.logFile = logFile;
        this.previous = previous;
    }

    public static synchronized void init(Context context) {
        if (instance != null || context == null) {
            return;
        }
        instance = new CrashHandler(new File(context.getFilesDir(), "crash.log"),
                Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(new Date() + " " + thread.getName());
            e.printStackTrace(out);
        } catch (Exception ignored) {
            // nothing more can be done while crashing
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}

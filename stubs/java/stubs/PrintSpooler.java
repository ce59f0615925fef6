package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's print spooler, which Robolectric lacks: a shadow of PrintManager that
 * runs a print job as the spooler does, on the main thread: onStart, onLayout with the job's
 * attributes, onWrite into a file, onFinish. Each job that reaches onFinish is kept in JOBS.
 * Named in robolectric.properties, so every Robolectric run has it, as a device has its spooler.
 */
@Implements(PrintManager.class)
public class PrintSpooler {

    public static final class Job {
        public final String name;
        public final PrintAttributes attributes;
        public final File output;
        public boolean written;

        Job(String name, PrintAttributes attributes, File output) {
            this.name = name;
            this.attributes = attributes;
            this.output = output;
        }
    }

    public static final List<Job> JOBS = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Job job;
            try {
                job = new Job(printJobName, attributes, File.createTempFile("print-", ".pdf"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            adapter.onStart();
            adapter.onLayout(null, attributes, new CancellationSignal(),
                    new PrintDocumentAdapter.LayoutResultCallback() {
                        @Override
                        public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                            write(adapter, job);
                        }

                        @Override
                        public void onLayoutFailed(CharSequence error) {
                            finish(adapter, job);
                        }
                    }, new Bundle());
        });
        return null;
    }

    private static void write(PrintDocumentAdapter adapter, Job job) {
        final ParcelFileDescriptor fd;
        try {
            fd = ParcelFileDescriptor.open(job.output, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (Exception e) {
            finish(adapter, job);
            return;
        }
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        job.written = true;
                        close(fd);
                        finish(adapter, job);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close(fd);
                        finish(adapter, job);
                    }
                });
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (Exception ignored) {
        }
    }

    private static void finish(PrintDocumentAdapter adapter, Job job) {
        JOBS.add(job);
        adapter.onFinish();
    }
}

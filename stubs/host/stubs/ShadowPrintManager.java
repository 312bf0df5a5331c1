/*
 * Stand-in for the host's print spooler, which Robolectric lacks (PrintManager.print runs nothing
 * there). Registered for every Robolectric run in robolectric.properties. print runs the adapter
 * it is handed as a spooler would: onStart, onLayout with an A4 page, onWrite of all pages into
 * the PDF file <app cache dir>/print/<job name>.pdf, then onFinish.
 */
package stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    /**
     * Runs the whole job synchronously before returning and ignores the attributes argument,
     * always laying out on A4; the platform queues the job with its spooler and returns a
     * PrintJob, where this returns null.
     */
    @Implementation
    protected PrintJob print(String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print/" + printJobName + ".pdf");
        file.getParentFile().mkdirs();
        PrintAttributes a4 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        adapter.onStart();
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    final ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    finish(fd);
                                }

                                // A failed write ends the job just as a successful one does, and
                                // nothing reports the failure.
                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    finish(fd);
                                }

                                private void finish(ParcelFileDescriptor fd) {
                                    try {
                                        fd.close();
                                    } catch (IOException e) {
                                    }
                                    adapter.onFinish();
                                }
                            });
                } catch (IOException e) {
                    adapter.onFinish();
                }
            }
        }, null);
        return null;
    }
}

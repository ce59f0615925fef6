/*
 * Robolectric tests of documents moving between the page and other apps: incoming files queued for
 * the page, saving to Downloads, sharing through a chooser, and printing. Incoming files come from
 * OtherApp, a content provider registered under com.example.files whose contents sit in a static
 * map that share fills. The page side is played by calling the bridges directly in the page's
 * order: begin, chunk, finish for outgoing bytes, and next, chunk, done for incoming ones.
 */
package ai.brasanix.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.PrintSpooler;

/** Documents from other apps, save, share, print. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /** Another app's files, handed out as content:// URIs. */
    public static class OtherApp extends ContentProvider {
        /**
         * Shared between the test and the provider instance Robolectric creates, keyed by the
         * URI's last path segment.
         */
        static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            String name = uri.getLastPathSegment();
            // Names starting with huge report one byte over the app's limit whatever they hold;
            // other names report their real length.
            c.addRow(new Object[] {name, name.startsWith("huge") ? ExternalOpen.MAX_BYTES + 1 : FILES.get(name).length});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Names starting with private throw SecurityException, as a provider does for a caller
            // without a read grant.
            if (uri.getLastPathSegment().startsWith("private")) throw new SecurityException("no grant");
            try {
                // The bytes are copied to a temp file so a real read-only descriptor can be handed
                // out.
                File f = File.createTempFile("other", ".bin");
                Files.write(f.toPath(), FILES.get(uri.getLastPathSegment()));
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static Uri share(String name, byte[] bytes) {
        OtherApp.FILES.put(name, bytes);
        return Uri.parse("content://com.example.files/" + name);
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // A position-dependent pattern so misplaced chunks are caught: byte 9 is 9*31+7 = 286,
        // stored as 30 after the cast.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }

    /** Reads the queued document through BrasanixOpen as the page does, then marks it done. */
    static byte[] readNext(OpenBridge open, String name) throws Exception {
        // next returns JSON with the name, id and size of a queued document, or empty text when
        // none is queued.
        JSONObject info = new JSONObject(open.next());
        assertEquals(name, info.getString("name"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; ; i++) {
            // Chunks are asked for by index until an empty piece marks the end; each piece is
            // Base64, and an ERR prefix means failure.
            String piece = open.chunk(info.getString("id"), i);
            if (piece.isEmpty()) break;
            assertFalse(piece, piece.startsWith("ERR"));
            out.write(Base64.decode(piece, Base64.DEFAULT));
        }
        assertEquals(info.getLong("size"), out.size());
        // done releases the document; the first test then finds the app's external-open folder
        // empty.
        open.done(info.getString("id"));
        return out.toByteArray();
    }

    @Test
    public void documentsFromOtherAppsReachThePage() throws Exception {
        Robolectric.setupContentProvider(OtherApp.class, "com.example.files");
        // CHUNK plus 1000 bytes forces the read across at least two chunks.
        byte[] hwpx = bytes(OpenBridge.CHUNK + 1000);
        ActivityController<MainActivity> app = Device.launch(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(share("보고서.hwpx", hwpx), "application/vnd.hancom.hwpx"));
        OpenBridge open = (OpenBridge) Device.bridge(app, "BrasanixOpen");
        // The app calls a poke function on the page once a document is queued, and the test waits
        // for that script before reading.
        Device.await(() -> Device.lastJs(app).contains("__brasanixExternalPoke"));
        assertArrayEquals(hwpx, readNext(open, "보고서.hwpx"));
        assertEquals("", open.next());
        assertEquals(0, ExternalOpen.dir(app.get()).list().length);

        // A running app gets the next one through onNewIntent; a name without an extension takes
        // it from the MIME type.
        byte[] pdf = bytes(5000);
        // Replaces the last script so the wait below sees a new poke, not the earlier one.
        Device.webView(app).evaluateJavascript("0", null);
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, share("scan", pdf)));
        Device.await(() -> Device.lastJs(app).contains("__brasanixExternalPoke"));
        assertArrayEquals(pdf, readNext(open, "scan.pdf"));
        // An unknown id gets ERR rather than an empty piece, so a failure is not taken for the
        // end.
        assertEquals("ERR", open.chunk("gone", 0));
    }

    @Test
    public void refusedDocumentsAreToldWithAToast() {
        Robolectric.setupContentProvider(OtherApp.class, "com.example.files");
        ActivityController<MainActivity> app = Device.launch(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(share("notes.txt", bytes(10)), "text/plain"));
        // Each refused document is reported only through a toast, and the test waits for the toast
        // that names it.
        Device.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("지원하지 않는 형식입니다: notes.txt"));

        app.newIntent(new Intent(Intent.ACTION_VIEW).setData(share("empty.docx", new byte[0])));
        Device.await(() -> "빈 파일입니다: empty.docx".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // huge.pdf holds one byte, but its reported size is over the limit, so the provider's size
        // is what decides.
        app.newIntent(new Intent(Intent.ACTION_VIEW).setData(share("huge.pdf", bytes(1))));
        Device.await(() -> "파일이 너무 큽니다(최대 200MB): huge.pdf".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        app.newIntent(new Intent(Intent.ACTION_VIEW).setData(share("private.pdf", bytes(1))));
        Device.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("파일을 읽을 권한이 없습니다"));

        // A SEND with no stream leaves nothing to open.
        app.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"));
        Device.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("열 수 있는 파일이 없습니다"));
        // None of the refused documents was queued for the page.
        assertEquals("", ((OpenBridge) Device.bridge(app, "BrasanixOpen")).next());
    }

    @Test
    public void savedDocumentLandsInDownloads() throws Exception {
        ActivityController<MainActivity> app = Device.launch();
        SaveBridge save = (SaveBridge) Device.bridge(app, "BrasanixAndroid");
        byte[] doc = bytes(3000);

        // begin takes the name and the declared size as text and returns the id that the chunks
        // and finish use.
        String id = save.begin("분기/보고서.hwpx", "3000");
        assertEquals("OK", save.chunk(id, Base64.encodeToString(Arrays.copyOfRange(doc, 0, 1000), Base64.NO_WRAP)));
        assertEquals("OK", save.chunk(id, Base64.encodeToString(Arrays.copyOfRange(doc, 1000, 3000), Base64.NO_WRAP)));
        // The slash in the name becomes an underscore, so the file stays directly in the app's
        // Download folder; finish returns the relative path.
        assertEquals("Download/BrasanixOffice/분기_보고서.hwpx", save.finish(id));
        Device.await(() -> "저장됨: Download/BrasanixOffice/분기_보고서.hwpx".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        try (Cursor row = app.get().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("분기_보고서.hwpx", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            // The .hwpx file is recorded with the MIME type application/hwp+zip in its media store
            // row.
            assertEquals("application/hwp+zip", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        assertArrayEquals(doc, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "Download/BrasanixOffice/분기_보고서.hwpx").toPath()));

        // Declaring 4 bytes and sending 3 makes finish fail; the id is then gone, so a second
        // finish gets a bare ERR.
        String short1 = save.begin("a.pdf", "4");
        save.chunk(short1, Base64.encodeToString(new byte[3], Base64.NO_WRAP));
        assertEquals("ERR size mismatch", save.finish(short1));
        assertEquals("ERR", save.finish(short1));
    }

    @Test
    public void sharedDocumentGoesToTheChooser() throws Exception {
        ActivityController<MainActivity> app = Device.launch();
        ShareBridge share = (ShareBridge) Device.bridge(app, "BrasanixShareNative");
        // Two earlier share folders: old is back-dated two hours and is removed by begin, while
        // recent keeps its current time and survives.
        File old = new File(app.get().getCacheDir(), "share/h1_1");
        File recent = new File(app.get().getCacheDir(), "share/h2_2");
        assertTrue(old.mkdirs() && recent.mkdirs());
        assertTrue(new File(old, "x.pdf").createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L));
        byte[] doc = bytes(2048);

        String id = share.begin("표.xlsx", "2048");
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertEquals("OK", share.chunk(id, Base64.encodeToString(doc, Base64.NO_WRAP)));
        assertEquals("OK", share.finish(id));
        // A condition already true just idles the main looper once, letting the posted chooser
        // start.
        Device.await(() -> true);
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND whose MIME type comes from the xlsx name and whose stream is a
        // content URI of the app's file provider, with read permission granted.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("ai.brasanix.office.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The receiving app reads back exactly the bytes that were sent.
        try (InputStream in = app.get().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(doc, in.readAllBytes());
        }

        // Nine bytes against a declared ten fail the same way as in save.
        String wrong = share.begin("a.pdf", "10");
        share.chunk(wrong, Base64.encodeToString(new byte[9], Base64.NO_WRAP));
        assertEquals("ERR size mismatch", share.finish(wrong));
    }

    @Test
    public void printTellsThePageWhenDone() throws Exception {
        ActivityController<MainActivity> app = Device.launch();
        PrintBridge print = (PrintBridge) Device.bridge(app, "BrasanixPrintNative");
        // Jobs pile up in a static list, so it is cleared before this test's jobs are indexed.
        PrintSpooler.JOBS.clear();

        // L asks for landscape A4, and the page is told through its done call with the id and true
        // once the job is written.
        assertEquals("OK", print.start("doc-1", "L"));
        Device.await(() -> Device.lastJs(app).contains("__brasanixPrintDone('doc-1',true)"));
        PrintSpooler.Job job = PrintSpooler.JOBS.get(0);
        assertEquals("웰사 오피스 문서", job.name);
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), job.attributes.getMediaSize());
        assertTrue(job.written);
        // The written output is a PDF, recognised by its leading bytes.
        assertTrue(new String(Files.readAllBytes(job.output.toPath()), "US-ASCII").startsWith("%PDF"));

        // A quote in the id is dropped before the id is written into the done call, and P gives
        // portrait A4.
        assertEquals("OK", print.start("doc-2'", "P"));
        Device.await(() -> Device.lastJs(app).contains("__brasanixPrintDone('doc-2',true)"));
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintSpooler.JOBS.get(1).attributes.getMediaSize());
    }
}

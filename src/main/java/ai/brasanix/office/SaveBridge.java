/*
 * Receives a file from the page in pieces and stores it under Downloads. begin creates an empty
 * part file in the cache directory and records the cleaned name, part path and expected size under
 * a new id. chunk decodes each base64 piece and appends it, and finish removes the id, compares
 * the part length with the expected size and copies the file out. On API 29 and up the copy goes
 * through MediaStore into Download/BrasanixOffice; older versions write into the app's external
 * files directory. Once finish finds the id, it deletes the part file whether it succeeds or
 * fails.
 */
package ai.brasanix.office;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The page saves a file in three calls. begin returns an id, chunk appends base64 pieces, and
 * finish checks the size and copies the result into Downloads/BrasanixOffice.
 */
public class SaveBridge {

    /**
     * Application context, so the bridge does not hold on to an activity.
     */
    private final Context ctx;
    /**
     * Maps an open save id to its clean name, part file path and expected size as decimal text;
     * finish removes the entry, so each id can be finished once.
     */
    private final ConcurrentHashMap<String, String[]> open = new ConcurrentHashMap<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Changed only inside synchronized begin, so ids s1, s2 and so on are distinct within one
     * bridge instance.
     */
    private int seq = 0;

    SaveBridge(Context c) { ctx = c.getApplicationContext(); }

    // 파일명에 쓸 수 없는 문자를 '_' 로 바꾸고 뒤쪽 120자만 남긴다.
    static String clean(String raw) {
        // Path separators, reserved characters and control characters become '_', and null gives
        // "document"; for example "a/b:c.hwp" becomes "a_b_c.hwp".
        String n = raw == null ? "document" : raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // An empty name, "." or ".." cannot be used as a file name, so these fall back to
        // "document".
        if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "document";
        // Keeping the tail preserves the extension, which mime reads; a 130-character name loses
        // its first 10 characters.
        if (n.length() > 120) n = n.substring(n.length() - 120);
        return n;
    }

    /**
     * Chooses the MediaStore type by extension, ignoring case; any other extension gets
     * application/octet-stream.
     */
    static String mime(String n) {
        String s = n.toLowerCase(Locale.ROOT);
        if (s.endsWith(".hwpx")) return "application/hwp+zip";
        if (s.endsWith(".hwp")) return "application/x-hwp";
        if (s.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (s.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (s.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    @JavascriptInterface
    public synchronized String begin(String rawName, String size) {
        try {
            String id = "s" + (++seq);
            File part = new File(ctx.getCacheDir(), "save-" + id + ".part");
            // Opening and closing the stream creates the part file empty or truncates it, so
            // chunks always append to an empty file.
            new FileOutputStream(part).close();
            open.put(id, new String[]{clean(rawName), part.getAbsolutePath(), size});
            return id;
        } catch (Exception e) { return "ERR"; }
    }

    @JavascriptInterface
    public String chunk(String id, String base64) {
        String[] st = open.get(id);
        if (st == null) return "ERR";
        try (FileOutputStream os = new FileOutputStream(st[1], true)) {
            // Malformed base64 makes decode throw before anything is written, and the call returns
            // "ERR". Pieces are appended in call order, so the page must send them one after
            // another.
            os.write(Base64.decode(base64, Base64.DEFAULT));
            return "OK";
        } catch (Exception e) { return "ERR"; }
    }

    @JavascriptInterface
    public String finish(String id) {
        String[] st = open.remove(id);
        if (st == null) return "ERR";
        File part = new File(st[1]);
        try {
            // The size is compared as text, so "1024" matches a 1024-byte part but "01024" or "
            // 1024" does not.
            if (!String.valueOf(part.length()).equals(st[2])) { part.delete(); return "ERR size mismatch"; }
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = ctx.getContentResolver();
                Uri item = null;
                String displayName = st[0]; Exception last = null;
                // insert 가 실패하면 시각을 붙인 이름으로 다시 시도한다.
                for (int i = 0; i < 3 && item == null; i++) try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime(displayName));
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BrasanixOffice");
                    item = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    last = e;
                    // A dot only at index 0 counts as no extension, so ".hwp" keeps its whole text
                    // as the stem.
                    String stem = st[0].lastIndexOf('.') > 0 ? st[0].substring(0, st[0].lastIndexOf('.')) : st[0];
                    String ext = st[0].lastIndexOf('.') > 0 ? st[0].substring(st[0].lastIndexOf('.')) : "";
                    String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
                    displayName = stem + "-" + stamp + (i > 0 ? "-" + i : "") + ext;
                }
                // When no attempt produced a row, the error text includes the last exception
                // caught.
                if (item == null) { part.delete(); return "ERR insert " + last; }
                try (OutputStream os = cr.openOutputStream(item); InputStream is = new FileInputStream(part)) { copy(is, os); }
                catch (Exception e) { cr.delete(item, null, null); throw e; } // no empty or partial file is left in Downloads
                // The returned path and the toast use the name actually inserted, which may carry
                // the timestamp.
                part.delete(); st[0] = displayName; String out = "Download/BrasanixOffice/" + st[0]; ui.post(() -> Toast.makeText(ctx, "저장됨: " + out, Toast.LENGTH_LONG).show()); return out;
            } else {
                // Before API 29 the file goes to the app-specific external Downloads folder, which
                // needs no storage permission; an existing file with the same name is overwritten.
                File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BrasanixOffice");
                dir.mkdirs(); File target = new File(dir, st[0]);
                try (FileOutputStream os = new FileOutputStream(target); FileInputStream is = new FileInputStream(part)) { copy(is, os); }
                part.delete(); String out = "Android/data/" + ctx.getPackageName() + "/files/Download/BrasanixOffice/" + st[0]; ui.post(() -> Toast.makeText(ctx, "저장됨: " + out, Toast.LENGTH_LONG).show()); return out;
            }
        } catch (Exception e) { part.delete(); return "ERR " + e; }
    }

    @JavascriptInterface public void toast(String msg) {
        // Posted to the main looper because JavaScript calls arrive on a background thread and the
        // toast is shown from the main thread.
        ui.post(()->Toast.makeText(ctx,msg,Toast.LENGTH_LONG).show());
    }

    private static void copy(InputStream is, OutputStream os) throws Exception {
        // Copies in 64 KB blocks until read reports no more bytes, then flushes; the caller's
        // try-with-resources closes both streams.
        byte[] b = new byte[65536]; int r; while ((r=is.read(b))>0) os.write(b,0,r); os.flush();
    }
}

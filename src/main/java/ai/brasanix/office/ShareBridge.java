/*
 * Receives a file from the page in pieces and hands it to a send chooser. The page calls begin,
 * which sweeps stale slots, makes a fresh slot directory holding an empty file, and returns an id
 * under which it records the file's path and expected size. It then calls chunk for each base64
 * piece, which is appended to that file, and finally finish, which checks the length and sends a
 * content URI.
 */
package ai.brasanix.office;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;

/** Native share sheet: the page streams a file in base64 chunks into a per-share
 *  directory of the cache ("share", exposed through the FileProvider), then the
 *  system chooser is opened on the UI thread. Old share directories are swept. */
public class ShareBridge {
    private final Activity act;
    /**
     * Maps a share id to [file path, expected size string]; begin adds entries, finish removes
     * them and chunk only reads them.
     */
    private final ConcurrentHashMap<String, String[]> open = new ConcurrentHashMap<>();
    private int seq = 0;
    private static final long KEEP_MS = 60 * 60 * 1000L; // age after which a share directory is swept

    ShareBridge(Activity a) { act = a; }

    private File dir() { File d = new File(act.getCacheDir(), "share"); d.mkdirs(); return d; }

    private void sweep() {
        File[] kids = dir().listFiles(); if (kids == null) return;
        long now = System.currentTimeMillis();
        for (File kid : kids) {
            File[] inner = kid.isDirectory() ? kid.listFiles() : null;
            if (now - kid.lastModified() >= KEEP_MS) {
                // Deletes one level of children first because File.delete fails on a non-empty
                // directory.
                if (inner != null) for (File f : inner) f.delete();
                kid.delete();
            }
        }
    }

    @JavascriptInterface public synchronized String begin(String name, String size) {
        try {
            sweep();
            String id = "h" + (++seq) + "_" + System.currentTimeMillis();
            File slot = new File(dir(), id); if (!slot.mkdirs()) return "ERR";
            File tmp = new File(slot, SaveBridge.clean(name));
            // Creates the file empty so chunks append from zero bytes; a share with no chunks
            // finishes only when the size is "0".
            new FileOutputStream(tmp).close();
            open.put(id, new String[]{tmp.getAbsolutePath(), size}); // [path, expected size]
            return id;
        } catch (Exception e) { return "ERR"; }
    }
    @JavascriptInterface public String chunk(String id, String b64) {
        String[] t = open.get(id); if (t == null) return "ERR";
        try (FileOutputStream o = new FileOutputStream(t[0], true)) {
            o.write(Base64.decode(b64, Base64.DEFAULT)); return "OK";
        } catch (Exception e) { return "ERR"; }
    }
    @JavascriptInterface public String finish(String id) {
        String[] t = open.remove(id); if (t == null) return "ERR";
        File tmp = new File(t[0]);
        try {
            // Compares as text: three chunks decoding to 400, 400 and 224 bytes give length 1024,
            // which matches "1024" but not "01024".
            if (!String.valueOf(tmp.length()).equals(t[1])) { tmp.delete(); return "ERR size mismatch"; }
            Uri u = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", tmp);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(SaveBridge.mime(tmp.getName()));
            send.putExtra(Intent.EXTRA_STREAM, u);
            send.putExtra(Intent.EXTRA_TITLE, tmp.getName());
            send.setClipData(ClipData.newRawUri(tmp.getName(), u)); // the read grant rides the clip
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Returns "OK" before the chooser shows; a failure to start it is swallowed.
            act.runOnUiThread(() -> { try { act.startActivity(Intent.createChooser(send, tmp.getName())); } catch (Exception ignored) {} });
            return "OK";
        } catch (Exception e) { tmp.delete(); return "ERR " + e; }
    }
}

/*
 * Lets the page pull files queued in ExternalOpen.QUEUE as base64 pieces. The page calls next to
 * read the head item's id, name, size and mime as JSON, fetches chunk(id, 0), chunk(id, 1) and so
 * on until an empty string marks the end, then calls done to drop the item and delete its
 * temporary file. Items are looked up by id on every call, so an id no longer queued makes chunk
 * return "ERR" and done do nothing.
 */
package ai.brasanix.office;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.RandomAccessFile;

import org.json.JSONObject;

public class OpenBridge {

    // 조각 크기: base64 로 약 512KB
    static final int CHUNK = 384 * 1024;

    // 대기열 맨 앞 항목의 정보. 빈 대기열이면 빈 문자열.
    @JavascriptInterface
    public String next() {
        ExternalOpen.Item item = ExternalOpen.QUEUE.peek();
        if (item == null) return "";
        try {
            JSONObject o = new JSONObject();
            o.put("id", item.id);
            o.put("name", item.name);
            o.put("size", item.size);
            o.put("mime", item.mime == null ? "" : item.mime);
            return o.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // index 번째 조각을 base64 로 돌려준다. 끝을 넘으면 빈 문자열, 실패하면 ERR.
    @JavascriptInterface
    public String chunk(String id, int index) {
        ExternalOpen.Item item = find(id);
        if (item == null) return "ERR";
        try (RandomAccessFile raf = new RandomAccessFile(item.file, "r")) {
            // The long cast keeps index times CHUNK from overflowing int on large files; for
            // example index 2 starts at byte 786432.
            long from = (long) index * CHUNK;
            if (from >= item.size) return "";
            // The last piece is shorter: a 1,000,000-byte file gives pieces of 393216, 393216 and
            // 213568 bytes, and index 3 returns "".
            byte[] buf = new byte[(int) Math.min((long) CHUNK, item.size - from)];
            raf.seek(from);
            raf.readFully(buf);
            return Base64.encodeToString(buf, Base64.NO_WRAP);
        } catch (Exception e) {
            return "ERR";
        }
    }

    // 대기열에서 제거 + tmp 삭제
    @JavascriptInterface
    public void done(String id) {
        ExternalOpen.Item item = find(id);
        if (item == null) return;
        ExternalOpen.QUEUE.remove(item);
        if (item.file != null) item.file.delete();
    }

    /**
     * Linear scan of the queue by id; returns null when no item matches.
     */
    private static ExternalOpen.Item find(String id) {
        for (ExternalOpen.Item it : ExternalOpen.QUEUE) {
            if (it.id.equals(id)) return it;
        }
        return null;
    }
}

package ai.brasanix.office;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * WebView file picker에서 HWP/HWPX를 고를 수 있도록,
 * accept 타입에 .hwp/.hwpx가 있으면 HWP MIME 힌트를 덧붙이는 chrome client.
 */
public class HwpChromeClient extends BridgeWebChromeClient {

    /** picker에 덧붙이는 HWP/HWPX MIME 힌트들. */
    static final String[] HWP_MIMES = {
        "application/x-hwp",
        "application/haansofthwp",
        "application/vnd.hancom.hwp",
        "application/vnd.hancom.hwpx",
        "application/hwp+zip",
        "application/octet-stream"
    };

    public HwpChromeClient(Bridge bridge) {
        super(bridge);
    }

    /** accept 타입 문자열에 .hwp/.hwpx 확장자가 들어 있는지 판별한다. */
    static boolean wantsHwp(String[] acceptTypes) {
        if (acceptTypes == null) return false;
        for (String entry : acceptTypes) {
            if (entry == null) continue;
            for (String token : entry.split(",")) {
                // Matching ignores case and surrounding spaces, so " .HWP" counts as a request.
                String t = token.trim().toLowerCase();
                if (t.equals(".hwp") || t.equals(".hwpx")) return true;
            }
        }
        return false;
    }

    /** 호출 측이 넘긴 accept 타입에 HWP MIME를 덧붙인다(중복 제거). */
    static String[] withHwp(String[] acceptTypes) {
        List<String> out = new ArrayList<>();
        // acceptTypes must not be null. It is only reached through onShowFileChooser after
        // wantsHwp returned true, which needs a non-null array.
        for (String entry : acceptTypes) {
            if (entry == null) continue;
            for (String token : entry.split(",")) {
                String t = token.trim();
                // Order is kept, and blank and repeated tokens are dropped. For example, {".hwp,
                // .pdf", ".hwp"} becomes [".hwp", ".pdf"], and then the six HWP MIME strings are
                // appended.
                if (!t.isEmpty() && !out.contains(t)) out.add(t);
            }
        }
        for (String mime : HWP_MIMES) if (!out.contains(mime)) out.add(mime);
        return out.toArray(new String[0]);
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (fileChooserParams == null || !wantsHwp(fileChooserParams.getAcceptTypes())) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        // HWP/HWPX 요청이면 HWP MIME 힌트를 더한 파라미터로 picker를 연다.
        return super.onShowFileChooser(webView, filePathCallback, new Params(fileChooserParams));
    }

    /** 기존 chooser 파라미터에 HWP MIME 힌트만 덧붙이는 위임 래퍼. */
    static final class Params extends FileChooserParams {
        private final FileChooserParams delegate;
        private final String[] accept;

        Params(FileChooserParams delegate) {
            this.delegate = delegate;
            this.accept = withHwp(delegate.getAcceptTypes());
        }

        @Override
        public int getMode() {
            return delegate.getMode();
        }

        @Override
        public String[] getAcceptTypes() {
            // Returns a copy so callers can't change the list that createIntent later sends.
            return accept.clone();
        }

        @Override
        public boolean isCaptureEnabled() {
            return delegate.isCaptureEnabled();
        }

        @Override
        public CharSequence getTitle() {
            return delegate.getTitle();
        }

        @Override
        public String getFilenameHint() {
            return delegate.getFilenameHint();
        }

        @Override
        public Intent createIntent() {
            // 알려지지 않은 MIME를 받기 위해 범용 */*를 주되,
            // EXTRA_MIME_TYPES로 HWP MIME를 비롯한 구체적인 필터를 명시한다.
            Intent i = delegate.createIntent();
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, Arrays.copyOf(accept, accept.length));
            return i;
        }
    }
}

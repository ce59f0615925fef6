/*
 * Prints the current WebView through the system print manager and reports the outcome to the page.
 * start returns at once and does the work on the UI thread, where it wraps the WebView's own print
 * adapter. Every adapter call is forwarded unchanged, and onFinish also reports success through
 * done. An exception during setup reports failure instead. done inserts the name, reduced to
 * letters, digits, '_' and '-', into a single-quoted JavaScript string and calls the page callback
 * with it.
 */
package ai.brasanix.office;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView 내용을 시스템 인쇄로 보내고, 인쇄가 끝나면 결과를 JS 콜백으로 알리는 브리지.
 */
public class PrintBridge {

    /** 인쇄 작업 이름 */
    static final String JOB = "웰사 오피스 문서";

    private final Activity act;
    private final WebView wv;

    PrintBridge(Activity a, WebView w) { act = a; wv = w; }

    /** 인쇄를 시작하고 바로 "OK" 를 돌려준다. 결과는 window.__brasanixPrintDone 으로 알린다.
     *  @param name 콜백에 돌려줄 이름. @param orient "L"=가로, 그 외 세로. */
    @JavascriptInterface
    public String start(String name, String orient) {
        // 영숫자, '_', '-' 만 남겨 JS 문자열에 안전하게 넣는다.
        String safe = name == null ? "" : name.replaceAll("[^0-9A-Za-z_-]", "");
        // JavaScript interface calls arrive on a background thread, while the print manager and
        // WebView must be used from the UI thread.
        act.runOnUiThread(() -> {
            try {
                android.print.PrintManager pm =
                        (android.print.PrintManager) act.getSystemService(Context.PRINT_SERVICE);
                // The WebView's adapter does the real layout and writing; the anonymous wrapper
                // exists only to learn when onFinish runs.
                android.print.PrintDocumentAdapter inner =
                        wv.createPrintDocumentAdapter(JOB);
                pm.print(JOB, new android.print.PrintDocumentAdapter() {
                    @Override public void onStart() { inner.onStart(); }
                    @Override public void onLayout(android.print.PrintAttributes oldAttributes,
                                                   android.print.PrintAttributes newAttributes,
                                                   android.os.CancellationSignal cancellationSignal,
                                                   LayoutResultCallback callback,
                                                   android.os.Bundle extras) {
                        inner.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
                    }
                    @Override public void onWrite(android.print.PageRange[] pages,
                                                  android.os.ParcelFileDescriptor destination,
                                                  android.os.CancellationSignal cancellationSignal,
                                                  WriteResultCallback callback) {
                        inner.onWrite(pages, destination, cancellationSignal, callback);
                    }
                    @Override public void onFinish() {
                        // finally ensures the page is notified even if the inner onFinish throws.
                        try { inner.onFinish(); }
                        finally { done(safe, true); }
                    }
                }, new android.print.PrintAttributes.Builder()
                        .setMediaSize("L".equals(orient)
                                ? android.print.PrintAttributes.MediaSize.ISO_A4.asLandscape()
                                : android.print.PrintAttributes.MediaSize.ISO_A4)
                        .build());
            } catch (Exception e) {
                // A failure to get the service, create the adapter or start the job is reported as
                // false.
                done(safe, false);
            }
        });
        // "OK" only means the job was scheduled; the real outcome arrives later through the
        // callback.
        return "OK";
    }

    private void done(String safe, boolean ok) {
        // Posted to the UI thread because evaluateJavascript must run there; a name of "report1"
        // with success produces __brasanixPrintDone('report1',true), and nothing happens if the
        // page has not defined the callback.
        act.runOnUiThread(() -> wv.evaluateJavascript(
                "window.__brasanixPrintDone&&window.__brasanixPrintDone('" + safe + "'," + ok + ")",
                null));
    }
}

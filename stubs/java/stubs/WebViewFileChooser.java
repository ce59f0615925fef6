package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's file-chooser result parsing, which Robolectric lacks (its
 * WebChromeClient.FileChooserParams.parseResult asks WebViewFactory for a provider and throws): a
 * picker that answered RESULT_OK with a chosen file gives that one Uri, anything else gives null.
 * Named in robolectric.properties, as a device has its WebView.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class WebViewFileChooser {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}

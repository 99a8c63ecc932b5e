/*
 * Robolectric runs this static method in place of WebChromeClient.FileChooserParams.parseResult
 * during MainActivityTest, so the activity's chooser callback receives either a one-element array
 * or null.
 */
package kz.ralnevan.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's WebView provider, which parses a file chooser's result: the picked
 * file when the result is OK, else null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}

/*
 * Stand-in for the system WebView's part of WebChromeClient.FileChooserParams.parseResult. On a
 * device the WebView provider answers it; Robolectric has no provider and throws. This Robolectric
 * shadow, registered for every run in src/test/resources/robolectric.properties, turns the file
 * chooser's result into Uris: on RESULT_OK the data's ClipData items, else its Uri; otherwise null.
 */
package com.miberix.base.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}

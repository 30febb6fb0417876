// Stand-in for Umeng share's com.umeng.socialize.media.UMImage (the Umeng social SDK is not on
// Maven Central): an image to share, given by its web address or as a local file.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {

    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, File file) {
    }
}

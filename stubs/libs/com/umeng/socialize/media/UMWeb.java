// Stand-in for Umeng share's com.umeng.socialize.media.UMWeb (the Umeng social SDK is not on
// Maven Central): a web page to share, with its title, description and thumbnail.
package com.umeng.socialize.media;

public class UMWeb {

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}

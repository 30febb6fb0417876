// Stand-in for Umeng share's com.umeng.socialize.UMShareListener (the Umeng social SDK is not on
// Maven Central): the callbacks of one share, each told the platform it was for.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable throwable);

    void onCancel(SHARE_MEDIA platform);
}

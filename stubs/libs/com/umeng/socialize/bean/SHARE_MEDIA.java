// Stand-in for Umeng share's com.umeng.socialize.bean.SHARE_MEDIA (the Umeng social SDK is not on
// Maven Central): the platforms the app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE,
    SINA
}

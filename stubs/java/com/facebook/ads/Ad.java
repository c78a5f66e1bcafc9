// Stand-in for the Facebook Audience Network SDK's Ad: what AdView and NativeAd have in common.
package com.facebook.ads;

public interface Ad {

    void loadAd();
}

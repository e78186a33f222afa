// Stand-in for HumeSDK, an ad platform's SDK that reads the channel packed into the installed APK.
// This build packs none, so the answer is empty and the app falls back to its manifest's
// hume_channel_id.
package com.bytedance.hume.readapk;

import android.content.Context;

public final class HumeSDK {
    public static String getChannel(Context context) {
        return "";
    }
}

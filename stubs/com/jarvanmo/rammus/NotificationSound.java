// Stand-in for the push plugin (not served): the app's source of notification sounds.
package com.jarvanmo.rammus;

import android.net.Uri;

public interface NotificationSound {
    Uri getSoundUri(String channelId);
}

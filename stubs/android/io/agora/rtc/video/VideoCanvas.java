// Stand-in for io.agora.rtc.video.VideoCanvas of the Agora RTC 3.x SDK (native engine not loadable
// on the JVM): the view a local or remote user's video is bound to.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}

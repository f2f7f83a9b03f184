/*
 * Pairs a WebRTC SurfaceViewRenderer with an on/off flag. The fields are package-private and have
 * no setters, so only code in this package can alter them later.
 */
package com.jalranex.droidtranslator.model.events.videocall;

import org.webrtc.SurfaceViewRenderer;

public class AddRenderer {
    SurfaceViewRenderer localRenderer_2;
    boolean enable;

    public AddRenderer(SurfaceViewRenderer localRenderer_2, boolean enable) {
        this.localRenderer_2 = localRenderer_2;
        this.enable = enable;
    }

    public SurfaceViewRenderer getLocalRenderer_2() {
        return localRenderer_2;
    }

    public boolean isEnable() {
        return enable;
    }
}

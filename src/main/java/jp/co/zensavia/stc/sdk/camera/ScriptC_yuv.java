package jp.co.zensavia.stc.sdk.camera;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * STAND-IN for the class the RenderScript compiler reflects from the yuv kernel. No RenderScript
 * compiler can be had here: this plain class ignores what Camera sets and forEach_yuvFrames runs
 * no kernel, so no preview is drawn and the frames handed on keep their earlier bytes.
 */
public class ScriptC_yuv {
    public ScriptC_yuv(RenderScript rs) {
    }

    public void set_frameSize(int v) { }

    public void set_width(int v) { }

    public void set_height(int v) { }

    public void set_offsetX(int v) { }

    public void set_offsetY(int v) { }

    public void set_gPrevFrame(Allocation v) { }

    public void set_gCurrentFrame(Allocation v) { }

    public void set_gOutFrame(Allocation v) { }

    public void forEach_yuvFrames(Allocation aout) {
    }
}

package jp.co.zensavia.stc.sdk.camera;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * STAND-IN for the class the RenderScript compiler reflects from the yuv kernel. No RenderScript
 * compiler can be had here, so this plain class only keeps what Camera sets; forEach_yuvFrames
 * runs no kernel, so no preview is drawn and the frames handed on keep their earlier bytes.
 */
public class ScriptC_yuv {
    private int mFrameSize;
    private int mWidth;
    private int mHeight;
    private int mOffsetX;
    private int mOffsetY;
    private Allocation mPrevFrame;
    private Allocation mCurrentFrame;
    private Allocation mOutFrame;

    public ScriptC_yuv(RenderScript rs) {
    }

    public void set_frameSize(int v) { mFrameSize = v; }

    public void set_width(int v) { mWidth = v; }

    public void set_height(int v) { mHeight = v; }

    public void set_offsetX(int v) { mOffsetX = v; }

    public void set_offsetY(int v) { mOffsetY = v; }

    public void set_gPrevFrame(Allocation v) { mPrevFrame = v; }

    public void set_gCurrentFrame(Allocation v) { mCurrentFrame = v; }

    public void set_gOutFrame(Allocation v) { mOutFrame = v; }

    public void forEach_yuvFrames(Allocation aout) {
    }
}

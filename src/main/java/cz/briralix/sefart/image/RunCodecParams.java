/*
 * Mutable bag of public fields with no behaviour. Both filter slots default to NONE and both blend
 * factors to 1.0, so callers set only the fields they use.
 */
package cz.briralix.sefart.image;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import cz.briralix.sefart.filters.EnumFilters;

/**
 * Class used for handovering parameters of video processing to thread
 */
public class RunCodecParams {
    public String mAbsolutePath;
    public Uri mURI;
    public long mVideoLength;
    public Toast mToast;
    public Activity mActivity;
    public EnumFilters mFilter1 = EnumFilters.NONE;
    public EnumFilters mFilter2 = EnumFilters.NONE;
    public float mBlend1 = 1.0f;
    public float mBlend2 = 1.0f;
    public int mVideoRotation;
}

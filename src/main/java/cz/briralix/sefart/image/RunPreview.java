/*
 * Decodes the first displayable frame of a video, given as a file path or content URI, into a
 * bitmap off the UI thread, then shows it in the preview view. doInBackground snapshots the
 * parameters and runs setupCodec, which opens a MediaExtractor, selects the first video track,
 * picks a reduced decode size and starts a MediaCodec rendering onto a CodecOutputSurface.
 * processVideoStream then feeds samples until one non-empty frame is rendered and read back into
 * mPreviewBitmap. Results reach onPostExecute through the shared fields mPreviewBitmap and
 * mLastError, and the returned Integer carries no status.
 */
package cz.briralix.sefart.image;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cz.briralix.sefart.R;
import cz.briralix.sefart.datatypes.EnumRetError;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Parameters go in as RunCodecParams, progress values are strings shown as toasts, and the Integer
 * result is always 0.
 */
public class RunPreview extends AsyncTask<RunCodecParams, String, Integer>
{
    /**
     * Set to VIDEO_GENERAL on entry, reset to NONE when decoding starts, and overwritten by each
     * failure branch; onPostExecute reads it to choose between showing the frame and a toast.
     */
    private EnumRetError       mLastError;
	private RunCodecParams	   mRunCodecParams;
	/**
	 * Stays null unless a non-empty frame was rendered and copied, for example when the stream
	 * ends before any frame has data.
	 */
	private Bitmap			   mPreviewBitmap;
    private MediaExtractor     mExtractor;
    private int                mDBG;
    private String             mERRStr;    
    protected MediaCodec       mDecoder;    
    protected MediaFormat      mDecoderFormat;
    /**
     * -1 means no video track has been found yet; setupCodec stops early if it is still negative
     * after the track scan.
     */
    private int                mTrackIndex = -1;

/**
 * ***********************************************************
 * doInBackground(params)
 * ***********************************************************
 */
@Override
protected Integer doInBackground(RunCodecParams... par) 
{
    // Only the first argument is used; extra RunCodecParams passed to execute are ignored.
    RunCodecParams params = par[0];
    mPreviewBitmap = null;
    mLastError     = EnumRetError.VIDEO_GENERAL;
    // A new object receives the field references one by one, so reassigning fields on the caller's
    // params later does not change what this task uses.
    mRunCodecParams = new RunCodecParams ();
    
    mRunCodecParams.mActivity = params.mActivity;
    mRunCodecParams.mURI                 = params.mURI;
    mRunCodecParams.mAbsolutePath        = params.mAbsolutePath;
    mRunCodecParams.mFilter1             = params.mFilter1;    
    mRunCodecParams.mToast               = params.mToast;
    mRunCodecParams.mVideoLength         = params.mVideoLength;    
    mRunCodecParams.mVideoRotation       = params.mVideoRotation;    
	mRunCodecParams.mBlend1              = params.mBlend1;
	
	
    mDBG  = 1;
    mERRStr="OK";
        
    // Runs the whole open, decode and release sequence synchronously on the background thread; the
    // outcome is left in mLastError and mPreviewBitmap.
    setupCodec ();
    return 0;
}

/**
 * ***********************************************************
 * onPreExecute()
 * ***********************************************************
 */
@Override
protected void onPreExecute() 
{   
}

/**
 * ***********************************************************
 * onProgressUpdate(NR)
 * ***********************************************************
 */
@Override
protected void onProgressUpdate(String... pos)
{      
    // Runs on the UI thread and shows the first progress string as a long toast, but only while an
    // activity is attached.
    if(mRunCodecParams.mActivity!=null)
        Toast.makeText(mRunCodecParams.mActivity, String.valueOf(pos[0]), Toast.LENGTH_LONG).show();
}

/**
 * ***********************************************************
 * onPostExecute(b)
 * ***********************************************************
 */
@Override
protected void onPostExecute(Integer b) 
{    
    // The frame is handed to ImageUtilities with the orientation matching the current screen
    // configuration, before the error code is checked.
    if(mPreviewBitmap!=null)
    {
        // The activity is dereferenced here before the null check further down, so the bitmap
        // branch relies on mActivity being set.
        if(mRunCodecParams.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            ImageUtilities.loadImage(mPreviewBitmap, EnumOrientation.LANDSCAPE, 0,true, mRunCodecParams.mActivity);
        else
            ImageUtilities.loadImage(mPreviewBitmap, EnumOrientation.PORTRAIT, 0,true, mRunCodecParams.mActivity);
        // ----- Show in ImageView -----
        if(mRunCodecParams.mActivity!=null)
        {
            // A bitmap together with an error code still ends in the "can't open video" toast
            // instead of the preview.
            if(mLastError== EnumRetError.NONE)
            {
                // Reapplies the current orientation to the Image singleton, which holds the bitmap
                // that is finally displayed.
                if(Image.getInstance().getBitmap()!=null)
                {
                    if(mRunCodecParams.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        Image.getInstance().changeOrientation(EnumOrientation.LANDSCAPE, mRunCodecParams.mActivity);
                    else
                        Image.getInstance().changeOrientation(EnumOrientation.PORTRAIT, mRunCodecParams.mActivity);
                }           
                // The view shows the bitmap held by the Image singleton, not mPreviewBitmap
                // directly.
                ImageView imageView = (ImageView)mRunCodecParams.mActivity.findViewById(R.id.filter_main_preview);                                                                  
                Bitmap    tempBitmap  = Image.getInstance().getBitmap();                
                if(tempBitmap!=null)
                    imageView.setImageBitmap(tempBitmap);                
            }
            else
                Toast.makeText(mRunCodecParams.mActivity, R.string.cant_open_video, Toast.LENGTH_LONG).show();
        }
    }
    else
    {        
        // With no bitmap and no error, such as a stream that ended without a rendered frame,
        // nothing is shown at all.
        if(mLastError != EnumRetError.NONE)
            Toast.makeText(mRunCodecParams.mActivity, R.string.cant_open_video, Toast.LENGTH_LONG).show();
    }    
}

/**
 * ***********************************************************
 * setupCodec()
 * ***********************************************************
 */
private void setupCodec ()
{
    CodecOutputSurface outputSurface = null;            
    // Cleared here so that any later early return leaves exactly one specific error code in place.
    mLastError     = EnumRetError.NONE;    
    mExtractor     = new MediaExtractor();
    // Open file for processing    
    try 
    {
        Log.i("RunPreview", "[setupCodec] Open "+mRunCodecParams.mAbsolutePath);
        // An absolute path takes priority; the URI form resolves the content through the activity
        // with no extra headers.
        if(mRunCodecParams.mAbsolutePath!=null)
            mExtractor.setDataSource(mRunCodecParams.mAbsolutePath);
        else
            mExtractor.setDataSource(mRunCodecParams.mActivity,mRunCodecParams.mURI, null);
    } 
    catch (IOException ioe) 
    {
        ioe.printStackTrace();       
        mLastError     = EnumRetError.VIDEO_CANT_OPEN;    
        Log.e("RunPreview", "[setupCodec] Can't open "+mRunCodecParams.mAbsolutePath);
        // Each early return releases the extractor itself, because the finally block below is only
        // reached once decoder setup begins.
        mExtractor.release();
        return; 
    }
    // --- Find the first video track ---        
    for (int trackCounter = 0; trackCounter < mExtractor.getTrackCount(); trackCounter++) 
    {
        // After the loop breaks, mDecoderFormat holds the format of the chosen video track, and
        // that format later configures the decoder.
        mDecoderFormat = mExtractor.getTrackFormat(trackCounter);
        String mime = mDecoderFormat.getString(MediaFormat.KEY_MIME);
        if (mime.startsWith("video/")) 
        {
            mTrackIndex = trackCounter;
            break;
        }        
    }    
    if(mTrackIndex<0)
    {
        mLastError     = EnumRetError.VIDEO_NO_VIDEO_TRACK;
        Log.e("RunPreview", "[setupCodec] Can't find video track");
        mExtractor.release();
        return; 
    }
    // Selecting the track makes readSampleData return only samples of this track.
    mExtractor.selectTrack(mTrackIndex);           
    // --- Compute decoding resolution ---
    int   actualVideoWidth;
    int   actualVideoHeight;
    // Without both dimensions there is no size for the output surface, so decoding is abandoned
    // with VIDEO_RESOLUTION.
    if(mDecoderFormat.containsKey(MediaFormat.KEY_WIDTH)&&mDecoderFormat.containsKey(MediaFormat.KEY_HEIGHT))
    {
        actualVideoWidth  = mDecoderFormat.getInteger(MediaFormat.KEY_WIDTH);
        actualVideoHeight = mDecoderFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Compound division by this float truncates back to int; for example 1920x1080 becomes
        // 1280x720.
        float correct = 1.5f;
        // Downscale large videos
        if(actualVideoWidth>=2048||actualVideoHeight>=2048)
        {
            // Either side at 2048 or more halves both, keeping the aspect ratio; 3840x2160 becomes
            // 1920x1080.
            actualVideoWidth  /= 2;
            actualVideoHeight /= 2;
        }
        else if(actualVideoWidth>=1440||actualVideoHeight>=1440)
        {
            // Only reached when both sides are under 2048 but at least one is 1440 or more.
            actualVideoWidth  /= correct;
            actualVideoHeight /= correct;
        }        
        // Rounds each side down to a multiple of 16; 1920x1080 from the halving step becomes
        // 1920x1072, because 1080/16 truncates to 67.
        actualVideoWidth =  ( actualVideoWidth/16 ) * 16;
        actualVideoHeight = ( actualVideoHeight/16 ) * 16;
        // For a quarter-turn rotation the surface takes the swapped size, so a 1280x720 stream
        // rotated 90 gives 720x1280.
        if(mRunCodecParams.mVideoRotation==90||mRunCodecParams.mVideoRotation==270)
        {
            int tmp = actualVideoWidth;
            actualVideoWidth  = actualVideoHeight;
            actualVideoHeight = tmp;
        }
        Log.e("RunPreview", "[setupCodec] RESi "+String.valueOf(actualVideoWidth)+":"+String.valueOf(actualVideoHeight));
    }
    else
    {
        Log.e("RunPreview", "[setupCodec] unknown video resolution");
        mLastError     = EnumRetError.VIDEO_RESOLUTION;         
        mExtractor.release();
        return;
    }
    // --- Find video frame rate ---     
    if(!mDecoderFormat.containsKey(MediaFormat.KEY_FRAME_RATE))
    {
        Log.e("RunPreview", "[setupCodec] unknown video frame rate");
        mLastError     = EnumRetError.VIDEO_FRAME_RATE;         
        mExtractor.release();
        return;
    }        
    // --- Open and initialize decoder ---
    String mime      = mDecoderFormat.getString(MediaFormat.KEY_MIME);    
    try 
    {
        // The surface is sized to the reduced resolution, while the decoder is still configured
        // with the track's own format.
        outputSurface = new CodecOutputSurface(actualVideoWidth, actualVideoHeight, null);         
        mDecoder      = MediaCodec.createDecoderByType(mime);
        // Passing the surface makes the decoder render frames to it, so frames are read back
        // through the surface, not from output ByteBuffers.
        mDecoder.configure(mDecoderFormat, outputSurface.getSurface(), null, 0);
        mDecoder.start();
        if(mDecoder!=null) 
        {            
            if(mExtractor!=null) 
                processVideoStream (outputSurface);                    
        }
    }
    catch (IOException ioe) 
    {
        mLastError     = EnumRetError.VIDEO_DECODER;         
        Log.e("RunPreview", "[setupCodec] Can't initialize video decoder");
        ioe.printStackTrace();                
    } 
    finally 
    {
        // Runs after a successful decode and after an IOException alike; exceptions of other types
        // still pass through this cleanup before propagating.
        if (outputSurface != null) 
            outputSurface.release();
        // --- Release Codec ---
        if (mDecoder != null) 
        {
            mDecoder.stop();
            mDecoder.release();
        }    
        if (mExtractor != null) 
            mExtractor.release();
    }    
}

/**
 * ***********************************************************
 * processVideoStream(outputSurface)
 * ***********************************************************
 */
private void processVideoStream (CodecOutputSurface outputSurface) throws IOException
{        
    // MediaCodec dequeue timeouts are in microseconds, so each wait is at most 2 ms.
    final int             TIMEOUT_USEC        = 2000;    
    boolean               outputDone          = false;
    boolean               inputDone           = false;
    // The array is indexed by the buffer index returned from dequeueInputBuffer.
    ByteBuffer[]          decoderInputBuffers = mDecoder.getInputBuffers();    
    MediaCodec.BufferInfo info                = new MediaCodec.BufferInfo();
    
    // Reused as the target for each readback, sized from the output surface, so the preview has
    // the reduced and possibly swapped resolution.
    Bitmap        bitmap    = Bitmap.createBitmap(outputSurface.getWidth(), outputSurface.getHeight(),Bitmap.Config.ARGB_8888);    
    Matrix        matrix    = new Matrix();

    // A scale of -1 on the y axis, applied when the final copy is made, mirrors the frame top to
    // bottom.
    matrix.preScale(1.0f, -1.0f);    

    /** Main loop */
    while (!outputDone) 
    {
        /** Input the decoder */
        if (!inputDone) 
        {
            /** Get the data index and input it to the decoder */
            int inputBufIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufIndex >= 0) 
            {
                //* --- read input ---
                ByteBuffer inputBuf   = decoderInputBuffers[inputBufIndex];
                int        offset     = 0;
                // A negative size means the extractor has no more samples for the selected track.
                int        sampleSize = mExtractor.readSampleData(inputBuf, offset);
                if (sampleSize < 0) 
                {
                    // The end-of-stream flag with an empty buffer tells the decoder to flush, so
                    // it can still emit pending frames and finally an EOS output.
                    mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } 
                else 
                {
                    if (mExtractor.getSampleTrackIndex() != mTrackIndex) 
                    {
                        Log.w("RunPreview", "[processVideoStream] WEIRD: got sample from track " + mExtractor.getSampleTrackIndex() + ", expected " + mTrackIndex);
                    }
                    // The sample's timestamp is passed on so the decoder orders output frames by
                    // presentation time.
                    long presentationTimeUs = mExtractor.getSampleTime();
                    mDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                    // Moves to the next sample; without it the same sample would be queued again
                    // each time round.
                    mExtractor.advance();
                }
                
                //* --- end of read input ---
            } 
            else 
            {
                Log.w("RunPreview", "[processVideoStream] Input buffer not available");
            }
        }
        /** Get output from the decoder */
        int decoderStatus = mDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
        // The timeout, buffer-change and format-change statuses carry no frame and simply go round
        // the loop again.
        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) 
        {
        } 
        else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
        {
        } 
        else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
        {
            // The returned format is not kept; the frame size comes from the surface instead.
            mDecoder.getOutputFormat();
        } 
        else if (decoderStatus < 0) 
        {
            // Records the error and stops, so a failing decoder cannot keep the loop running.
            mLastError     = EnumRetError.VIDEO_DECODER;         
            Log.e("RunPreview", "[processVideoStream] unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
            outputDone = true;
        } 
        else
        {
            boolean doRender            = false;                        
            // Buffers with zero size carry no picture and are released without rendering.
            if(info.size != 0)
            {
                doRender = true;
            }
            // Releasing with render true sends the frame to the surface, so the wait for a new
            // image below must come after this call.
            mDecoder.releaseOutputBuffer(decoderStatus, doRender);            
            if (doRender) 
            {        
                /** Copy the rendered frame into the bitmap, flipped vertically */
                outputSurface.awaitNewImage();
                // Draws the received frame so setFrameToBitmap can read it into the reusable
                // bitmap.
                outputSurface.drawImage(false);
                outputSurface.setFrameToBitmap(bitmap);
                // Makes a flipped, filtered copy; the reusable bitmap is not the one kept as the
                // result.
                mPreviewBitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);                                                
                // Stops after the first rendered frame and queues no more input, so only one frame
                // is ever decoded to a bitmap.
                outputDone = true;
                inputDone  = true;
            }
            // The stream can end with no frame to show.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                outputDone = true;
        }
    }
}

/**
 * ***********************************************************
 * close()
 * ***********************************************************
 */
private void close ()
{
    // --- Stop and Release Codec ---
    if (mDecoder != null) 
    {
        // The decoder is stopped before release, the same order the finally block in setupCodec
        // uses.
        mDecoder.stop();
        mDecoder.release();            
    }    
    if (mExtractor != null) 
        mExtractor.release();
}
}

/*
 * Converts a video into a filtered copy on a background AsyncTask. setupCodec opens the source
 * with MediaExtractor and derives the encoder's size, bit rate, frame rate and key-frame interval
 * from the first video track. It then wires together three parts: an encoder that takes frames
 * through a surface, a decoder that renders into a CodecOutputSurface, and a MediaMuxer that
 * writes a timestamped MP4 in a folder under DCIM. processVideoStream feeds samples to the
 * decoder, copies each decoded frame into a Bitmap, runs one or two filters through FilterProcess
 * and blends the results, then draws the outcome into the encoder's surface for the muxer to
 * write. The worker thread hands the latest filtered frame to the UI thread through mPreviewBitmap
 * and mPreviewFrameRedraw, and onPreExecute and onPostExecute set and clear the Settings running
 * flag around the whole job.
 */
package cz.briralix.sefart.image;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cz.briralix.sefart.FilterProcess;
import cz.briralix.sefart.FilterUtilities;
import cz.briralix.sefart.R;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.filters.FilterBitmapCombination;
import cz.briralix.sefart.settings.Settings;
import cz.briralix.sefart.version.Version;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Encode video: a task that decodes the first video track, runs one or two filters on its frames,
 * and re-encodes them to an MP4 under DCIM/SEFART. Progress and the preview go to the activity on
 * the UI thread.
 */
public class RunCodec extends AsyncTask<RunCodecParams, Integer, Integer> {
    private static final String TAG = "RunCodec";

    /**
     * Task-owned copy of the caller's parameters, filled field by field in doInBackground and read
     * by every later callback; setupCodec may replace mVideoLength with the track duration.
     */
    private RunCodecParams mRunCodecParams;

    // Source
    private MediaExtractor mExtractor;
    /**
     * Format of the track being examined; once the search succeeds it holds the first video
     * track's format, and setupCodec clears its rotation before configuring the decoder with it.
     */
    protected MediaFormat mDecoderFormat;

    // Destination
    private MediaMuxer mMuxer;
    /**
     * Built in setupCodec: same MIME as the source, size scaled and rounded down to multiples of
     * 16, surface input and a computed bit rate.
     */
    protected MediaFormat mEncoderFormat;

    /**
     * Index of the first track whose MIME starts with video/; it stays -1 when there is none,
     * which makes setupCodec stop.
     */
    private int mTrackIndex = -1;

    protected MediaCodec mDecoder;
    protected MediaCodec mEncoder;

    /**
     * Latest filtered frame, rotated for display; written on the worker thread and shown by
     * onProgressUpdate on the UI thread.
     */
    private Bitmap mPreviewBitmap = null;
    /**
     * Filter rate in frames per second from FilterUtilities; -1 until setupCodec reads it.
     */
    private int mPreviewFrame = -1;
    /**
     * Set after a new preview bitmap is made and cleared once the UI thread has shown it, so
     * progress calls without a new frame leave the image alone.
     */
    private boolean mPreviewFrameRedraw = false;

    private int mLastPercentage;

    @Override
    protected Integer doInBackground(RunCodecParams... params) {
        // Only the first argument is used.
        RunCodecParams runCodecParams = params[0];

        // Copying the fields into a fresh object means later reassignments on the caller's
        // instance do not reach this task, while the activity, toast and other referenced objects
        // are still shared.
        mRunCodecParams = new RunCodecParams();

        mRunCodecParams.mActivity = runCodecParams.mActivity;

        mRunCodecParams.mURI = runCodecParams.mURI;
        mRunCodecParams.mAbsolutePath = runCodecParams.mAbsolutePath;

        mRunCodecParams.mFilter1 = runCodecParams.mFilter1;
        mRunCodecParams.mFilter2 = runCodecParams.mFilter2;

        mRunCodecParams.mToast = runCodecParams.mToast;

        mRunCodecParams.mVideoLength = runCodecParams.mVideoLength;
        mRunCodecParams.mVideoRotation = runCodecParams.mVideoRotation;

        mRunCodecParams.mBlend1 = runCodecParams.mBlend1;
        mRunCodecParams.mBlend2 = runCodecParams.mBlend2;

        // Returning 1 skips all codec work; onPostExecute still runs and, seeing NONE, leaves the
        // progress bar as it is.
        if (mRunCodecParams.mFilter1 == EnumFilters.NONE) {
            // We shouldn't be here
            Log.e(TAG, "[doInBackground] Filter == NONE!");
            return 1;
        }

        setupCodec();

        // setupCodec reports nothing back, so 0 is returned whether or not a file was produced.
        return 0;
    }

    @Override
    protected void onPreExecute(){
        // Runs on the UI thread before doInBackground; onPostExecute sets the flag back to false.
        Settings.getInstance().setVideoProcessRunning(true);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The progress value itself is not read; each publishProgress call only gives the UI
        // thread a chance to show a newly filtered frame.
        if ((mRunCodecParams.mActivity != null) && (mPreviewFrameRedraw == true)) {
            ImageView filterView = (ImageView) mRunCodecParams.mActivity.findViewById(R.id.filter_main_preview);

            if (mPreviewBitmap != null) {
                filterView.setImageBitmap(mPreviewBitmap);
            }

            mPreviewFrameRedraw = false;
        }
    }


    @Override
    protected void onPostExecute(Integer result) {
        // First shows the completion text with 100%; below, the toast is cancelled and replaced by
        // a long one.
        if ((mRunCodecParams.mToast != null) && (mRunCodecParams.mActivity != null)) {
            mRunCodecParams.mToast.setText(mRunCodecParams.mActivity.getString(R.string.completed) + " 100%");
            mRunCodecParams.mToast.show();
        }

        // The progress bar is hidden only when a filter actually ran; with filter NONE,
        // doInBackground returned before any work.
        if (mRunCodecParams.mFilter1 != EnumFilters.NONE) {
            if (mRunCodecParams.mActivity != null) {
                View progressBar = mRunCodecParams.mActivity.findViewById(R.id.filter_main_progressbar);

                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        if ((mRunCodecParams.mActivity != null) && (mRunCodecParams.mToast != null)) {
            mRunCodecParams.mToast.cancel();

            // The long toast shows the source path when one was given, and the generic completed
            // text when the source was a content URI.
            if (mRunCodecParams.mAbsolutePath != null) {
                mRunCodecParams.mToast = Toast.makeText(mRunCodecParams.mActivity, mRunCodecParams.mAbsolutePath, Toast.LENGTH_LONG);
            } else {
                mRunCodecParams.mToast = Toast.makeText(mRunCodecParams.mActivity, R.string.completed, Toast.LENGTH_LONG);
            }

            mRunCodecParams.mToast.show();
        }

        Settings.getInstance().setVideoProcessRunning(false);

        // Release the fixed orientation after processing
        if (mRunCodecParams.mActivity != null) {
            mRunCodecParams.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void setupCodec() {
        Log.i(TAG, "[setupCodec] Time: " + String.valueOf(mRunCodecParams.mVideoLength) + "ms");

        mExtractor = new MediaExtractor();

        try {
            Log.i(TAG, "[setupCodec] Open " + mRunCodecParams.mAbsolutePath);

            // A file path takes priority; without one, the content URI is opened through the
            // activity as Context.
            if (mRunCodecParams.mAbsolutePath != null) {
                mExtractor.setDataSource(mRunCodecParams.mAbsolutePath);
            } else {
                mExtractor.setDataSource(mRunCodecParams.mActivity, mRunCodecParams.mURI, null);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.e(TAG, "[setupCodec] Can't open " + mRunCodecParams.mAbsolutePath);
            // Each early return before the codec try block must release the extractor itself.
            mExtractor.release();
            return;
        }

        // Stops at the first video track; no other track is selected, and only one track is later
        // added to the muxer, so the output carries video only.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            mDecoderFormat = mExtractor.getTrackFormat(i);
            if (mDecoderFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                mTrackIndex = i;
                break;
            }
       }
        // Returns before the codec try block, so nothing in its finally runs: the extractor is
        // released here.
        if (mTrackIndex < 0) {
            Log.e(TAG, "[setupCodec] Can't find video track");
            mExtractor.release();
            return;
        }
        // Selecting the track makes readSampleData return only this track's samples, which
        // processVideoStream checks.
        mExtractor.selectTrack(mTrackIndex);

        int videoWidthEncoder;
        int videoHeightEncoder;

        // Take the length of the video from the track when it is not known
        if (mRunCodecParams.mVideoLength == 0) {
            Log.e(TAG, "[setupCodec] TIME");

            // Example: a duration of 12,345,678 µs becomes 12,345 ms. If the key is absent, the
            // length stays 0.
            if (mDecoderFormat.containsKey(MediaFormat.KEY_DURATION)) {
                // Duration is stored in microseconds, the video length is kept in milliseconds
                mRunCodecParams.mVideoLength = mDecoderFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
                Log.e(TAG, "[setupCodec] NEW TIME " + String.valueOf(mRunCodecParams.mVideoLength));
            }
        }

        if (mDecoderFormat.containsKey(MediaFormat.KEY_WIDTH) && mDecoderFormat.containsKey(MediaFormat.KEY_WIDTH)) {
            videoWidthEncoder = mDecoderFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeightEncoder = mDecoderFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Either side at 2048 or more halves both; either side at 1440 or more divides both by
            // 1.5; smaller sizes are kept. For example, 3840x2160 becomes 1920x1080, and 1920x1080
            // becomes 1280x720.
            if ((videoWidthEncoder >= 2048) || (videoHeightEncoder >= 2048)) {
                videoWidthEncoder = videoWidthEncoder / 2;
                videoHeightEncoder = videoHeightEncoder / 2;
            } else if ((videoWidthEncoder >= 1440) || (videoHeightEncoder >= 1440)) {
                videoWidthEncoder = (int) (videoWidthEncoder / 1.5f);
                videoHeightEncoder = (int) (videoHeightEncoder / 1.5f);
            }
        } else {
            Log.e(TAG, "[setupCodec] unknown video resolution");
            mExtractor.release();
            return;
        }

        // Only 90 and 270 are kept; 180 is treated as 0, so no orientation hint is written for it.
        int videoOrientation = 0;

        // Make rotation correct for video
        if ((mRunCodecParams.mVideoRotation == 90) || (mRunCodecParams.mVideoRotation == 270)) {
            videoOrientation = mRunCodecParams.mVideoRotation;
        } else {
            videoOrientation = 0;
        }

        // The decoder does not rotate, the rotation is passed to the muxer instead
        mDecoderFormat.setInteger("rotation-degrees", 0);

        // Integer divide then multiply rounds each side down to a multiple of 16: 1920x1080
        // becomes 1920x1072, and 1280x720 is unchanged.
        videoWidthEncoder /= 16;
        videoWidthEncoder *= 16;

        videoHeightEncoder /= 16;
        videoHeightEncoder *= 16;

        int videoFrameRateEncoder = 0;

        if (mDecoderFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // Get Frame Rate FROM file
            videoFrameRateEncoder = mDecoderFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } else {
            Log.e(TAG, "[setupCodec] unknown video frame rate");
            mExtractor.release();
            return;
        }

        // Frame rate for our preview is different then video frame rate, so update counter
        if (mDecoderFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // The filter rate is later divided into the video frame rate to choose which decoded
            // frames get filtered.
            mPreviewFrame = FilterUtilities.getVideoFrameRate(mRunCodecParams.mFilter1, mRunCodecParams.mFilter2);
        }

        // Limit the number of frames for free version
        int videoFrameLimit = 0;

        // The cap is seconds times the source frame rate, so 10 seconds at 30 fps gives 300
        // encoded frames; 0 means no cap in processVideoStream.
        if (Version.getInstance().isFree()) {
            videoFrameLimit = Version.getInstance().getVideoSeconds() * videoFrameRateEncoder;
        }

        // Get I Frames interval
        int videoIFrameIntervalEncoder = 1;

        // A missing key falls back to one second between key frames.
        if (mDecoderFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            videoIFrameIntervalEncoder = mDecoderFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
        } else {
            Log.i(TAG, "[setupCodec] unknown i frame interval");

            videoIFrameIntervalEncoder = 1;
        }

        String videoMIME = mDecoderFormat.getString(MediaFormat.KEY_MIME);

        // The encoder uses the source MIME, so the output codec matches the input track's codec.
        mEncoderFormat = MediaFormat.createVideoFormat(videoMIME, videoWidthEncoder, videoHeightEncoder);
        // Surface colour format is needed for createInputSurface below: frames reach the encoder
        // by drawing into a Surface, not through byte buffers.
        mEncoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        int videoBitrateEncoder = 0;

        if (mDecoderFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
            mDecoderFormat.getInteger(MediaFormat.KEY_BIT_RATE);

            // Bit rate depends only on the encoder size and the filter pair. For 1280x720, 921,600
            // × 12 / 1024 = 10,800, times 1024 gives 11,059,200 bit/s, or 14,745,600 for HIGH;
            // dividing before the multiply rounds down to a multiple of 1024.
            switch (FilterUtilities.getVideoBitRate(mRunCodecParams.mFilter1, mRunCodecParams.mFilter2)) {
                case HIGH:
                    videoBitrateEncoder = videoWidthEncoder * videoHeightEncoder * 16 / 1024;
                    videoBitrateEncoder = videoBitrateEncoder * 1024;
                    break;
                default:
                    videoBitrateEncoder = videoWidthEncoder * videoHeightEncoder * 12 / 1024;
                    videoBitrateEncoder = videoBitrateEncoder * 1024;
                    break;
            }
        } else {
            Log.i(TAG, "[setupCodec] unknown bit rate");

            // Same rule as the branch above, so the result is identical whether or not the source
            // reports a bit rate.
            switch (FilterUtilities.getVideoBitRate(mRunCodecParams.mFilter1, mRunCodecParams.mFilter2)) {
                case HIGH:
                    videoBitrateEncoder = videoWidthEncoder * videoHeightEncoder * 16 / 1024;
                    videoBitrateEncoder = videoBitrateEncoder * 1024;
                    break;
                default:
                    videoBitrateEncoder = videoWidthEncoder * videoHeightEncoder * 12 / 1024;
                    videoBitrateEncoder = videoBitrateEncoder * 1024;
                    break;
            }
        }

        mEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrateEncoder);
        mEncoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRateEncoder);
        mEncoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoIFrameIntervalEncoder);

        CodecOutputSurface outputSurface = null;
        CodecInputSurface inputSurface = null;

        try {
            // Create the encoder, its input is a surface
            mEncoder = MediaCodec.createEncoderByType(videoMIME);
            mEncoder.configure(mEncoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            inputSurface = new CodecInputSurface(mEncoder.createInputSurface(), null);

            inputSurface.makeCurrent();

            mEncoder.start();

            outputSurface = new CodecOutputSurface(videoWidthEncoder, videoHeightEncoder, inputSurface);

            mDecoder = MediaCodec.createDecoderByType(videoMIME);
            // Decoded frames are rendered into the output surface rather than returned in buffers,
            // so decoder output buffers are only released, with render true or false.
            mDecoder.configure(mDecoderFormat, outputSurface.getSurface(), null, 0);

            mDecoder.start();

            // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
            // because the output format is only known after the encoder has started
            // producing data.
            mMuxer = null;

            File file;

            try {
                Log.e(TAG, "[setupCodec] MediaMuxer: 01");

                // The name is built from the current time at one-second resolution, so two runs in
                // the same second produce the same name.
                SimpleDateFormat s = new SimpleDateFormat("yyMMdd_HHmmss");
                String newName = s.format(new Date());

                Log.e(TAG, "[setupCodec] MediaMuxer: 02");

                File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/SEFART");

                file = new File(path, "SART_" + newName + ".MP4");

                Log.e(TAG, "[setupCodec] MediaMuxer: 03");

                if (!path.exists()) {
                    Log.e(TAG, "[setupCodec] MediaMuxer: 03b");
                }

                // mkdirs also returns false when the folder already exists, so 03c is logged on
                // ordinary runs too.
                if (!path.mkdirs()){
                    Log.e(TAG, "[setupCodec] MediaMuxer: 03c");
                }

                Log.e(TAG, "[setupCodec] MediaMuxer: 04");

                if (!file.exists()) {
                    Log.e(TAG, "[setupCodec] MediaMuxer: 05");
                    if (!file.createNewFile()){
                        Log.e(TAG, "[setupCodec] MediaMuxer: 05b");
                    }

                    Log.e(TAG, "[setupCodec] MediaMuxer: 06");
                } else {
                    Log.e(TAG, "[setupCodec] MediaMuxer: 05c - exists");

                }

                Log.e(TAG, "[setupCodec] MediaMuxer: 07");

                mMuxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                Log.e(TAG, "[setupCodec] MediaMuxer: 08");
            } catch (IOException ioe) {
                // Rethrown unchecked, so it passes the outer IOException catch; the finally block
                // still releases the codecs.
                throw new RuntimeException("[setupCodec] MediaMuxer creation failed", ioe);
            }

            // Returning here still goes through the finally block.
            if ((mEncoder == null) || (mDecoder == null) || (mExtractor == null) || (mMuxer == null)) {
                return;
            }

            // Set the rotation flag on the muxer, so that video players can display it properly.
            if ((videoOrientation == 90) || (videoOrientation == 270)) {
                mMuxer.setOrientationHint(videoOrientation);
            }

            // Run decoder <-> encoder loop
            processVideoStream(outputSurface, inputSurface, videoFrameRateEncoder, mPreviewFrame, videoFrameLimit);

            // Asks the media scanner to index the new MP4. file is always assigned here, since a
            // failed creation threw above.
            if (mRunCodecParams.mActivity != null) {
                MediaScannerConnection.scanFile(mRunCodecParams.mActivity, new String[]{file.toString()}, null, null);
            }
        } catch (IOException ioe) {
            Log.e(TAG, "[setupCodec] Can't initialize video decoder");
            ioe.printStackTrace();
        } finally {
            // Runs after normal completion, an early return or an unchecked exception alike;
            // codecs are stopped before release, and the muxer is touched only if it was created.
            FilterProcess.getInstance().releaseVideoProcess();

            if (outputSurface != null) {
                outputSurface.release();
            }

            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
            }

            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder.release();
            }

            if (mExtractor != null) {
                mExtractor.release();
            }

            if (mMuxer != null) {
                // stop finalises the MP4 container, so the file is only complete after this call.
                mMuxer.stop();
                mMuxer.release();
            }
        }
    }

    /**
     * Work loop.  We execute filters, feed the decoder, and drain the encoder.
     *
     * @param outputSurface Surface to receive frames from the decoder.
     * @param inputSurface Surface backed by the input-side of the encoder.
     * @param videoFrameRateEncoder Frame rate of the video.
     * @param previewFrame Frame rate at which the filters are applied.
     * @param len Maximum number of frames to process, 0 for no limit.
     */
    private void processVideoStream(CodecOutputSurface outputSurface, CodecInputSurface inputSurface, int videoFrameRateEncoder, int previewFrame, int len)
            throws IOException {
        // Each dequeue waits at most 2 ms, so one pass never blocks long on either codec.
        final int TIMEOUT_USEC = 2000;
        ByteBuffer[] decoderInputBuffers = mDecoder.getInputBuffers();
        // Array-based buffer access; indices from dequeueOutputBuffer refer to this array, which
        // is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // Number of frames passed to the encoder
        int encodeCount = 0;

        boolean outputDone = false;
        boolean inputExtracterDone = false;
        boolean muxerStarted = false;

        MediaFormat newFormat = null;
        int trackIndex = -1;

        // For example, if output filter has 10 fps and original input video has 30 fps
        // every 3rd frame will be filtered, the others reuse the last filtered frame
        int currentFrame = 0;

        // Frame number of the next frame to filter
        int updatedFrame = 0;

        // Number of filtered frames
        int filteredFrames = 0;

        System.gc();

        // Three full-size ARGB bitmaps, at 4 bytes per pixel or about 3.7 MB each at 1280x720;
        // bitmapFilter2 is replaced by a new bitmap on each filtered frame.
        final Bitmap bitmapFrame = Bitmap.createBitmap(outputSurface.getWidth(), outputSurface.getHeight(), Bitmap.Config.ARGB_8888);
        final Bitmap bitmapFilter1 = Bitmap.createBitmap(outputSurface.getWidth(), outputSurface.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap bitmapFilter2 = Bitmap.createBitmap(outputSurface.getWidth(), outputSurface.getHeight(), Bitmap.Config.ARGB_8888);

        // Decoded frames per filtered frame, never below 1. 30 fps with a filter rate of 10 gives
        // 3.0, and a filter rate above the video rate filters every frame.
        final double param = Math.max(((double) videoFrameRateEncoder / (double) previewFrame) , 1.0);

        Matrix matrixRotation = null;
        Matrix matrixFlip = null;

        // Vertical flip, with y scaled by -1, applied to each filtered result before it is drawn
        // to the encoder and used for the preview.
        matrixFlip = new Matrix();
        if ((mRunCodecParams.mVideoRotation == 0) || (mRunCodecParams.mVideoRotation == 180)) {
            matrixFlip.preScale(1f, -1f);
        } else {
            matrixFlip.preScale(1f, -1f);
        }

        // Rotation for the preview only: 90 degrees while the device is in portrait. Encoded
        // frames are not rotated by it.
        matrixRotation = new Matrix();

        if ((mRunCodecParams.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            matrixRotation.postRotate(90);
        }

        // FilterProcess is sized to the frame before use, and setupCodec's finally block releases
        // it through releaseVideoProcess.
        FilterProcess.getInstance().initializeForVideo(mRunCodecParams.mActivity, bitmapFrame.getWidth(), bitmapFrame.getHeight());

        // Each filter is called once with a null source, writing into bitmapFilter1, before any
        // frame is decoded.
        FilterProcess.getInstance().processVideo(mRunCodecParams.mFilter1, 1, null, bitmapFilter1);

        if (mRunCodecParams.mFilter2 != EnumFilters.NONE) {
            FilterProcess.getInstance().processVideo(mRunCodecParams.mFilter2, 2, null, bitmapFilter1);
        }

        // Each pass queues at most one sample, then drains both codecs; the loop ends only when
        // the encoder emits its end-of-stream buffer.
        while (outputDone == false) {
            if (inputExtracterDone == false) {
                // Feed more data to the decoder.
                int inputBufIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);

                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    // Read the sample data into the ByteBuffer.  This neither respects nor
                    // updates inputBuf's position, limit, etc.

                    int chunkSize = mExtractor.readSampleData(inputBuf, 0);

                    // Input ends when the extractor runs out (negative size) or the frame cap is
                    // reached. Frames already inside the decoder are still encoded, so the output
                    // can hold a few more than len frames.
                    if ((chunkSize < 0) || ((len > 0) && (encodeCount >= len))) {
                        // End of stream -- send empty frame with EOS flag set.
                        mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputExtracterDone = true;
                    } else {
                        if (mExtractor.getSampleTrackIndex() != mTrackIndex) {
                            Log.w(TAG, "[processVideoStream] WEIRD: got sample from track " +
                                    mExtractor.getSampleTrackIndex() + ", expected " + mTrackIndex);
                        }
                        // The source timestamp travels through the decoder and on to the encoder,
                        // so output timing follows the input.
                        long presentationTimeUs = mExtractor.getSampleTime();

                        mDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0 /*flags*/);

                        // advance must follow each queued sample, or the same sample would be read
                        // again.
                        mExtractor.advance();
                    }
                } else {
                    Log.w(TAG, "[processVideoStream] Input buffer not available");
                }
            }

            boolean decoderOutputAvailable = true;
            boolean encoderOutputAvailable = true;

            // Both flags start true and only turn false on TRY_AGAIN_LATER, so the inner loop
            // stops once each codec has reported no output in this pass.
            while (decoderOutputAvailable == true || encoderOutputAvailable == true) {
                // Drain the encoder first, the decoder is drained only when the encoder has no output.
                int encoderStatus = mEncoder.dequeueOutputBuffer(info, TIMEOUT_USEC);

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // No output available.
                    encoderOutputAvailable = false;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = mEncoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Should happen before receiving buffers, and should only happen once.
                    // The MediaFormat contains the codec specific data, which we'll need
                    // for MediaMuxer.
                    newFormat = mEncoder.getOutputFormat();

                    if (mMuxer != null) {
                        if (muxerStarted) {
                            throw new RuntimeException("[processVideoStream] Format changed twice");
                        }
                        // addTrack and start must come before any writeSampleData; a second format
                        // change would need a second track, so it is rejected.
                        trackIndex = mMuxer.addTrack(newFormat);
                        mMuxer.start();

                        muxerStarted = true;
                    }
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "[processVideoStream] unexpected result from encoder.dequeueOutputBuffer: " +
                            encoderStatus);
                    // let's ignore it
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                    if (encodedData == null) {
                        Log.e(TAG, "[processVideoStream] encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    // Empty buffers, such as a bare end-of-stream buffer, skip writing and
                    // progress but still set outputDone below.
                    if (info.size != 0) {
                        // It's usually necessary to adjust the ByteBuffer values to match BufferInfo.
                        encodedData.position(info.offset);
                        encodedData.limit(info.offset + info.size);

                        byte[] bytes = new byte[encodedData.remaining()];
                        encodedData.get(bytes, 0, bytes.length);
                        encodedData.position(info.offset);
                        encodedData.limit(info.offset + info.size);

                        // Report progress
                        if (Version.getInstance().isFree()) {
                            // If the video is longer than the free limit - count percentage of the limit
                            if (mRunCodecParams.mVideoLength > Version.getInstance().getVideoSeconds() * 1000) {
                                // With a 10-second limit, 5,000,000 µs gives 5,000 × 100 / 10,000
                                // = 50. The arithmetic is done in long because presentationTimeUs
                                // is long.
                                publishProgress((int) ((info.presentationTimeUs / 1000 * 100) / (Version.getInstance().getVideoSeconds() * 1000)));
                            } else {
                                // Otherwise update video percentage by using video length (to process 100% of video)
                                publishProgress((int) ((info.presentationTimeUs / 1000 * 100) / mRunCodecParams.mVideoLength));
                            }
                        } else {
                            // Example: 5,000,000 µs is 5,000 ms, and 5,000 × 100 over a 20,000 ms
                            // video gives 25.
                            publishProgress((int) ((info.presentationTimeUs / 1000 * 100) / mRunCodecParams.mVideoLength));
                        }

                        if (mMuxer != null) {
                            if (!muxerStarted) {
                                throw new RuntimeException("[processVideoStream] Muxer hasn't started");
                            }

                            // Write the data to the output "file".
                            mMuxer.writeSampleData(trackIndex, encodedData, info);
                        }
                    }

                    // Set from every encoder output buffer, empty or not; the buffer carrying
                    // end-of-stream ends the outer loop.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                    // Returning the buffer lets the encoder reuse it; render is false because
                    // encoder output is not displayed.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                }

                // The decoder is polled only after the encoder had nothing ready, so the encoder
                // is drained before new frames are pushed into its surface.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    int decoderStatus = mDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC);

                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        decoderOutputAvailable = false;
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Nothing to do, the decoder renders to a surface
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        mDecoder.getOutputFormat();
                    } else if (decoderStatus < 0) {
                        Log.e(TAG, "[processVideoStream] unexpected result from decoder.dequeueOutputBuffer: " +
                                decoderStatus);
                        // let's ignore it
                    } else {
                        boolean doRender = false;
                        if (info.size != 0) {
                            doRender = true;
                        } else {
                            doRender = false;
                        }

                        // Releasing with render true sends the frame to the output surface;
                        // awaitNewImage then waits for it before drawing.
                        mDecoder.releaseOutputBuffer(decoderStatus, doRender);

                        if (doRender) {
                            outputSurface.awaitNewImage();
                            outputSurface.drawImage(false);
                            outputSurface.setFrameToBitmap(bitmapFrame);

                            // Filter output Surface
                            if (currentFrame == updatedFrame) {
                                // filter1 turns the frame into bitmapFilter1, which mBlend1 blends
                                // with the frame into bitmapFilter2. With a second filter, that
                                // result goes through filter2 into bitmapFilter1 and is blended by
                                // mBlend2 into bitmapFrame.
                                FilterProcess.getInstance().processVideo(mRunCodecParams.mFilter1, 3, bitmapFrame, bitmapFilter1);
                                FilterBitmapCombination.blend2Bitmaps(bitmapFrame, bitmapFilter1, bitmapFilter2, mRunCodecParams.mBlend1);

                                if (mRunCodecParams.mFilter2 != EnumFilters.NONE) {
                                    FilterProcess.getInstance().processVideo(mRunCodecParams.mFilter2, 4, bitmapFilter2, bitmapFilter1);
                                    FilterBitmapCombination.blend2Bitmaps(bitmapFilter2, bitmapFilter1, bitmapFrame, mRunCodecParams.mBlend2);
                                }
                                filteredFrames++;
                                updatedFrame = (int) (filteredFrames * param);

                                // The final result sits in bitmapFrame with two filters and in
                                // bitmapFilter2 with one; either way it is flipped into a new
                                // bitmapFilter2, which later frames reuse until the next filtered
                                // one.
                                if (mRunCodecParams.mFilter2 != EnumFilters.NONE) {
                                    bitmapFilter2 = Bitmap.createBitmap(bitmapFrame, 0, 0, bitmapFilter2.getWidth(), bitmapFilter2.getHeight(), matrixFlip, true);
                                } else {
                                    bitmapFilter2 = Bitmap.createBitmap(bitmapFilter2, 0, 0, bitmapFilter2.getWidth(), bitmapFilter2.getHeight(), matrixFlip, true);
                                }

                                // Update preview frame
                                mPreviewBitmap = Bitmap.createBitmap(bitmapFilter2, 0, 0, bitmapFilter2.getWidth(), bitmapFilter2.getHeight(), matrixRotation, true);

                                mPreviewFrameRedraw = true;

                                System.gc();
                            }
                            currentFrame++;

                            // Every rendered frame, filtered or not, is drawn into the encoder
                            // from bitmapFilter2.
                            outputSurface.setBitmapToFrame(bitmapFilter2, 1);

                            // Decoder time is in microseconds and the input surface takes
                            // nanoseconds, so 33,333 µs becomes 33,333,000 ns.
                            inputSurface.setPresentationTime(info.presentationTimeUs * 1000);

                            // swapBuffers submits the drawn frame to the encoder, and encodeCount
                            // counts it toward the frame cap.
                            inputSurface.swapBuffers();

                            encodeCount++;
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // forward decoder EOS to encoder, also when it comes with the last frame
                            mEncoder.signalEndOfInputStream();
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases encoder resources.
     */
    private void close() {
        // Stops and releases the encoder, decoder and extractor in that order; unlike setupCodec's
        // finally block, it leaves FilterProcess, the output surface and the muxer untouched.
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
        }

        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
        }

        if (mExtractor != null) {
            mExtractor.release();
        }
    }

    /**
     * Generates the presentation time for frame N, in nanoseconds.
     */
    private static long computePresentationTimeNsec(int frameIndex, int frameRate) {
        // The long constant makes the product long, which avoids int overflow: frame 90 at 30 fps
        // gives 3,000,000,000 ns.
        return frameIndex * 1000000000L / frameRate;
    }
}

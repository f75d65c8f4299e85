/*
 * Lets the user pick either a new image size (SCALE) or a crop rectangle (TRIM) for the image held
 * by the Image singleton; the intFilter extra chooses the mode. onCreate copies the image into a
 * working bitmap and two width×height pixel arrays. Each touch is mapped from the screen to bitmap
 * coordinates and moves a handle or the centre of the rectangle. The matching draw method then
 * repaints the dashed frame from the input array into the output array, and the preview shows the
 * result. The rectangle fields are set in onCreate, changed by the touch methods and read back by
 * adjustOKOnClicked, which replaces the image, its selection layer and the three pixel containers
 * at the new size before finishing with RESULT_OK.
 */
package cz.briralix.sefart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cz.briralix.sefart.data.InputPixelContainer;
import cz.briralix.sefart.data.OutputPixelContainer;
import cz.briralix.sefart.data.TmpPixelContainer;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.settings.Settings;

/**
 * The activity finishes at once, without calling setResult, when there is no original bitmap, when
 * an allocation fails, or for any filter other than SCALE or TRIM.
 */
public class ActivityAdjust extends AppCompatActivity {
	/**
	 * Taken from the int extra; every method branches on it, and only SCALE and TRIM keep the
	 * activity open.
	 */
	private EnumFilters mFilter = EnumFilters.NONE;
	/**
	 * Context handed to Image.setOriginalBitmap when the result is committed.
	 */
	private Context mActivity;

	/**
	 * Bitmap at the image's own size that the preview ImageView shows; in SCALE mode mScaleCanvas
	 * draws straight into it.
	 */
	private Bitmap mWorkingBitmap = null;
	private int mWidth = 0; // image width
	private int mHeight = 0; // image height
	private int mPixelsCount = 0; // image pixels count

	/**
	 * Frame-free pixels, row-major with stride mWidth: the original image for TRIM, or the
	 * shrunken image on black for SCALE; refreshed only when the picture under the frame changes.
	 */
	private int[] mWorkingInputPixels = null;
	/**
	 * Input pixels plus the dashed frame; rebuilt by the draw methods and copied into
	 * mWorkingBitmap for display.
	 */
	private int[] mWorkingOutputPixels = null;

	private int mImageViewX = 0; // image's top-left point on the screen
	private int mImageViewY = 0;
	/**
	 * The sizes stay 0 until the first touch, and onTouchEvent uses that as the sign that the view
	 * has not been measured yet.
	 */
	private int mImageViewWidth = 0; // real image width on the screen (canvas size)
	private int mImageViewHeight = 0; // real image height on the screen


	// scale
	private int mScaleX = 0; // top-left point of scale rectangle (Android canvas coordinates)
	/**
	 * Position and size of the shrunken image inside the preview, in bitmap pixels; on OK the size
	 * is converted into the output size.
	 */
	private int mScaleY = 0;
	private int mScaleWidth = 0;
	private int mScaleHeight = 0;
	/**
	 * Canvas over mWorkingBitmap, created once in onCreate, so anything drawn through it changes
	 * the working bitmap in place.
	 */
	private Canvas mScaleCanvas = null;
	/**
	 * The original scaled to the rectangle size; recycled and recreated on every rectangle change,
	 * and on OK handed to Image as the new original if the size changed.
	 */
	private Bitmap mTmpScaleBmp = null;


	// scale points
	private int mScaleX1 = 0; // top-left corner of the scale frame
	/**
	 * After a handle move the scale frame stays centred, X1 + X2 equalling mWidth and Y1 + Y2
	 * equalling mHeight, unless a clamp then pulled one edge back by a pixel.
	 */
	private int mScaleY1 = 0;
	private int mScaleX2 = 0; // bottom-right corner of the scale frame
	private int mScaleY2 = 0;
	private int mShorterSide = 0; // shorter side of the image

	// trim
	private int mTrimX1 = 0; // top-left corner of the trim rectangle (Android canvas coordinates)
	/**
	 * Trim corners are inclusive pixel indices, kept within 0..mWidth-1 and 0..mHeight-1 by the
	 * clamps in findAndSetNearestPoint_Trim.
	 */
	private int mTrimY1 = 0;
	private int mTrimX2 = 0; // bottom-right corner of the trim rectangle (Android canvas coordinates)
	private int mTrimY2 = 0;

	/**
	 * Order matters: the working bitmap and both arrays must exist before the mode branch fills
	 * mWorkingInputPixels and draws the frame, and the frame must be drawn before the output array
	 * is copied into the bitmap at the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i("ActivityAdjust", "[onCreate]");
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide(); // hide the title bar
		}

		Settings.getInstance().updateLanguage(this);

		setContentView(R.layout.activity_adjust);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mActivity = this;

		// Passes the current screen orientation to the Image singleton before its bitmap and size
		// are read.
		if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
		{
			Image.getInstance().changeOrientation(EnumOrientation.LANDSCAPE, ActivityAdjust.this);
		} else
		{
			Image.getInstance().changeOrientation(EnumOrientation.PORTRAIT, ActivityAdjust.this);
		}

		// A missing extra yields 0; whatever that maps to, anything other than SCALE or TRIM ends
		// in the default branch.
		mFilter = EnumFilters.getEnum(getIntent().getIntExtra("intFilter", 0));

		Bitmap imgBitmap = Image.getInstance().getOriginalBitmap();

		if (imgBitmap == null)
		{
			finish();
			return;
		}

		mWidth = Image.getInstance().getWidth(); // image width
		mHeight = Image.getInstance().getHeight(); // image height
		mPixelsCount = mWidth * mHeight; // image pixels count

		// The three buffers are allocated together; if any runs out of memory, the ones already
		// made are dropped and the activity closes, because the draw methods index both arrays
		// over mPixelsCount.
		try
		{
			mWorkingBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mWorkingInputPixels = new int[mPixelsCount];
			mWorkingOutputPixels = new int[mPixelsCount];
		} catch (OutOfMemoryError e)
		{
			if (mWorkingBitmap != null)
			{
				mWorkingBitmap.recycle();
			}
			mWorkingBitmap = null;
			mWorkingInputPixels = null;
			mWorkingOutputPixels = null;

			finish();
			return;
		}

		switch (mFilter)
		{
			case SCALE:
			{
				// set initial scale rectangle
				mScaleWidth = mWidth / 5 * 4;
				// Start at four fifths of each side, centred, dividing before multiplying: a
				// 1000×600 image gives an 800×480 rectangle at (100, 60).
				mScaleHeight = mHeight / 5 * 4;
				mScaleX = (mWidth - mScaleWidth) / 2;
				mScaleY = (mHeight - mScaleHeight) / 2;

				// The preview shows the whole image shrunk to the rectangle on black, so the frame
				// marks the edges of the resulting image.
				mTmpScaleBmp = Bitmap.createScaledBitmap(Image.getInstance().getOriginalBitmap(), mScaleWidth, mScaleHeight, true);

				mWorkingBitmap.eraseColor(0xff000000);

				mScaleCanvas = new Canvas(mWorkingBitmap);
				mScaleCanvas.drawBitmap(mTmpScaleBmp, mScaleX, mScaleY, null);

				// Capture the frame-free picture so later redraws can restore it before painting
				// the frame again.
				mWorkingBitmap.getPixels(mWorkingInputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

				mScaleX1 = mScaleX;
				mScaleY1 = mScaleY;
				mScaleX2 = mScaleX1 + mScaleWidth;
				mScaleY2 = mScaleY1 + mScaleHeight;

				// mShorterSide sets the touch radius (one fifth), the tick length (one tenth) and
				// the minimum edge distance in checkNewValue (one half).
				if (mWidth > mHeight)
				{
					mShorterSide = mHeight;
				} else
				{
					mShorterSide = mWidth;
				}

				scaleDrawArea();
			}
			break;

			case TRIM:
			{
				// Trim starts as the whole image, so an untouched rectangle commits nothing on OK.
				mTrimX1 = 0;
				mTrimY1 = 0;
				mTrimX2 = mWidth - 1;
				mTrimY2 = mHeight - 1;

				if (mWidth > mHeight)
				{
					mShorterSide = mHeight;
				} else
				{
					mShorterSide = mWidth;
				}

				// No black border here: the trim frame is drawn straight over the original pixels.
				imgBitmap.getPixels(mWorkingInputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

				trimDrawArea();
			}
			break;

			default:
			{
				finish();
				return;
			}
		}

		ImageView adjustImage = (ImageView)findViewById(R.id.adjust_preview);
		// The output array already holds the frame drawn by the mode branch.
		mWorkingBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		adjustImage.setImageBitmap(mWorkingBitmap);
	}

	/**
	 * Bound to the OK button; commits the rectangle so the Image singleton and the three pixel
	 * containers share the new size, then returns RESULT_OK.
	 */
	public void adjustOKOnClicked(View v)
	{
		if (mFilter == EnumFilters.SCALE)
		{
			int imgOriginalWidth = Image.getInstance().getWidth();
			int imgOriginalHeight = Image.getInstance().getHeight();

			Log.e("ActivityAdjust", "[o] "+String.valueOf(imgOriginalWidth)+":"+String.valueOf(imgOriginalHeight));
			Log.e("ActivityAdjust", "[sc] "+String.valueOf(mScaleWidth)+":"+String.valueOf(mScaleHeight));

			// The preview rectangle was drawn at 4/5 scale, so dividing by 0.8 maps it to output
			// pixels: a 400×240 rectangle asks for 500×300, and the initial rectangle asks for
			// about the original size.
			mScaleWidth = (int) ((float) mScaleWidth / 0.8f); // 0.8f = 100.f/125.f
			mScaleHeight = (int) ((float) mScaleHeight / 0.8f);

			Log.e("ActivityAdjust", "[sc_o] "+String.valueOf(mScaleWidth)+":"+String.valueOf(mScaleHeight));

			// Both checks divide width and height by the same ratio, so the aspect ratio holds
			// while the size is capped at the original; 1125×675 against a 1000-wide image gives
			// ratio 1.125 and 1000×600.
			if (mScaleWidth > imgOriginalWidth)
			{
				float ratio = (float) mScaleWidth / (float) imgOriginalWidth;

				mScaleWidth = (int) ((float) mScaleWidth/ratio);
				mScaleHeight = (int) ((float) mScaleHeight/ratio);
				Log.e("ActivityAdjust", "[sc_w] "+String.valueOf(mScaleWidth)+":"+String.valueOf(mScaleHeight));
			}

			if (mScaleHeight > imgOriginalHeight)
			{
				float ratio = (float) mScaleHeight / (float) imgOriginalHeight;

				mScaleWidth = (int) ((float) mScaleWidth/ratio);
				mScaleHeight = (int) ((float) mScaleHeight/ratio);
				Log.e("ActivityAdjust", "[sc_h] "+String.valueOf(mScaleWidth)+":"+String.valueOf(mScaleHeight));
			}

			// round down to a multiple of 16
			int fit2 = 16;
			// Round down to a multiple of 16: 500×300 becomes 496×288.
			mScaleWidth = mScaleWidth / fit2 * fit2;
			mScaleHeight = mScaleHeight / fit2 * fit2;

			Log.e("ActivityAdjust", "[sc_f] "+String.valueOf(mScaleWidth)+":"+String.valueOf(mScaleHeight));

			// Nothing is replaced when the rounded size equals the original, which can only happen
			// when both original sides are multiples of 16.
			if ((mScaleWidth != imgOriginalWidth) || (mScaleHeight != imgOriginalHeight))
			{
				// The preview-sized copy is no longer needed; its replacement is scaled from the
				// full original and passed to Image as the new original.
				mTmpScaleBmp.recycle();
				mTmpScaleBmp = Bitmap.createScaledBitmap(Image.getInstance().getOriginalBitmap(), mScaleWidth, mScaleHeight, true);
				Image.getInstance().setOriginalBitmap(mTmpScaleBmp, Image.getInstance().getOrientation(), mActivity);

				Bitmap selectionBitmapScale = Image.getInstance().getSelectionLayer1();
				// The selection layer, which exists once a mask was drawn, is scaled to the same
				// dimensions so it stays aligned with the new image.
				if (selectionBitmapScale != null)
				{
					// Scaled to the same size so the selection mask stays aligned with the resized
					// image.
					selectionBitmapScale = Bitmap.createScaledBitmap(selectionBitmapScale, mScaleWidth, mScaleHeight, true);
					Image.getInstance().createSelectionLayer1Bitmap(selectionBitmapScale);
				}

				// The containers are re-initialised at the new size so they match the image.
				InputPixelContainer.getInstance().initialize(mScaleWidth, mScaleHeight);
				OutputPixelContainer.getInstance().initialize(mScaleWidth, mScaleHeight);

				TmpPixelContainer.getInstance().initialize(mScaleWidth, mScaleHeight);

				Log.e("ActivityAdjust", "[new] ");
			}
		}

		if (mFilter == EnumFilters.TRIM)
		{
			// Clamp the right and bottom edges to the image size before they are used as crop
			// bounds.
			mTrimX2 = Math.min(mTrimX2, Image.getInstance().getWidth()-1);
			mTrimY2 = Math.min(mTrimY2, Image.getInstance().getHeight()-1);

			// A crop is committed only when some edge moved in by more than one pixel; on a
			// 1000×600 image, X1 = 1 and X2 = 998 with untouched Y still count as unchanged.
			if ((mTrimX1 > 1) || (mTrimY1 > 1) || (mTrimX2 < (mWidth-2)) || (mTrimY2 < (mHeight-2)))
			{
				// Bounds are inclusive, so each crop side is X2 - X1 + 1: X1 = 100 and X2 = 499
				// give 400 pixels. The selection layer is cut with the same rectangle.
				Image.getInstance().setOriginalBitmap(Bitmap.createBitmap(Image.getInstance().getOriginalBitmap(), mTrimX1, mTrimY1, Math.abs(mTrimX2 - mTrimX1) + 1, Math.abs(mTrimY2 - mTrimY1) + 1), Image.getInstance().getOrientation(), mActivity);
				// the selection layer exists once a mask was drawn
				if (Image.getInstance().getSelectionLayer1() != null)
					Image.getInstance().createSelectionLayer1Bitmap(Bitmap.createBitmap(Image.getInstance().getSelectionLayer1(), mTrimX1, mTrimY1, Math.abs(mTrimX2 - mTrimX1) + 1, Math.abs(mTrimY2 - mTrimY1) + 1));

				InputPixelContainer.getInstance().initialize(Math.abs(mTrimX2 - mTrimX1) + 1, Math.abs(mTrimY2 - mTrimY1) + 1);
				OutputPixelContainer.getInstance().initialize(Math.abs(mTrimX2 - mTrimX1) + 1, Math.abs(mTrimY2 - mTrimY1) + 1);
				TmpPixelContainer.getInstance().initialize(Math.abs(mTrimX2 - mTrimX1) + 1, Math.abs(mTrimY2 - mTrimY1) + 1);
			}
		}

		// Both modes end here, whether or not anything changed.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Down and move events drive the dragging; returning true for every event consumes the
	 * gesture, so the move events keep arriving.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			int activityPointX = (int)event.getX();
			int activityPointY = (int)event.getY();

			// first touch: locate the displayed image on the screen
			if ((mImageViewWidth == 0) || (mImageViewHeight == 0))
			{
				// Measured on the first touch, once layout has given the view its size; later
				// touches reuse the cached position and size.
				ImageView adjustImage = (ImageView)findViewById(R.id.adjust_preview);
				int[] adjustImageXY = new int[2];
				adjustImage.getLocationOnScreen(adjustImageXY);
				mImageViewX = adjustImageXY[0];
				mImageViewY = adjustImageXY[1];

				// The image is fitted into the view with its aspect ratio kept and is centred:
				// with a 1080×1500 view and a 1000×600 image, 1.67 exceeds 0.72, so the image
				// shows as 1080×648 and is offset down by (1500 - 648) / 2 = 426.
				double imageViewRatio = (double)adjustImage.getWidth()/(double)adjustImage.getHeight();
				double imageSizeRatio = (double)mWidth/(double)mHeight;

				// image is relatively wider than the view, so it fills the view's width
				if (imageSizeRatio > imageViewRatio)
				{
					mImageViewWidth = adjustImage.getWidth();
					mImageViewHeight = (int)((float)adjustImage.getWidth()*((float)mHeight/(float)mWidth));
				} else
				{
					mImageViewHeight = adjustImage.getHeight();
					mImageViewWidth = (int)((float)adjustImage.getHeight()*((float)mWidth/(float)mHeight));
				}

				// offset of the centred image inside the view
				if (imageViewRatio > imageSizeRatio)
				{
					// image used all the height ->
					float imageViewWidthCalculated = (float)(adjustImage.getHeight()*mWidth)/(float)mHeight;
					int width = (int)(adjustImage.getWidth() - imageViewWidthCalculated);
					width = width/2;

					mImageViewX = mImageViewX + width;
				} else
				{
					// image used all the width ->
					float imageViewHeightCalculated = (float)(adjustImage.getWidth()*mHeight)/(float)mWidth;
					int height = (int)(adjustImage.getHeight() - imageViewHeightCalculated);
					height = height/2;

					mImageViewY = mImageViewY + height;
				}
			}

			// Touches outside the displayed image, or exactly on its outline, are ignored.
			if ((activityPointX > mImageViewX) && (activityPointY > mImageViewY) && (activityPointX < (mImageViewX + mImageViewWidth)) && (activityPointY < (mImageViewY + mImageViewHeight)))
			{
				// Screen to bitmap: in the example above, a touch 540 px right of the image's left
				// edge maps to 540 * 1000 / 1080 = 500.
				int scaledPointX = ((activityPointX-mImageViewX)*mWidth)/mImageViewWidth;
				int scaledPointY = ((activityPointY-mImageViewY)*mHeight)/mImageViewHeight;

				// Clamp so that later indexing with the point stays inside the bitmap.
				scaledPointX = Math.max(scaledPointX, 0);
				scaledPointY = Math.max(scaledPointY, 0);
				scaledPointX = Math.min(scaledPointX, mWidth-1);
				scaledPointY = Math.min(scaledPointY, mHeight-1);

				if (mFilter == EnumFilters.SCALE)
				{
					int pointIndex = findAndSetNearestPoint_Scale(scaledPointX, scaledPointY);

					// A result of 0 means no handle was near, and nothing is redrawn.
					if (pointIndex > 0)
					{
						// Rebuild the picture under the frame: recreate the shrunken image at the
						// new rectangle size, draw it on black through mScaleCanvas, then capture
						// it as the new input.
						mScaleX = mScaleX1;
						mScaleY = mScaleY1;

						mScaleWidth = mScaleX2 - mScaleX1;
						mScaleHeight = mScaleY2 - mScaleY1;

						mTmpScaleBmp.recycle();
						mTmpScaleBmp = Bitmap.createScaledBitmap(Image.getInstance().getOriginalBitmap(), mScaleWidth, mScaleHeight, true);

						mWorkingBitmap.eraseColor(0xff000000);

						mScaleCanvas.drawBitmap(mTmpScaleBmp, mScaleX, mScaleY, null);

						mWorkingBitmap.getPixels(mWorkingInputPixels, 0, mWidth, 0, 0, mWidth, mHeight);

						scaleDrawArea();

						ImageView adjustImage = (ImageView)findViewById(R.id.adjust_preview);
						mWorkingBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
						adjustImage.setImageBitmap(mWorkingBitmap);
					}
				}

				if (mFilter == EnumFilters.TRIM)
				{
					int pointIndex = findAndSetNearestPoint_Trim(scaledPointX, scaledPointY);

					// Trim only redraws the frame, because its input pixels never change.
					if (pointIndex > 0)
					{
						trimDrawArea();

						ImageView adjustImage = (ImageView)findViewById(R.id.adjust_preview);
						mWorkingBitmap.setPixels(mWorkingOutputPixels, 0, mWidth, 0, 0, mWidth, mHeight);
						adjustImage.setImageBitmap(mWorkingBitmap);
					}
				}
			}
		}

		return true;
	}

	// returns index of the touched handle (1-8), 20 for the centre, 0 when no handle is near
	private int findAndSetNearestPoint_Scale(int pointX, int pointY)
	{
		// Handles are numbered clockwise from the top-left: 1, 2, 3 along the top, 4 right middle,
		// 5, 6, 7 along the bottom, 8 left middle; the centre is (point2X, point4Y).
		int point1X = mScaleX1; // left x
		int point3X = mScaleX2;
		int point2X = (point3X-point1X)/2+point1X;

		int point1Y = mScaleY1;
		int point4Y = (mScaleY2-mScaleY1)/2+mScaleY1;
		int point6Y = mScaleY2;

		int minimalDistancePoint = 20;
		// Only handles closer than a fifth of the shorter side qualify; the strict comparison
		// keeps the earlier handle on a tie, and distances are truncated to whole pixels.
		int minimalDistance = mShorterSide / 5; // sensitivity of the touch, the number can be tuned
		int minimalDistanceN = 0;

		int distance;

		distance = Math.abs(point1X - pointX);
		distance = distance * distance;
		int distanceY = Math.abs(point1Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 1;
		}

		distance = Math.abs(point2X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point1Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 2;
		}

		distance = Math.abs(point3X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point1Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 3;
		}

		distance = Math.abs(point3X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point4Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 4;
		}

		distance = Math.abs(point3X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point6Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 5;
		}

		distance = Math.abs(point2X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point6Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 6;
		}

		distance = Math.abs(point1X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point6Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 7;
		}

		distance = Math.abs(point1X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point4Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 8;
		}

		distance = Math.abs(point2X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point4Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		// The centre wins only if it is strictly closer than the best handle, or closer than the
		// radius when no handle qualified.
		if (minimalDistance > distance)
		{
			minimalDistanceN = minimalDistancePoint; // centre touched
		}

		if (minimalDistanceN != minimalDistancePoint)
		{
			switch (minimalDistanceN)
			{
				case 1:
				{
					// An edge moves only if checkNewValue accepts its distance to the old opposite
					// edge. The new edge sits 3 px beyond the touch, and the opposite edge mirrors
					// it about the image centre: on a 1000-wide image a touch at x = 150 gives X1
					// = 147 and X2 = 853.
					if (checkNewValue(pointX, point3X)) { mScaleX1 = pointX - 3; mScaleX2 = mWidth - mScaleX1; }
					if (checkNewValue(pointY, point6Y)) { mScaleY1 = pointY - 3; mScaleY2 = mHeight - mScaleY1; }

					break;
				}

				case 2:
				{
					if (checkNewValue(pointY, point6Y)) { mScaleY1 = pointY - 3; mScaleY2 = mHeight - mScaleY1; }

					break;
				}

				case 3:
				{
					// Right-side handles mirror the other way: a touch at x = 850 on a 1000-wide
					// image gives X2 = 853 and X1 = 147.
					if (checkNewValue(point1X, pointX)) { mScaleX2 = pointX + 3; mScaleX1 = mWidth - mScaleX2; }
					if (checkNewValue(pointY, point6Y)) { mScaleY1 = pointY - 3; mScaleY2 = mHeight - mScaleY1; }

					break;
				}

				case 4:
				{
					if (checkNewValue(point1X, pointX)) { mScaleX2 = pointX + 3; mScaleX1 = mWidth - mScaleX2; }

					break;
				}

				case 5:
				{
					if (checkNewValue(point1X, pointX)) { mScaleX2 = pointX + 3; mScaleX1 = mWidth - mScaleX2; }
					if (checkNewValue(point1Y, pointY)) { mScaleY2 = pointY + 3; mScaleY1 = mHeight - mScaleY2; }

					break;
				}

				case 6:
				{
					if (checkNewValue(point1Y, pointY)) { mScaleY2 = pointY + 3; mScaleY1 = mHeight - mScaleY2; }

					break;
				}

				case 7:
				{
					if (checkNewValue(pointX, point3X)) { mScaleX1 = pointX - 3; mScaleX2 = mWidth - mScaleX1; }
					if (checkNewValue(point1Y, pointY)) { mScaleY2 = pointY + 3; mScaleY1 = mHeight - mScaleY2; }

					break;
				}

				case 8:
				{
					if (checkNewValue(pointX, point3X)) { mScaleX1 = pointX - 3; mScaleX2 = mWidth - mScaleX1; }

					break;
				}

			}
		} else
		{
			// centre touched: reset to the initial rectangle
			mScaleWidth = mWidth / 5 * 4;
			// Touching the centre restores the rectangle set in onCreate.
			mScaleHeight = mHeight / 5 * 4;
			mScaleX = (mWidth - mScaleWidth) / 2;
			mScaleY = (mHeight - mScaleHeight) / 2;

			mScaleX1 = mScaleX;
			mScaleY1 = mScaleY;
			mScaleX2 = mScaleX1 + mScaleWidth;
			mScaleY2 = mScaleY1 + mScaleHeight;
		}

		// The clamps keep every corner a valid pixel index for scaleDrawArea; a mirrored edge of
		// exactly mWidth is pulled back to mWidth - 1.
		mScaleX1 = Math.max(mScaleX1, 0);
		mScaleY1 = Math.max(mScaleY1, 0);
		mScaleX2 = Math.min(mScaleX2, mWidth-1);
		mScaleY2 = Math.min(mScaleY2, mHeight-1);

		// Callers treat any non-zero result, including 20 for the centre, as a change to redraw.
		return minimalDistanceN;
	}


	/**
	 * Rebuilds mWorkingOutputPixels as a copy of the input plus a dashed frame along the four
	 * edges and short centre ticks; it indexes the corners directly, so they must lie inside the
	 * bitmap.
	 */
	private void scaleDrawArea()
	{
		int point1X = mScaleX1; // left x
		int point3X = mScaleX2;
		int point4X = (point3X-point1X)/2+point1X;

		int point4Y = (mScaleY2-mScaleY1)/2+mScaleY1;

		// center is the tick length. The dash period is 8 pixels, 4 dark then 4 light, counted
		// from the bitmap origin, so the pattern stays fixed when the frame moves.
		int center = mShorterSide/10;
		int dash = 8;

		// Start from the frame-free picture so the previous frame is erased.
		for (int t=0; t<mPixelsCount; ++t)
		{
			mWorkingOutputPixels[t] = mWorkingInputPixels[t];
		}

		// Vertical edges: columns X1 and X2 over rows Y1..Y2 inclusive.
		for (int t=mScaleY1; t<=mScaleY2; ++t)
		{
			if (((t % dash) >= 0) && ((t % dash) < dash/2))
			{
				mWorkingOutputPixels[mScaleX1+t*mWidth] = 0xa0404040;
				mWorkingOutputPixels[mScaleX2+t*mWidth] = 0xa0404040;

				// centre line near the edges and as a cross in the middle
				if ((t < (mScaleY1 + center)) || (t > (mScaleY2 - center)) || ((t > (point4Y - center)) && (t < (point4Y + center))))
				{
					// The middle column is drawn only near the top and bottom edges and around the
					// middle row, giving two edge ticks and the vertical arm of a centre cross.
					mWorkingOutputPixels[point4X+t*mWidth] = 0xa0404040;
				}
			} else
			{
				mWorkingOutputPixels[mScaleX1+t*mWidth] = 0xb0ffffff;
				mWorkingOutputPixels[mScaleX2+t*mWidth] = 0xb0ffffff;

				if ((t < (mScaleY1 + center)) || (t > (mScaleY2 - center)) || ((t > (point4Y - center)) && (t < (point4Y + center))))
				{
					mWorkingOutputPixels[point4X+t*mWidth] = 0xb0ffffff;
				}
			}
		}

		// The horizontal edges repeat the same pattern along rows Y1 and Y2 and the middle row.
		for (int t=mScaleX1; t<=mScaleX2; ++t)
		{
			if (((t % dash) >= 0) && ((t % dash) < (dash / 2)))
			{
				mWorkingOutputPixels[t+mScaleY1*mWidth] = 0xa0404040;
				mWorkingOutputPixels[t+mScaleY2*mWidth] = 0xa0404040;

				if ((t < (mScaleX1 + center)) || (t > (mScaleX2 - center)) || ((t > (point4X - center)) && (t < (point4X + center))))
				{
					mWorkingOutputPixels[t+point4Y*mWidth] = 0xa0404040;
				}
			} else
			{
				mWorkingOutputPixels[t+mScaleY1*mWidth] = 0xb0ffffff;
				mWorkingOutputPixels[t+mScaleY2*mWidth] = 0xb0ffffff;

				if ((t < (mScaleX1 + center)) || (t > (mScaleX2 - center)) || ((t > (point4X - center)) && (t < (point4X + center))))
				{
					mWorkingOutputPixels[t+point4Y*mWidth] = 0xb0ffffff;
				}
			}
		}
	}

	// returns index of the touched handle (1-8), 20 when the whole rectangle was dragged, 0 when no handle is near
	private int findAndSetNearestPoint_Trim(int pointX, int pointY)
	{
		// Same handle numbering and search as findAndSetNearestPoint_Scale, but edges move
		// independently, 8 px beyond the touch, and touching the centre drags the whole rectangle.
		int point1X = mTrimX1; // left x
		int point3X = mTrimX2;
		int point2X = (point3X-point1X)/2+point1X;

		int point1Y = mTrimY1;
		int point4Y = (mTrimY2-mTrimY1)/2+mTrimY1;
		int point6Y = mTrimY2;

		// Half spans are kept for a centre drag, so an odd span loses one pixel: X1 = 100 and X2 =
		// 501 give deltaW 200, and a drag to x = 400 yields 200..600.
		int deltaW = (point3X-point1X)/2;
		int deltaH = (mTrimY2-mTrimY1)/2;

		int minimalDistancePoint = 20;
		int minimalDistance = mShorterSide / 5; // sensitivity of the touch, the number can be tuned
		int minimalDistanceN = 0;

		int distance;

		distance = Math.abs(point1X - pointX);
		distance = distance * distance;
		int distanceY = Math.abs(point1Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 1;
		}

		distance = Math.abs(point2X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point1Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 2;
		}

		distance = Math.abs(point3X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point1Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 3;
		}

		distance = Math.abs(point3X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point4Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 4;
		}

		distance = Math.abs(point3X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point6Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 5;
		}

		distance = Math.abs(point2X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point6Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 6;
		}

		distance = Math.abs(point1X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point6Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 7;
		}

		distance = Math.abs(point1X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point4Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistance = distance;
			minimalDistanceN = 8;
		}

		distance = Math.abs(point2X - pointX);
		distance = distance * distance;
		distanceY = Math.abs(point4Y - pointY);
		distanceY = distanceY * distanceY;
		distance = (int) Math.sqrt(distance + distanceY);

		if (minimalDistance > distance)
		{
			minimalDistanceN = minimalDistancePoint; // whole rectangle moved
		}

		if (minimalDistanceN != minimalDistancePoint)
		{
			switch (minimalDistanceN)
			{
				case 1:
				{
					// Only the touched edges move; unlike scaling, the opposite edge stays where
					// it was.
					if (checkNewValue(pointX, point3X)) { mTrimX1 = pointX - 8; }
					if (checkNewValue(pointY, point6Y)) { mTrimY1 = pointY - 8; }

					break;
				}

				case 2:
				{
					if (checkNewValue(pointY, point6Y)) { mTrimY1 = pointY - 8; }

					break;
				}

				case 3:
				{
					if (checkNewValue(point1X, pointX)) { mTrimX2 = pointX + 8; }
					if (checkNewValue(pointY, point6Y)) { mTrimY1 = pointY - 8; }

					break;
				}

				case 4:
				{
					if (checkNewValue(point1X, pointX)) { mTrimX2 = pointX + 8; }

					break;
				}

				case 5:
				{
					if (checkNewValue(point1X, pointX)) { mTrimX2 = pointX + 8; }
					if (checkNewValue(point1Y, pointY)) { mTrimY2 = pointY + 8; }

					break;
				}

				case 6:
				{
					if (checkNewValue(point1Y, pointY)) { mTrimY2 = pointY + 8; }

					break;
				}

				case 7:
				{
					if (checkNewValue(pointX, point3X)) { mTrimX1 = pointX - 8; }
					if (checkNewValue(point1Y, pointY)) { mTrimY2 = pointY + 8; }

					break;
				}

				case 8:
					if (checkNewValue(pointX, point3X)) { mTrimX1 = pointX - 8; }

					break;
			}
		} else
		{
			// whole rectangle movement
			int newTrimRectX1 = pointX - deltaW;
			int newTrimRectX2 = pointX + deltaW;
			int newTrimRectY1 = pointY - deltaH;
			int newTrimRectY2 = pointY + deltaH;

			// each axis moves only when its new values fit into the bitmap area
			if ((newTrimRectX1 >= 0) && (newTrimRectX2 < mWidth))
			{
				// An axis that would leave the bitmap keeps its old position, so a drag against
				// one border still moves the rectangle along the other axis.
				mTrimX1 = newTrimRectX1;
				mTrimX2 = newTrimRectX2;
			}

			if ((newTrimRectY1 >= 0) && (newTrimRectY2 < mHeight))
			{
				mTrimY1 = newTrimRectY1;
				mTrimY2 = newTrimRectY2;
			}
		}

		// These clamps cover handle moves, whose 8 px offset can push an edge past the bitmap.
		mTrimX1 = Math.max(mTrimX1, 0);
		mTrimY1 = Math.max(mTrimY1, 0);
		mTrimX2 = Math.min(mTrimX2, mWidth-1);
		mTrimY2 = Math.min(mTrimY2, mHeight-1);

		return minimalDistanceN;
	}


	/**
	 * Draws the same dashed frame and centre ticks as scaleDrawArea over a copy of the original
	 * pixels, but switches to a second colour pair when the rectangle is nearly square.
	 */
	private void trimDrawArea()
	{
		int point1X = mTrimX1; // left x
		int point3X = mTrimX2;
		int point4X = (point3X-point1X)/2+point1X;

		int point3Y = mTrimY1;
		int point4Y = (mTrimY2-mTrimY1)/2+mTrimY1;
		int point6Y = mTrimY2;

		// Spans are measured between inclusive corners, so a crop 401 pixels wide has width 400
		// here.
		int width = Math.abs(point3X - point1X);
		int height = Math.abs(point6Y - point3Y);

		int center = mShorterSide/10;
		int dash = 8;

		for (int t=0; t<mPixelsCount; ++t)
		{
			mWorkingOutputPixels[t] = mWorkingInputPixels[t];
		}

		// the frame is highlighted when the rectangle is nearly square
		for (int t=mTrimY1; t<=mTrimY2; ++t)
		{
			// Nearly square means the spans differ by at most 3: width 400 qualifies with any
			// height from 397 to 403.
			if (((t % dash) >= 0) && ((t % dash) < dash/2))
			{
				if ((width > (height-4)) && (width < (height+4)))
				{
					mWorkingOutputPixels[mTrimX1+t*mWidth] = 0xa040a040;
					mWorkingOutputPixels[mTrimX2+t*mWidth] = 0xa040a040;
				} else
				{
					mWorkingOutputPixels[mTrimX1+t*mWidth] = 0xa0404040;
					mWorkingOutputPixels[mTrimX2+t*mWidth] = 0xa0404040;
				}

				if ((t < (mTrimY1 + center)) || (t > (mTrimY2 - center)) || ((t > (point4Y - center)) && (t < (point4Y + center))))
				{
					mWorkingOutputPixels[point4X+t*mWidth] = 0xa0404040;
				}
			} else
			{
				if ((width > (height-4)) && (width < (height+4)))
				{
					mWorkingOutputPixels[mTrimX1+t*mWidth] = 0xf02fff2f;
					mWorkingOutputPixels[mTrimX2+t*mWidth] = 0xf02fff2f;
				} else
				{
					mWorkingOutputPixels[mTrimX1+t*mWidth] = 0xb0ffffff;
					mWorkingOutputPixels[mTrimX2+t*mWidth] = 0xb0ffffff;
				}

				if ((t < (mTrimY1 + center)) || (t > (mTrimY2 - center)) || ((t > (point4Y - center)) && (t < (point4Y + center))))
				{
					mWorkingOutputPixels[point4X+t*mWidth] = 0xb0ffffff;
				}
			}
		}

		// The horizontal edges use the same colour choice as the vertical ones.
		for (int t=mTrimX1; t<=mTrimX2; ++t)
		{
			if (((t % dash) >= 0) && ((t % dash) < (dash / 2)))
			{
				if ((width > (height-4)) && (width < (height+4)))
				{
					mWorkingOutputPixels[t+mTrimY1*mWidth] = 0xa040a040;
					mWorkingOutputPixels[t+mTrimY2*mWidth] = 0xa040a040;
				} else
				{
					mWorkingOutputPixels[t+mTrimY1*mWidth] = 0xa0404040;
					mWorkingOutputPixels[t+mTrimY2*mWidth] = 0xa0404040;
				}

				if ((t < (mTrimX1 + center)) || (t > (mTrimX2 - center)) || ((t > (point4X - center)) && (t < (point4X + center))))
				{
					mWorkingOutputPixels[t+point4Y*mWidth] = 0xa0404040;
				}
			} else
			{
				if ((width > (height-4)) && (width < (height+4)))
				{
					mWorkingOutputPixels[t+mTrimY1*mWidth] = 0xf02fff2f;
					mWorkingOutputPixels[t+mTrimY2*mWidth] = 0xf02fff2f;
				} else
				{
					mWorkingOutputPixels[t+mTrimY1*mWidth] = 0xb0ffffff;
					mWorkingOutputPixels[t+mTrimY2*mWidth] = 0xb0ffffff;
				}

				if ((t < (mTrimX1 + center)) || (t > (mTrimX2 - center)) || ((t > (point4X - center)) && (t < (point4X + center))))
				{
					mWorkingOutputPixels[t+point4Y*mWidth] = 0xb0ffffff;
				}
			}
		}
	}

	/**
	 * Accepts a value only when it lies at least half the shorter side and at least 128 pixels
	 * from the other; the absolute difference makes the argument order irrelevant. A shorter side
	 * of 600 gives a limit of 300, while 200 gives 128.
	 */
	private boolean checkNewValue(int val1, int val2)
	{
		// if a distance of two numbers is too small - returns false
		int diff = val2 - val1;
		if (Math.abs(diff) < (mShorterSide/2)) { return false; }
		if (Math.abs(diff) < 128) { return false; }

		return true;
	}
}

/*
 * Hosts two editing modes over the image held by the Image singleton: tapping to warp it (morph),
 * and painting a grayscale selection mask in which brighter gray means more strongly selected.
 * onCreate reads the mode from the intent, copies the original bitmap into InputPixelContainer and
 * shows the buttons for that mode. onTouchEvent maps screen touches to image pixels and sends them
 * to a morph, to brush dabs, or to two-tap rectangle and ellipse corners. Morphing reads a
 * snapshot in TmpPixelContainer and writes OutputPixelContainer, and each tap is recorded so undo
 * can replay all but the last from the input. Mask edits change the selection layer array, and the
 * preview is built by mixing that mask with a dimmed copy of the input in TmpPixelContainer.
 */
package cz.briralix.sefart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import cz.briralix.sefart.data.InputPixelContainer;
import cz.briralix.sefart.data.OutputPixelContainer;
import cz.briralix.sefart.data.TmpPixelContainer;
import cz.briralix.sefart.datatypes.EnumMorphType;
import cz.briralix.sefart.filters.ColorSpaceHSV;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.image.EnumOrientation;
import cz.briralix.sefart.image.Image;
import cz.briralix.sefart.settings.Settings;
import cz.briralix.sefart.utilities.PixelOperation;
import cz.briralix.sefart.version.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Pixel data is not kept in fields; it lives in the Image, InputPixelContainer,
 * OutputPixelContainer and TmpPixelContainer singletons, which the methods below read and
 * overwrite in place, so their sizes must all match the image width and height.
 */
public class ActivityFilterExtra extends AppCompatActivity
{
    /**
     * NONE, SHAPE, INTENSITY and HUE ignore taps on the image. RECTANGLE and ELLIPSE take two taps
     * for opposite corners. BRUSH and ERASER paint while the finger is down or dragging. INTENSITY
     * and HUE instead rebuild the whole mask from their seekbars.
     */
    private enum EnumSelectionType
    {NONE, INTENSITY, HUE, SHAPE, RECTANGLE, ELLIPSE, BRUSH, ERASER};

    /**
     * Request code used when starting the color wheel activity; onActivityResult compares against
     * it to recognise that reply.
     */
    private static final int PICK_COLOR_WHEEL_REQUEST = 31;

    //Context
    private Context mContext;
    /**
     * Taken from the intent's "intFilter" extra in onCreate. Only MORPH, ADD_SELECT_LAYER and
     * EDIT_SELECT_LAYER change what touches and the OK button do; any other value shows the
     * preview, ignores taps and just finishes on OK.
     */
    private EnumFilters mFilter;

    // threshold to consider a pixel is selected
    private final int NOT_SELECTED_INTENSITY = 12;

    // pointers
    private ActivityFilterExtra mActivity = null;

    /**
     * Screen rectangle of the image as drawn inside the preview view, after aspect-fit scaling and
     * centering. It is computed on the first touch, while width or height is still 0, and reused
     * for every later touch of this activity instance.
     */
    private int mImageViewX = 0;
    private int mImageViewY = 0;
    private int mImageViewWidth = 0;
    private int mImageViewHeight = 0;


    // randomizer
    private Random mRnd;

    //brush
    private int mBrushSize = 2;

    //Selection
    private EnumSelectionType mSelectionType = EnumSelectionType.NONE;
    /**
     * Target brightness taken from the intensity seekbar. The softness below is scaled by 1.28 to
     * give the falloff width, so the default 50 means a pixel 64 levels away from the target gets
     * no selection.
     */
    private int mSelectionIntensity = 128; // 128
    private int mSelectionSoftnessIntensity = 50; // 50

    /**
     * Hue center, tolerance and softness from the hue seekbars.
     * generateSelectionLayerFromIntensityAndHue turns them into four hue boundaries wrapped into
     * 0..359.
     */
    private int mSelectionHue = 128; // 128
    private int mSelectionToleranceHue = 50; // 50
    private int mSelectionSoftnessHue = 50; // 50

    /**
     * Shape corners in image pixels; -1 means unset. X1 set while X2 is still -1 means the first
     * corner is placed and the next tap completes the shape. After that tap X1 <= X2 and Y1 <= Y2
     * always hold.
     */
    private int mSelectionShapeX1 = -1;
    private int mSelectionShapeX2 = -1;
    private int mSelectionShapeY1 = -1;
    private int mSelectionShapeY2 = -1;
    /**
     * Hardness as a percent 0..100 from the hardness seekbar. It sets how wide the soft border of
     * shapes is, and also the falloff of the selection brush and eraser dabs in drawBrush.
     */
    private int mSelectionHardnessShape = 50;

    // number of the edited selection layer, values <= 0 are invalid
    private int mSelectionLayerNumber = 1;


    //Morph
    private EnumMorphType mMorphType = EnumMorphType.UP;
    /**
     * Morph taps in the order they were applied. Undo rebuilds the output by replaying this list
     * from the untouched input, and OK reports success only when the list is non-empty.
     */
    private List<cMorphStep> mMorphList;
    /**
     * Type and opacity codes handed to drawBrush. Type 1 with opacity 4 stamps the brush color as
     * is; the selection brush and eraser buttons switch these to 10 and 11.
     */
    private int mBrushType = 1;
    private int mBrushOpacity = 4;

    /**
     * Becomes true on a brush or eraser ACTION_DOWN inside the image, and ACTION_MOVE events only
     * paint while it is true. The shape button sets it back to false.
     */
    private boolean mDrawing = false;
    /**
     * The last dab position starts far outside any image, so the first dab's distance is always
     * large enough to draw and too large to trigger the gap-filling dab.
     */
    private int mLastX = -1000;
    private int mLastY = -1000;
    /**
     * Default mid-gray brush color; the selection brush and eraser buttons overwrite it with white
     * and black.
     */
    private int mBrushColor = 0xff808080;
    private boolean mBrushColorSelection = false;

    /**
     * The layout must be set before any findViewById below. The image orientation is matched to
     * the device before its size is read, and the mode-specific setup runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //if possible, turn off the action bar
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        // update current language
        Settings.getInstance().updateLanguage(this);

        // set layout
        setContentView(R.layout.activity_filter_extra);

        // turn off the status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set context
        mContext = this;
        mActivity = this;

        // Create randomizer
        mRnd = new Random();

        // get selected filter
        Intent intent = getIntent();
        // The extra defaults to 0 when the intent does not carry it; EnumFilters.getEnum maps the
        // number to a mode.
        int filterID = intent.getIntExtra("intFilter", 0);
        mFilter = EnumFilters.getEnum(filterID);

        //load preview
        ImageView imageView = (ImageView) findViewById(R.id.filter_filter_extra_preview);

        // These dimensions are read again after changeOrientation, and the pixel copy below uses
        // the later values.
        int w = Image.getInstance().getWidth();
        int h = Image.getInstance().getHeight();

        if(Image.getInstance().getOriginalBitmap() != null)
        {
            // Matches the image orientation to the device's current configuration before anything
            // is drawn or copied.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                Image.getInstance().changeOrientation(EnumOrientation.LANDSCAPE, this);
            }
            else
            {
                Image.getInstance().changeOrientation(EnumOrientation.PORTRAIT, this);
            }

            w = Image.getInstance().getWidth();
            h = Image.getInstance().getHeight();

            // The same bitmap is shown in the preview and copied row by row into the input buffer
            // (stride w), so the buffer must hold at least w*h ints.
            Bitmap bitmap = Image.getInstance().getOriginalBitmap();
            imageView.setImageBitmap(bitmap);

            // copy image into input pixel container buffer
            if(bitmap != null)
            {
                bitmap.getPixels(InputPixelContainer.getInstance().getPixels(), 0, w, 0, 0, w, h);
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }

        // initialize parameters
        if(mFilter == EnumFilters.MORPH)
        {
            // Size code 2 gives the ×5 radius multiplier in morphOne and the matching size
            // indicator in showBrushSizeParameters.
            mBrushSize = 2; //default brush
            // Starts empty for each session, so undo can never step back past the image this
            // activity opened with.
            mMorphList = new ArrayList<cMorphStep>();

            // show paramenters
            showBrushSizeParameters();
            showMorphTypeParameters();

            // handle undo function - free full version
            if(Version.getInstance().isFree())
            {
                // Free builds show a locked undo button and full builds the working one;
                // filterExtendUndoOnClicked checks the version again itself.
                ImageButton button = (ImageButton) findViewById(R.id.filter_ext_undo_lock);
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                ImageButton button = (ImageButton) findViewById(R.id.filter_ext_undo);
                button.setVisibility(View.VISIBLE);
            }

            // initialize tmp fields
            TmpPixelContainer.getInstance().initialize(w, h);
            // Tmp is sized for morph snapshots, and output starts as an exact copy of input, so
            // the first morph warps the unmodified image.
            OutputPixelContainer.getInstance().copyFrom(InputPixelContainer.getInstance().getPixels());
        }
        else if (mFilter == EnumFilters.ADD_SELECT_LAYER || mFilter == EnumFilters.EDIT_SELECT_LAYER)
        {
            // Shows the selection toolbar: shape, intensity, color wheel (locked in free builds),
            // inverse and clear.
            ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_shape);
            imageButton.setVisibility(View.VISIBLE);

            ImageButton imageButton2 = (ImageButton) findViewById(R.id.filter_ext_intensity);
            imageButton2.setVisibility(View.VISIBLE);

            // free full version
            if(Version.getInstance().isFree())
            {
                ImageButton imageButton3 = (ImageButton) findViewById(R.id.filter_ext_color_wheel_lock);
                imageButton3.setVisibility(View.VISIBLE);
            }
            else
            {
                ImageButton imageButton3 = (ImageButton) findViewById(R.id.filter_ext_color_wheel);
                imageButton3.setVisibility(View.VISIBLE);
            }

            ImageButton imageButton4 = (ImageButton) findViewById(R.id.filter_ext_inverse);
            imageButton4.setVisibility(View.VISIBLE);

            ImageButton imageButton5 = (ImageButton) findViewById(R.id.filter_ext_clear);
            imageButton5.setVisibility(View.VISIBLE);

            if(mFilter == EnumFilters.ADD_SELECT_LAYER)
            {
                // A new layer is created if needed and then cleared to black, so an added layer
                // starts with nothing selected.
                if(Image.getInstance().getSelectionLayer1() == null || Image.getInstance().getSelectionLayer1Array() == null)
                {
                    Image.getInstance().createSelectionLayer1Bitmap();
                }
                clearSelectionLayer();
            }
            else // mFilter == EnumFilters.EDIT_SELECT_LAYER
            {
                // Editing keeps whatever the existing layer array holds and only creates an empty
                // one when none exists, then shows it over the dimmed image.
                mSelectionLayerNumber = 1;

                if(Image.getInstance().getSelectionLayer1() == null || Image.getInstance().getSelectionLayer1Array() == null)
                {
                    Image.getInstance().createSelectionLayer1Bitmap();
                }

                showSelectionLayerWithOriginal();
            }

        }

    }

    /**
     * Only ACTION_DOWN and ACTION_MOVE are acted on. Brush strokes use both, while morph and shape
     * corners react only to ACTION_DOWN, so dragging does not repeat them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // These coordinates are compared directly with the preview's on-screen location below,
            // so both are treated as being in the same frame.
            int mouseX = (int) event.getX();
            int mouseY = (int) event.getY();

            int w = Image.getInstance().getWidth();
            int h = Image.getInstance().getHeight();

            ImageView imageView = (ImageView) findViewById(R.id.filter_filter_extra_preview);

            // calculate rectangle of image inside the imageView
            if (mImageViewWidth == 0 || mImageViewHeight == 0)
            {
                //get the rectangle of imageView
                int[] location = new int[2];

                // Top-left of the preview view on screen; the centering offset added below moves
                // it to the top-left of the scaled image.
                imageView.getLocationOnScreen(location);

                mImageViewX = location[0];
                mImageViewY = location[1];

                //adjust to the imageView size
                double viewW = (double) imageView.getWidth();
                double viewH = (double) imageView.getHeight();
                // Comparing aspect ratios tells which side of the view the image fills. Example: a
                // 1080x1920 view (0.5625) showing a 4000x3000 image (1.333) fills the width,
                // giving a 1080x810 drawn image.
                double viewratio = viewW / viewH;
                double imageratio = (double) w / (double) h;

                // Wider-than-view images fill the width and get a scaled height; the rest fill the
                // height. Equal ratios take the else branch, which gives the same size either way.
                if (imageratio > viewratio)
                {
                    mImageViewWidth = imageView.getWidth();
                    mImageViewHeight = (int) (imageView.getWidth() * ((float) h / (float) w));
                }
                else
                {
                    mImageViewHeight = imageView.getHeight();
                    mImageViewWidth = (int) (imageView.getHeight() * ((float) w / (float) h));
                }

                // The unused space is split evenly on both sides. In the example above h2 =
                // 1080*3000/4000 = 810, so dY = (1920 - 810) / 2 = 555 pixels down from the view's
                // top.
                if (viewratio > imageratio)
                {
                    float w2 = (float) (imageView.getHeight() * w) / (float) h;
                    int dX = ((int) (imageView.getWidth() - w2)) / 2;
                    mImageViewX += dX;
                }
                else
                {
                    float h2 = (float) (imageView.getWidth() * h) / (float) w;
                    int dY = ((int) (imageView.getHeight() - h2)) / 2;
                    mImageViewY += dY;
                }
            }

            //adjust mouse x, y to image in view
            if (mouseX > mImageViewX && mouseY > mImageViewY && mouseX < (mImageViewX + mImageViewWidth) && mouseY < (mImageViewY + mImageViewHeight))
            {

                // Converts from drawn-image pixels to image pixels. In the example, a tap at
                // screen (540, 960) gives x = 540*4000/1080 = 2000 and y = (960-555)*3000/810 =
                // 1500, the image center. Touches exactly on the border fail the strict tests
                // above and are ignored.
                mouseX = (mouseX - mImageViewX) * w / mImageViewWidth;
                mouseY = (mouseY - mImageViewY) * h / mImageViewHeight;

                //////////////////////////////////////////////////////////////////////////////////////////////////////
                // draw brush
                //////////////////////////////////////////////////////////////////////////////////////////////////////
                if (event.getAction() == MotionEvent.ACTION_DOWN && (mFilter == EnumFilters.ADD_SELECT_LAYER || mFilter == EnumFilters.EDIT_SELECT_LAYER) && (mSelectionType == EnumSelectionType.BRUSH || mSelectionType == EnumSelectionType.ERASER) ||
                        (mFilter == EnumFilters.ADD_SELECT_LAYER || mFilter == EnumFilters.EDIT_SELECT_LAYER) && (mSelectionType == EnumSelectionType.BRUSH || mSelectionType == EnumSelectionType.ERASER) && mDrawing && event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // set draw
                    mDrawing = true;

                    // do draw
                    if(mouseX > 0 && mouseY > 0 && mouseX < w-1 && mouseY < h-1)
                    {
                        // calculate the distance from last drawing - to fill gaps
                        float x2 = Math.abs(mouseX - mLastX);
                        // Distance from the previous dab in image pixels. Dabs inside the
                        // outermost one-pixel frame are skipped. A new dab is stamped only after
                        // the finger has moved more than mBrushSize/2 (integer division: 4 for the
                        // brush code 9, 5 for the eraser code 10).
                        float y2 = Math.abs(mouseY - mLastY);
                        float distance= (float) Math.sqrt(x2 * x2 + y2 * y2);

                        // check distance - try the best to avoid small gaps
                        if(distance > mBrushSize / 2)
                        {
                            // remember previous position to fill the gap
                            int lastX = mLastX;
                            // The previous position is saved before mLastX/mLastY are overwritten,
                            // because the gap-filling dab below needs it.
                            int lastY = mLastY;

                            // set last pixel
                            mLastX = mouseX;
                            // When the move is longer than the size code but at most twice it, one
                            // extra dab goes halfway back. Example with size 10: from (100,100) to
                            // (112,100) gives distance 12, so a second dab lands at 112 - 6 = 106.
                            // Longer jumps are not filled.
                            mLastY = mouseY;

                            // get selection layer
                            PixelOperation selectionLayerPixels = new PixelOperation(getSelectionLayerArray(), w, h);

                            // draw brush
                            drawBrush(selectionLayerPixels, mouseX, mouseY, mBrushSize, mBrushType, mBrushOpacity, mBrushColor);

                            // only if distance is greater than mBrushSize but not greater than 2*mBrushSize - try to fill
                            if(distance > mBrushSize && distance <= mBrushSize * 2)
                            {
                                //fill pixels towards the previous position
                                drawBrush(selectionLayerPixels, mouseX - ((mouseX - lastX) / 2), mouseY - ((mouseY - lastY) / 2), mBrushSize, mBrushType, mBrushOpacity, mBrushColor);
                            }

                            // refresh layer
                            showSelectionLayerWithOriginal();
                        }
                    }
                }
                //////////////////////////////////////////////////////////////////////////////////////////////////////
                // handle morph function
                //////////////////////////////////////////////////////////////////////////////////////////////////////
                else if(event.getAction() == MotionEvent.ACTION_DOWN && (mFilter == EnumFilters.MORPH || mFilter == EnumFilters.ADD_SELECT_LAYER || mFilter == EnumFilters.EDIT_SELECT_LAYER))
                {
                    // Morph taps and shape corners exclude the outermost pixel row and column, the
                    // same as the brush.
                    if(mouseX > 0 && mouseY > 0 && mouseX < w-1 && mouseY < h-1)
                    {

                        if(mFilter == EnumFilters.MORPH)
                        {
                            // morphOne records the step and warps OutputPixelContainer; the result
                            // is then handed to Image and its bitmap redisplayed.
                            morphOne(mouseX, mouseY);
                            // refresh
                            Image.getInstance().setPixels(OutputPixelContainer.getInstance().getPixels(), w, h);
                            imageView.setImageBitmap(Image.getInstance().getBitmap());
                        }
                        else //(mFilter == EnumFilters.ADD_SELECT_LAYER || mFilter == EnumFilters.EDIT_SELECT_LAYER) - specific
                        {
                            // Only rectangle and ellipse taps have an effect here. Intensity, hue,
                            // shape and none are driven by their seekbars or buttons instead.
                            if(mSelectionType == EnumSelectionType.RECTANGLE || mSelectionType == EnumSelectionType.ELLIPSE)
                            {
                                // Completes a shape when the first corner exists and the second
                                // does not. The swaps keep X1 <= X2 and Y1 <= Y2, which
                                // generateSelectionLayerFromShape needs for positive half sizes.
                                // Example: first tap (300,200), second (100,400) gives X1=100,
                                // X2=300, Y1=200, Y2=400.
                                if (mSelectionShapeX1 >= 0 && mSelectionShapeX2 < 0)
                                {
                                    // X and Y are ordered separately, so a second tap to the lower
                                    // left still yields a valid rectangle.
                                    if (mouseX < mSelectionShapeX1)
                                    {
                                        mSelectionShapeX2 = mSelectionShapeX1;
                                        mSelectionShapeX1 = mouseX;
                                    } else
                                    {
                                        mSelectionShapeX2 = mouseX;
                                    }

                                    if (mouseY < mSelectionShapeY1)
                                    {
                                        mSelectionShapeY2 = mSelectionShapeY1;
                                        mSelectionShapeY1 = mouseY;
                                    }
                                    else
                                    {
                                        mSelectionShapeY2 = mouseY;
                                    }

                                    // update selection layer
                                    generateSelectionLayerFromShape();
                                    // refresh
                                    showSelectionLayerWithOriginal();

                                }
                                else
                                {
                                    // draw cross - make changes on selection layer
                                    prepareSelectionLayerWithOriginal();

                                    // get selection layer
                                    PixelOperation selectionLayerPixels = new PixelOperation(getSelectionLayerArray(), w, h);

                                    //get tmp layer
                                    PixelOperation tmpLayerPixels = new PixelOperation(TmpPixelContainer.getInstance().getPixels(), w, h);

                                    // cross size from the shorter image side
                                    int dz = 16;
                                    // The cross arm length is the shorter image side / 16, e.g.
                                    // 187 pixels for a 4000x3000 image. The initial 16 is always
                                    // overwritten.
                                    if(w < h)
                                    {
                                        dz = w/16;
                                    }
                                    else
                                    {
                                        dz = h/16;
                                    }
                                    // This tap becomes the first corner, and clearing X2/Y2 makes
                                    // the next tap finish the shape. A tap after a completed shape
                                    // starts a new one here, and the previous mask is kept.
                                    mSelectionShapeX1 = mouseX;
                                    mSelectionShapeY1 = mouseY;
                                    mSelectionShapeX2 = -1;
                                    mSelectionShapeY2 = -1;

                                    // note draw cross
                                    noteDrawCross(selectionLayerPixels, tmpLayerPixels, mSelectionShapeX1, mSelectionShapeY1, dz);

                                    // refresh
                                    processSelectionLayerWithOriginal();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every event is reported as consumed, including ones outside the image or of other
        // actions.
        return true;
    }

    // SELECT FUNCTION

    public void filterExtendSelectShapeOnClicked(View view)
    {
        // set new selection type
        mSelectionType = EnumSelectionType.SHAPE;
        //reset drawing
        mDrawing = false;

        // set parameters and show
        hideAllSelectParameters();
        // The hardness seekbar and the rectangle, ellipse, brush and eraser choices are shown
        // together. The mode stays SHAPE, which ignores taps, until one of those four is picked.
        showHardnessSelector();
        showSelectionShapeParameters();

        // get seekbars and set min max parameters
        SeekBar seekBar = (SeekBar) findViewById(R.id.filter_ext_hardness_selector_seekbar);

        // set change reaction
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // nothing to do
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Replaces any earlier listener on the hardness seekbar. It redraws only once a shape
            // has both corners, so moving the slider before the second tap just stores the value.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // set changed value
                mSelectionHardnessShape = progress;

                // only if already drawing
                if (mSelectionShapeX2 >= 0)
                {
                    // update selection layer
                    generateSelectionLayerFromShape();

                    // refresh
                    showSelectionLayerWithOriginal();
                }
            }
        });

        // set default values
        mSelectionHardnessShape = seekBar.getProgress();

        // clear all
        resetSelectionShape();
        // refresh
        showSelectionLayerWithOriginal();
    }

    /**
     * Shows the intensity and softness seekbars and takes over their listeners. The softness
     * seekbar is shared with hue mode, so it drives whichever mode was clicked last.
     */
    public void filterExtendSelectIntensityOnClicked(View view)
    {
        // set new selection type
        mSelectionType = EnumSelectionType.INTENSITY;

        // set parameters and show
        hideAllSelectParameters();
        // Everything is hidden first so only this mode's two seekbars remain visible.
        showSoftnessSelector();
        showIntensitySelector();

        // get seekbars and set min max parameters
        SeekBar seekBarIntensity = (SeekBar) findViewById(R.id.filter_ext_intensity_selector_seekbar);

        // set change reaction
        seekBarIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // nothing to do
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Each slider move recomputes the whole mask from the original image, so earlier brush
            // or shape edits are replaced.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // set changed value
                mSelectionIntensity = progress;

                // update selection layer
                generateSelectionLayerFromIntensityAndHue();

                // refresh
                showSelectionLayerWithOriginal();
            }
        });

        // set default values
        mSelectionIntensity = seekBarIntensity.getProgress();

        // get seekbars and set min max parameters
        SeekBar seekBarSoftness = (SeekBar) findViewById(R.id.filter_ext_softness_selector_seekbar);

        // set change reaction
        seekBarSoftness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // nothing to do
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Softness is stored separately from hue softness, so switching modes brings back each
            // mode's own value, pushed into the shared seekbar below.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // set changed value
                mSelectionSoftnessIntensity = progress;

                // update selection layer
                generateSelectionLayerFromIntensityAndHue();

                // refresh
                showSelectionLayerWithOriginal();
            }
        });

        // set default values
        seekBarSoftness.setProgress(mSelectionSoftnessIntensity);

        // update selection layer
        generateSelectionLayerFromIntensityAndHue();

        // refresh
        showSelectionLayerWithOriginal();
    }

    /**
     * In free builds only a toast is shown, and the previous mode and seekbars stay as they were.
     */
    public void filterExtendSelectHueOnClicked(View view)
    {
        // free version
        if(Version.getInstance().isFree())
        {
            // The mask and the current selection mode are left unchanged.
            Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // set new selection type
            mSelectionType = EnumSelectionType.HUE;

            // set parameters and show
            hideAllSelectParameters();
            // Softness, tolerance and hue seekbars are shown together; tolerance and softness both
            // widen the selected hue band.
            showSoftnessSelector();
            showToleranceSelector();
            showHueSelector();

            // get seekbars and set min max parameters
            SeekBar seekBarHue = (SeekBar) findViewById(R.id.filter_ext_hue_selector_seekbar);

            // set change reaction
            seekBarHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // nothing to do
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                // The hue value comes straight from the seekbar's progress and is used as a center
                // in degrees, with wraparound at 360 applied later.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // set changed value
                    mSelectionHue = progress;

                    // update selection layer
                    generateSelectionLayerFromIntensityAndHue();

                    // refresh
                    showSelectionLayerWithOriginal();
                }
            });

            // set default values
            mSelectionHue = seekBarHue.getProgress();

            // get seekbars and set min max parameters
            SeekBar seekBarHueTolerance = (SeekBar) findViewById(R.id.filter_ext_tolerance_selector_seekbar);

            // set change reaction
            seekBarHueTolerance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // nothing to do
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                // Tolerance sets the inner band where hue is fully selected; see the sMin
                // computation in generateSelectionLayerFromIntensityAndHue.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // set changed value
                    mSelectionToleranceHue = progress;

                    // update selection layer
                    generateSelectionLayerFromIntensityAndHue();

                    // refresh
                    showSelectionLayerWithOriginal();
                }
            });

            // set default values
            seekBarHueTolerance.setProgress(mSelectionToleranceHue);

            // get seekbars and set min max parameters
            SeekBar seekBarHueSoftness = (SeekBar) findViewById(R.id.filter_ext_softness_selector_seekbar);

            // set change reaction
            seekBarHueSoftness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // nothing to do
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                // Setting the stored softness back into the seekbar below runs this listener only
                // if the value actually changes, which is standard SeekBar behavior; the explicit
                // regenerate after it covers the case where it does not.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // set changed value
                    mSelectionSoftnessHue = progress;

                    // update selection layer
                    generateSelectionLayerFromIntensityAndHue();

                    // refresh
                    showSelectionLayerWithOriginal();
                }
            });

            // set default values
            seekBarHueSoftness.setProgress(mSelectionSoftnessHue);

            // update selection layer
            generateSelectionLayerFromIntensityAndHue();
            // refresh
            showSelectionLayerWithOriginal();
        }
    }

    /**
     * The mode is set to NONE afterwards, so taps do nothing until another tool is chosen.
     */
    public void filterExtendSelectInverseOnClicked(View view)
    {
        hideAllSelectParameters();

        // invert
        inverseSelectionLayer();

        // refresh
        showSelectionLayerWithOriginal();

        // set selection type to none
        mSelectionType = EnumSelectionType.NONE;
    }

    /**
     * Clears the mask to black, forgets any pending corner and disables taps until a tool is
     * chosen.
     */
    public void filterExtendSelectClearOnClicked(View view)
    {
        hideAllSelectParameters();

        // clear selection layer
        clearSelectionLayer();
        // reset shape parameters
        resetSelectionShape();
        // set selection type to none
        mSelectionType = EnumSelectionType.NONE;
        // refresh
        showSelectionLayerWithOriginal();
    }

    /**
     * Opens the four size choices. They set the size code, which scales the morph radius in morph
     * mode and the dab radius for the code-based brush.
     */
    public void filterExtendBrushSizeOnClicked(View view)
    {
        // reset color selection
        mBrushColorSelection = false;

        // set parameters and show
        hideAllSelectParameters();
        showBrushSizeSelectParameters();
    }

    /**
     * Offers the two color options: the color wheel activity or setting the brush color flag.
     */
    public void filterExtendColorOnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();
        showColorTypeSelectParameters();
    }


    /**
     * Opens the morph type choices; showMorphTypeSelectParameters picks the locked variants for
     * free builds.
     */
    public void filterExtendMorphTypeOnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();
        showMorphTypeSelectParameters();
    }

    /**
     * Undo only applies in morph mode; selection modes have no undo here.
     */
    public void filterExtendUndoOnClicked(View view)
    {
        if(mFilter == EnumFilters.MORPH)
        {
            // Free builds get a toast combining two strings, and the step list is left untouched.
            if (Version.getInstance().isFull())
            {
                morphUndo();
            }
            else
            {
                Toast.makeText(this, getResources().getString(R.string.undo) + " " + getResources().getString(R.string.post_not_available), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the mode-specific result handling, then always finishes, whatever the outcome.
     */
    public void filterExtendOKOnClicked(View view)
    {
        // The last-used filter is first reset to NONE and set back to MORPH only if at least one
        // step was applied. With no steps no result is set, so the caller gets the default
        // canceled result.
        if(mFilter == EnumFilters.MORPH)
        {
            //to clear the last effect
            FilterProcess.getInstance().forceLastUsed(EnumFilters.NONE);

            // A non-empty list means OutputPixelContainer and Image already hold the warped pixels
            // from the touch handler.
            if(mMorphList != null && mMorphList.size() > 0)
            {
                setResult(Activity.RESULT_OK);

                //rememnber the last effect - to allow forward redo/undo
                FilterProcess.getInstance().forceLastUsed(EnumFilters.MORPH);
            }
        }

        // The Settings flag records whether any mask pixel reaches the threshold. The layer bitmap
        // is rebuilt from the mask array only when it does, because the preview left the bitmap
        // holding the dimmed composite. The same fixed result code is set in both cases.
        if(mFilter == EnumFilters.ADD_SELECT_LAYER || mFilter == EnumFilters.EDIT_SELECT_LAYER)
        {
            // check selection layer
            if(checkSelectionLayer())
            {
                // store selected layer
                Settings.getInstance().setSelectionLayer1(true);

                // update selection layer bitmap
                Image.getInstance().setSelectionLayer1BitmapFromArray();
            }
            else
            {
                // in case that we have empty selection layer
                Settings.getInstance().setSelectionLayer1(false);
            }
            // set selection mode result
            setResult(-16777215);
        }

        // finish the activity
        finish();
    }

    /**
     * Only delegates to the default behavior, which sets no result. Morph taps have already passed
     * their output pixels to Image.setPixels.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // SHAPE SELECTION FUNCTION

    // PUBLIC METHODS


    // shape methods

    public void filterExtendSelectionRectangleOnClicked(View view)
    {
        // hide prevous shape parameters
        hideSelectionShapeParameters();
        // Hides the four shape buttons but keeps the corner state, so a first corner placed in
        // ellipse mode is completed as a rectangle.
        mSelectionType = EnumSelectionType.RECTANGLE;
    }


    /**
     * Ellipse mode draws ovals in generateSelectionLayerFromShape instead of rounded rectangles.
     */
    public void filterExtendSelectionEllipseOnClicked(View view)
    {
        // hide prevous shape parameters
        hideSelectionShapeParameters();
        mSelectionType = EnumSelectionType.ELLIPSE;
    }

    /**
     * Selection brush preset: mask dabs that can only brighten, using the shape hardness for their
     * falloff.
     */
    public void filterExtendSelectionBrushOnClicked(View view)
    {
        // hide prevous shape parameters
        hideSelectionShapeParameters();
        mSelectionType = EnumSelectionType.BRUSH;

        // set brush parameters
        mBrushSize = 9;
        // Size code 9 gives a radius of 86 in drawBrush. Type 10 is the brightening selection dab,
        // and opacity 4 sets its opacity to 1.0.
        mBrushType = 10;
        mBrushOpacity = 4;
        mBrushColor = 0xffffffff;
    }


    /**
     * Eraser preset: mask dabs that can only darken.
     */
    public void filterExtendSelectionEraserOnClicked(View view)
    {
        // hide prevous shape parameters
        hideSelectionShapeParameters();
        mSelectionType = EnumSelectionType.ERASER;

        // set brush parameters
        mBrushSize = 10;
        // Size code 10 gives a radius of 94, and type 11 is the darkening selection dab.
        mBrushType = 11;
        mBrushOpacity = 4;
        mBrushColor = 0xff000000;
    }

    // brush size select methods

    public void filterExtendBrushSize1OnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();
        // Code 1 is the smallest: ×3 radius in morphOne and a radius of 6 in drawBrush. The
        // indicator is refreshed to show this size.
        mBrushSize = 1;
        showBrushSizeParameters();
    }

    public void filterExtendBrushSize2OnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();
        // Code 2 is the default: ×5 in morphOne and a radius of 14 in drawBrush.
        mBrushSize = 2;
        showBrushSizeParameters();
    }

    public void filterExtendBrushSize3OnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();
        // Code 3: ×8 in morphOne and a radius of 24 in drawBrush.
        mBrushSize = 3;
        showBrushSizeParameters();
    }

    public void filterExtendBrushSize4OnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();
        // Code 4 is the largest: ×12 in morphOne and a radius of 36 in drawBrush.
        mBrushSize = 4;
        showBrushSizeParameters();
    }

    /**
     * Starts the color wheel activity for a reply identified by PICK_COLOR_WHEEL_REQUEST.
     */
    public void filterColorType1OnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();

        Intent intent;

        intent = new Intent(this, ActivityColorWheel.class);
        // The current mode goes under the same "intFilter" key this activity reads, as the enum's
        // ordinal.
        intent.putExtra("intFilter", mFilter.ordinal());

        startActivityForResult(intent, PICK_COLOR_WHEEL_REQUEST);
    }

    /**
     * Sets mBrushColorSelection; filterExtendBrushSizeOnClicked clears it again.
     */
    public void filterColorType2OnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();

        // set current color for brush drawing
        mBrushColorSelection = true;
    }


    /**
     * UP is available in every build; the indicator switches to the up icon.
     */
    public void filterExtendMorphUpOnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();
        mMorphType = EnumMorphType.UP;
        showMorphTypeParameters();
    }

    /**
     * DOWN is limited to full builds; free builds get a toast and keep their current type.
     */
    public void filterExtendMorphDownOnClicked(View view)
    {
        // free version
        if(Version.getInstance().isFree())
        {
            Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // set parameters and show
            hideAllSelectParameters();
            mMorphType = EnumMorphType.DOWN;
            showMorphTypeParameters();
        }
    }

    /**
     * TWIST_LEFT is available in every build.
     */
    public void filterExtendMorphTwistLeftOnClicked(View view)
    {
        // set parameters and show
        hideAllSelectParameters();
        mMorphType = EnumMorphType.TWIST_LEFT;
        showMorphTypeParameters();
    }

    /**
     * TWIST_RIGHT is limited to full builds, like DOWN.
     */
    public void filterExtendMorphTwistRightOnClicked(View view)
    {
        // free version
        if(Version.getInstance().isFree())
        {
            Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // set parameters and show
            hideAllSelectParameters();
            mMorphType = EnumMorphType.TWIST_RIGHT;
            showMorphTypeParameters();
        }
    }



    // PROTECTED METHODS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the color wheel request code is matched; the reply's data is not read.
        if (requestCode == PICK_COLOR_WHEEL_REQUEST)
        {
            Button button = (Button) findViewById(R.id.filter_ext_color);
        }
    }

    // PRIVATE METHODS

    private void hideAllSelectParameters()
    {
        // Hides every seekbar and every pop-up choice button, including the locked free-build
        // variants, so each show method starts from an empty panel. The size and morph indicators
        // handled by hideBrushSizeParameters and hideMorphTypeParameters use other ids and stay
        // visible.
        SeekBar seekBarTolerance = (SeekBar) findViewById(R.id.filter_ext_tolerance_selector_seekbar);
        seekBarTolerance.setVisibility(View.GONE);

        SeekBar seekBarHardness = (SeekBar) findViewById(R.id.filter_ext_hardness_selector_seekbar);
        seekBarHardness.setVisibility(View.GONE);

        SeekBar seekBarSoftness = (SeekBar) findViewById(R.id.filter_ext_softness_selector_seekbar);
        seekBarSoftness.setVisibility(View.GONE);

        SeekBar seekBarIntensity = (SeekBar) findViewById(R.id.filter_ext_intensity_selector_seekbar);
        seekBarIntensity.setVisibility(View.GONE);

        SeekBar seekBarHue = (SeekBar) findViewById(R.id.filter_ext_hue_selector_seekbar);
        seekBarHue.setVisibility(View.GONE);

        ImageButton imageButtonRectangleShape = (ImageButton) findViewById(R.id.filter_ext_selection_shape_rectangle);
        imageButtonRectangleShape.setVisibility(View.GONE);

        ImageButton imageButtonEllipseShape = (ImageButton) findViewById(R.id.filter_ext_selection_shape_ellipse);
        imageButtonEllipseShape.setVisibility(View.GONE);

        ImageButton imageButtonBrushShape = (ImageButton) findViewById(R.id.filter_ext_selection_shape_brush);
        imageButtonBrushShape.setVisibility(View.GONE);

        ImageButton imageButtonEraserShape = (ImageButton) findViewById(R.id.filter_ext_selection_shape_eraser);
        imageButtonEraserShape.setVisibility(View.GONE);

        ImageButton imageButtonBrushSizeExTSmall = (ImageButton) findViewById(R.id.filter_ext_select_brush_size_ext_small);
        imageButtonBrushSizeExTSmall.setVisibility(View.GONE);

        ImageButton imageButtonBrushSizeSmall = (ImageButton) findViewById(R.id.filter_ext_select_brush_size_small);
        imageButtonBrushSizeSmall.setVisibility(View.GONE);

        ImageButton imageButtonBrushSizeMiddle = (ImageButton) findViewById(R.id.filter_ext_select_brush_size_middle);
        imageButtonBrushSizeMiddle.setVisibility(View.GONE);

        ImageButton imageButtonBrushSizeLarge = (ImageButton) findViewById(R.id.filter_ext_select_brush_size_large);
        imageButtonBrushSizeLarge.setVisibility(View.GONE);

        ImageButton imageButtonColorType1 = (ImageButton) findViewById(R.id.filter_ext_select_color_type_1);
        imageButtonColorType1.setVisibility(View.GONE);

        ImageButton imageButtonColorType2 = (ImageButton) findViewById(R.id.filter_ext_select_color_type_2);
        imageButtonColorType2.setVisibility(View.GONE);

        ImageButton imageButtonMorphUp = (ImageButton) findViewById(R.id.filter_ext_select_morph_up);
        imageButtonMorphUp.setVisibility(View.GONE);

        ImageButton imageButtonMorphDown = (ImageButton) findViewById(R.id.filter_ext_select_morph_down);
        imageButtonMorphDown.setVisibility(View.GONE);

        // free version - lock morph down
        ImageButton imageButtonMorphDownLock = (ImageButton) findViewById(R.id.filter_ext_select_morph_down_lock);
        imageButtonMorphDownLock.setVisibility(View.GONE);

        ImageButton imageButtonMorphLeft = (ImageButton) findViewById(R.id.filter_ext_select_morph_twist_left);
        imageButtonMorphLeft.setVisibility(View.GONE);

         // free version - lock morph twist left
        ImageButton imageButtonMorphLeftLock = (ImageButton) findViewById(R.id.filter_ext_select_morph_twist_left_lock);
        imageButtonMorphLeftLock.setVisibility(View.GONE);

        ImageButton imageButtonMorphRight = (ImageButton) findViewById(R.id.filter_ext_select_morph_twist_right);
        imageButtonMorphRight.setVisibility(View.GONE);

        // free version - lock morph twist right
        ImageButton imageButtonMorphRightLock = (ImageButton) findViewById(R.id.filter_ext_select_morph_twist_right_lock);
        imageButtonMorphRightLock.setVisibility(View.GONE);

    }


    /**
     * Shown only by the shape tool; hidden again by hideAllSelectParameters.
     */
    private void showHardnessSelector()
    {
        SeekBar seekBarHardness = (SeekBar) findViewById(R.id.filter_ext_hardness_selector_seekbar);
        seekBarHardness.setVisibility(View.VISIBLE);
    }


    private void showSoftnessSelector()
    {
        SeekBar seekBar = (SeekBar) findViewById(R.id.filter_ext_softness_selector_seekbar);
        seekBar.setVisibility(View.VISIBLE);
    }


    private void showToleranceSelector()
    {
        SeekBar seekBar = (SeekBar) findViewById(R.id.filter_ext_tolerance_selector_seekbar);
        seekBar.setVisibility(View.VISIBLE);
    }

    private void showHueSelector()
    {
        SeekBar seekBar = (SeekBar) findViewById(R.id.filter_ext_hue_selector_seekbar);
        seekBar.setVisibility(View.VISIBLE);
    }

    private void showIntensitySelector()
    {
        SeekBar seekBar = (SeekBar) findViewById(R.id.filter_ext_intensity_selector_seekbar);
        seekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the four shape choices under the shape tool; each choice hides them again through
     * hideSelectionShapeParameters.
     */
    private void showSelectionShapeParameters()
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_selection_shape_rectangle);
        imageButton.setVisibility(View.VISIBLE);

        ImageButton imageButton2 = (ImageButton) findViewById(R.id.filter_ext_selection_shape_ellipse);
        imageButton2.setVisibility(View.VISIBLE);

        ImageButton imageButton3 = (ImageButton) findViewById(R.id.filter_ext_selection_shape_brush);
        imageButton3.setVisibility(View.VISIBLE);

        ImageButton imageButton4 = (ImageButton) findViewById(R.id.filter_ext_selection_shape_eraser);
        imageButton4.setVisibility(View.VISIBLE);
    }

    /**
     * These are the pick buttons for a size; the single indicator showing the current size is
     * handled by showBrushSizeParameters.
     */
    private void showBrushSizeSelectParameters()
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_select_brush_size_ext_small);
        imageButton.setVisibility(View.VISIBLE);

        ImageButton imageButton2 = (ImageButton) findViewById(R.id.filter_ext_select_brush_size_small);
        imageButton2.setVisibility(View.VISIBLE);

        ImageButton imageButton3 = (ImageButton) findViewById(R.id.filter_ext_select_brush_size_middle);
        imageButton3.setVisibility(View.VISIBLE);

        ImageButton imageButton4 = (ImageButton) findViewById(R.id.filter_ext_select_brush_size_large);
        imageButton4.setVisibility(View.VISIBLE);
    }


    /**
     * Two choices: the color wheel and the brush color flag.
     */
    private void showColorTypeSelectParameters()
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_select_color_type_1);
        imageButton.setVisibility(View.VISIBLE);

        ImageButton imageButton2 = (ImageButton) findViewById(R.id.filter_ext_select_color_type_2);
        imageButton2.setVisibility(View.VISIBLE);

    }

    /**
     * Up and twist left always show the normal button; down and twist right show the lock variant
     * in free builds.
     */
    private void showMorphTypeSelectParameters()
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_select_morph_up);
        imageButton.setVisibility(View.VISIBLE);

        ImageButton imageButton2;

        // The lock variant has its own id, which hideAllSelectParameters also hides.
        if(Version.getInstance().isFree())
        {
            imageButton2 = (ImageButton) findViewById(R.id.filter_ext_select_morph_down_lock);
        }
        else
        {
            imageButton2 = (ImageButton) findViewById(R.id.filter_ext_select_morph_down);
        }

        imageButton2.setVisibility(View.VISIBLE);

        ImageButton imageButton3 = (ImageButton) findViewById(R.id.filter_ext_select_morph_twist_left);
        imageButton3.setVisibility(View.VISIBLE);

        ImageButton imageButton4;

        if(Version.getInstance().isFree())
        {
            imageButton4 = (ImageButton) findViewById(R.id.filter_ext_select_morph_twist_right_lock);
        }
        else
        {
            imageButton4 = (ImageButton) findViewById(R.id.filter_ext_select_morph_twist_right);
        }

        imageButton4.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the four shape choices, so the hardness seekbar stays usable while drawing.
     */
    private void hideSelectionShapeParameters()
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_selection_shape_rectangle);
        imageButton.setVisibility(View.GONE);

        ImageButton imageButton2 = (ImageButton) findViewById(R.id.filter_ext_selection_shape_ellipse);
        imageButton2.setVisibility(View.GONE);

        ImageButton imageButton3 = (ImageButton) findViewById(R.id.filter_ext_selection_shape_brush);
        imageButton3.setVisibility(View.GONE);

        ImageButton imageButton4 = (ImageButton) findViewById(R.id.filter_ext_selection_shape_eraser);
        imageButton4.setVisibility(View.GONE);

    }


    // BRUSH SELECTION FUNCTION

    // PRIVATE METHODS

    private void hideBrushSizeParameters()
    {
        // Hides all four indicator buttons so that exactly one can be shown for the current size.
        ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_brush_size_ext_small);
        imageButton.setVisibility(View.GONE);

        ImageButton imageButton2 = (ImageButton) findViewById(R.id.filter_ext_brush_size_small);
        imageButton2.setVisibility(View.GONE);

        ImageButton imageButton3 = (ImageButton) findViewById(R.id.filter_ext_brush_size_middle);
        imageButton3.setVisibility(View.GONE);

        ImageButton imageButton4 = (ImageButton) findViewById(R.id.filter_ext_brush_size_large);
        imageButton4.setVisibility(View.GONE);

    }
    /**
     * Shows only the indicator for size codes 1..4; the codes 9 and 10 set by the selection brush
     * and eraser leave all four hidden.
     */
    private void showBrushSizeParameters()
    {
        hideBrushSizeParameters();

        switch(mBrushSize)
        {
            case 1:
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_brush_size_ext_small);
                imageButton.setVisibility(View.VISIBLE);
                break;
            }
            case 2:
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_brush_size_small);
                imageButton.setVisibility(View.VISIBLE);
                break;
            }
            case 3:
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_brush_size_middle);
                imageButton.setVisibility(View.VISIBLE);
                break;
            }
            case 4:
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_brush_size_large);
                imageButton.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;
        }

    }


    // MORPH FUNCTION

    private void showMorphTypeParameters()
    {
        // Same pattern as the size indicator: hide all four morph icons, then show the one for
        // mMorphType.
        hideMorphTypeParameters();

        switch(mMorphType)
        {
            case UP:
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_morph_up);
                imageButton.setVisibility(View.VISIBLE);
                break;
            }
            case DOWN:
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_morph_down);
                imageButton.setVisibility(View.VISIBLE);
                break;
            }
            case TWIST_LEFT:
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_morph_left);
                imageButton.setVisibility(View.VISIBLE);
                break;
            }
            case TWIST_RIGHT:
            {
                ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_morph_right);
                imageButton.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Hides the four morph indicator icons, not the pick buttons.
     */
    private void hideMorphTypeParameters()
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.filter_ext_morph_up);
        imageButton.setVisibility(View.GONE);

        ImageButton imageButton2 = (ImageButton) findViewById(R.id.filter_ext_morph_down);
        imageButton2.setVisibility(View.GONE);

        ImageButton imageButton3 = (ImageButton) findViewById(R.id.filter_ext_morph_left);
        imageButton3.setVisibility(View.GONE);

        ImageButton imageButton4 = (ImageButton) findViewById(R.id.filter_ext_morph_right);
        imageButton4.setVisibility(View.GONE);
    }


    /**
     * Rebuilds the output from scratch: reset to input, replay every step except the last, then
     * drop the last. Example: with three steps, steps 0 and 1 are replayed and the list shrinks to
     * two. An empty list does nothing. Because morph draws new random jitter, replayed noisy areas
     * can differ slightly from before.
     */
    private void morphUndo()
    {
        // Sizes come from the input buffer, which morph also uses, so the replay and the refresh
        // agree.
        int w = InputPixelContainer.getInstance().getWidth();
        int h = InputPixelContainer.getInstance().getHeight();

        if (mMorphList != null && mMorphList.size() > 0)
        {
            // copy input image to output
            OutputPixelContainer.getInstance().copyFrom(InputPixelContainer.getInstance().getPixels());

            // The bound size()-1 leaves out the last entry, which is then removed below.
            for (int cc = 0; cc < mMorphList.size() - 1; cc++)
            {
                // morph all from input image
                morph(mMorphList.get(cc).mx, mMorphList.get(cc).my, mMorphList.get(cc).mr, mMorphList.get(cc).mMorphType);
            }

            //remove last on the list
            mMorphList.remove(mMorphList.size() - 1);

            //refresh
            ImageView imageView = (ImageView) findViewById(R.id.filter_filter_extra_preview);
            // Shows the rebuilt output the same way the touch handler does after a morph.
            Image.getInstance().setPixels(OutputPixelContainer.getInstance().getPixels(), w, h);
            imageView.setImageBitmap(Image.getInstance().getBitmap());
        }
    }

    /**
     * Records one morph step at (x, y) and applies it. The radius is the shorter image side / 28
     * times a multiplier chosen by the size code. Example: 4000x3000 gives 3000/28 = 107, so code
     * 2 gives 535 and code 4 gives 1284. A shorter side under 28 gives radius 0, and morph then
     * changes nothing.
     */
    private void morphOne(int x, int y)
    {
        int w = InputPixelContainer.getInstance().getWidth();
        int h = InputPixelContainer.getInstance().getHeight();

        // calculate radius
        int r;

        // The shorter side is used, so the effect keeps the same relative size in portrait and
        // landscape.
        if (w > h)
        {
            r = h / 28;
        }
        else
        {
            r = w / 28;
        }

        //adjust radius according to intensity
        switch (mBrushSize)
        {
            case 1:
            {
                r = r * 3;
                break;
            }
            // Codes other than 1, 3 and 4 use the ×5 multiplier of code 2.
            default:
            case 2:
            {
                r = r * 5;
                break;
            }
            case 3:
            {
                r = r * 8;
                break;
            }
            case 4:
            {
                r = r * 12;
                break;
            }
        }

        // The step is stored before it is applied, and it keeps the radius before DOWN's 0.8
        // reduction, which morph applies again on every replay.
        cMorphStep step = new cMorphStep(x, y, r, mMorphType);
        mMorphList.add(step);

        // morph one
        morph(step.mx, step.my, step.mr, step.mMorphType);
    }

    /**
     * Warps the disc of radius r around (x, y). A table holds one factor per whole-pixel distance
     * from the center. Each pixel inside the disc reads its source from the snapshot, either
     * scaled toward or away from the center, or rotated around it for the twists, and writes to
     * the output. Outside the disc nothing changes.
     */
    private void morph(int x, int y, int r, EnumMorphType morphType)
    {
        int w = InputPixelContainer.getInstance().getWidth();
        int h = InputPixelContainer.getInstance().getHeight();
        int fx = 0, fy = 0;
        int srcP = 0;
        int rr = 0;

        int cr = 0;
        int cg = 0;
        int cb = 0;
        int cc = 0;

        float offsetX = 0;
        float offsetY = 0;

        float distFromOrigo;
        float percentX, percentY;

        // A new generator is created on each call, so the jitter below differs between a tap and
        // its later replay.
        Random rnd = new Random();

        // to let the amount of change to be comparable with element/object width/height difference
        if (morphType == EnumMorphType.DOWN)
        {
            // Example: r = 535 becomes 428 for DOWN, and the table is built for that smaller
            // radius.
            r = (int) (r * 0.8f);
        }

        // copy from output to tmp
        TmpPixelContainer.getInstance().copyFrom(OutputPixelContainer.getInstance().getPixels());

        // wrap input and output pixels
        PixelOperation tmpPixels = new PixelOperation(TmpPixelContainer.getInstance().getPixels(), w, h);
        // Sources are read from the tmp snapshot taken just above, so pixels already rewritten in
        // this pass never feed later ones; all writes go to the output.
        PixelOperation outputPixels = new PixelOperation(OutputPixelContainer.getInstance().getPixels(), w, h);

        // create array of correction values per distance from the center
        float matrix[] = new float[r];

        //1. create matrix
        for (cc = 0; cc < r; cc++)
        {
            // The table has r entries indexed by integer distance 0..r-1, which is enough because
            // only pixels strictly inside the disc are visited.
            float val = 0;
            switch (morphType)
            {
                case DOWN:
                {
                    // DOWN: 1 + sin(180°·cc/r)/10 rises from 1.0 at the center to 1.1 at mid
                    // radius and falls back toward 1.0 at the rim. Values above 1 read from
                    // farther out, which pulls content inward. Since every value is at least 1.0,
                    // DOWN always takes the exact-copy branch below.
                    val = (1.0f + (float) Math.sin(Math.toRadians(180.0f * cc / (float) r)) / 10.0f);
                    break;
                }
                default:
                // The default label sits before UP, so any other morph type uses the UP curve.
                case UP:
                {
                    float minx = (float) cc;
                    // UP: with miny = (r - cc)/15, the factor is (cc - miny)/cc, or 0 when cc <=
                    // miny. Example r = 150: cc = 5 gives 0, cc = 75 gives 70/75 = 0.933, cc = 149
                    // gives about 0.9996. Factors below 1 read from nearer the center, which
                    // enlarges it.
                    float miny = ((float) r - minx) / 15f;
                    val = 0.0f;
                    if (minx > miny)
                    {
                        val = (minx - miny) / minx;
                    }
                    break;
                }
                case TWIST_LEFT:
                case TWIST_RIGHT:
                {
                    // Twist angle in degrees: 45·(1 - sin(90°·cc/r)) is 45 at the center and near
                    // 0 at the rim. Example: cc = r/2 gives 45·(1 - 0.707) ≈ 13.2.
                    val = 1.0f - (float) Math.sin(Math.toRadians(90.0f * cc / (float) r));
                    val = 45.0f * val;
                    break;
                }
            }
            // The array index is the same integer distance the pixel loop computes below as rr.
            matrix[cc] = val;
        }

        //2. find radius r and change the image
        for (fy = -r + 1; fy < r; fy++)
        {
            // The loops cover the square from -r+1 to r-1 on each axis; the test below cuts it to
            // the inside of the disc.
            for (fx = -r + 1; fx < r; fx++)
            {
                // Strictly inside the circle, so each distance used below is less than r.
                if (((fx * fx) + (fy * fy)) < (r * r))
                {
                    //find point A, B
                    distFromOrigo = (float) Math.sqrt(Math.abs(fx) * Math.abs(fx) + Math.abs(fy) * Math.abs(fy));

                    // Truncating a distance below r keeps rr within 0..r-1, a valid table index.
                    rr = Math.min(Math.max((int) (distFromOrigo), 0), r);

                    // Twists keep each pixel's distance from the center and change only its angle.
                    if (morphType == EnumMorphType.TWIST_LEFT || morphType == EnumMorphType.TWIST_RIGHT)
                    {
                        // rotate the matrix
                        float angle = (float) Math.toDegrees((float) Math.atan((float) fy / (float) fx));

                        //check if fx < 0 -> + 180 degrees
                        if (fx < 0)
                        {
                            // atan returns -90..90 degrees, so adding 180 for fx < 0 gives the
                            // full circle. fx = 0 gives ±90 through a float infinity. At the very
                            // center the angle is NaN, but the distance is 0, so the center reads
                            // itself.
                            angle += 180.0f;
                        }

                        //add matrix value - with it's direction
                        float angleShift = matrix[rr];

                        // Right twist uses the same table with the sign flipped.
                        if (morphType == EnumMorphType.TWIST_RIGHT)
                        {
                            angleShift *= -1.0f;
                        }

                        double angleAdd = angleShift + angle;

                        // rotate x,y according to angle
                        srcP = tmpPixels.getSafePixel(x + (int) (distFromOrigo * Math.cos(Math.toRadians(angleAdd))), y + (int) (distFromOrigo * Math.sin(Math.toRadians(angleAdd))));

                        // Example: (fx, fy) = (10, 0) with r = 100 uses matrix[10] = 45·(1 - sin
                        // 9°) ≈ 38°, so the source is at distance 10 and angle 38°. After
                        // truncation that is (x + 7, y + 6).
                        outputPixels.setSafePixel(x + fx, y + fy, srcP);

                    } else // morph down, morph up
                    {
                        // get point between A, B
                        percentX = matrix[rr];
                        // Both axes use the same factor, so the source is the destination offset
                        // scaled along the same ray.
                        percentY = matrix[rr];

                        // Example: matrix = 0.5 at (fx, fy) = (20, -10) reads from (x + 10, y -
                        // 5).
                        offsetX = (float) fx * percentX;
                        offsetY = (float) fy * percentY;

                        // Three bands by factor. Above 0.97 the pixel is copied exactly. From 0.01
                        // to 0.97 the source gets ±1 jitter on each axis. At 0.01 or below (the UP
                        // center) there is wider jitter and ±5 color noise, which hides the many
                        // copies of the same source pixel.
                        if (matrix[rr] > 0.97f)
                        {
                            // get pixel from point2
                            srcP = tmpPixels.getSafePixel((x + (int) offsetX), (y + (int) offsetY));

                            // set pixel aby type
                            outputPixels.setSafePixel(x + fx, y + fy, srcP);

                        }
                        else if (matrix[rr] > 0.01f) // add little randomize for others
                        {
                            // get pixel from point2 with additional random positioning
                            srcP = tmpPixels.getSafePixel((x + (int) offsetX) + (rnd.nextInt(3) - 1), (y + (int) offsetY) + (rnd.nextInt(3) - 1));

                            //set pixel aby type
                            outputPixels.setSafePixel(x + fx, y + fy, srcP);

                        }
                        else // strongly squeezed pixels - wider random offset and color noise
                        {
                            // get pixel from point2
                            if (r < 50)
                            {
                                // Jitter is ±2 pixels for radii under 50 and ±3 for larger ones.
                                srcP = tmpPixels.getSafePixel((x + (int) offsetX) + (rnd.nextInt(5) - 2), (y + (int) offsetY) + (rnd.nextInt(5) - 2));
                            }
                            else
                            {
                                srcP = tmpPixels.getSafePixel((x + (int) offsetX) + (rnd.nextInt(7) - 3), (y + (int) offsetY) + (rnd.nextInt(7) - 3));
                            }

                            // cc is reused as the noise amount after the table loop is done with
                            // it; one value in -5..5 is added to all three channels, so hue is
                            // kept.
                            cc = rnd.nextInt(11) - 5;
                            cr = (((srcP & 0x00ff0000) >> 16) + cc);
                            cg = (((srcP & 0x0000ff00) >> 8) + cc);
                            cb = ((srcP & 0x000000ff) + cc);

                            // Each channel is clamped to 0..255 before Color.rgb, which also sets
                            // full alpha.
                            cr = Math.max(cr, 0);
                            cg = Math.max(cg, 0);
                            cb = Math.max(cb, 0);

                            cr = Math.min(cr, 255);
                            cg = Math.min(cg, 255);
                            cb = Math.min(cb, 255);

                            //set pixel aby type
                            outputPixels.setSafePixel(x + fx, y + fy, Color.rgb(cr, cg, cb));

                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces each mask pixel with a gray of 255 minus the HSV value that ColorSpaceHSV reports
     * for it. The loop runs over Image width × height, and nothing happens when there is no mask
     * array.
     */
    private void inverseSelectionLayer()
    {
        ColorSpaceHSV colorSpaceHSV = new ColorSpaceHSV();

        // The count comes from the Image size, so the mask array must hold at least that many
        // entries.
        int pixelsCount = Image.getInstance().getWidth() * Image.getInstance().getHeight();

        int pixels[] = getSelectionLayerArray();

        if(pixels != null)
        {
            for (int cc = 0; cc < pixelsCount; cc++)
            {
                int intensity = 0;

                // get rgb pixel
                colorSpaceHSV.setRGB(pixels[cc]);

                // calculate color
                intensity = 255 - colorSpaceHSV.getValue();

                pixels[cc] = Color.rgb(intensity, intensity, intensity);
            }
        }
    }

    /**
     * Rebuilds the whole mask from the original bitmap, which is copied into tmp first. Each pixel
     * gets g in 0..1: intensity mode falls off linearly with distance from the target value, and
     * hue mode asks ColorSpaceHSV.isInHueRGB about a four-boundary band. g·255 is then stored as a
     * gray in the mask.
     */
    private void generateSelectionLayerFromIntensityAndHue()
    {

        ColorSpaceHSV colorSpaceHSV = new ColorSpaceHSV();

        // get image width, height
        int w = Image.getInstance().getBitmap().getWidth();
        int h = Image.getInstance().getBitmap().getHeight();

        //initialize properly the tmp and output
        if(!TmpPixelContainer.getInstance().isInitialized())
        {
            // Tmp is sized lazily here because only morph mode sets it up in onCreate.
            TmpPixelContainer.getInstance().initialize(w, h);
        }


        // copy image into tmp
        Image.getInstance().getOriginalBitmap().getPixels(TmpPixelContainer.getInstance().getPixels(), 0, w, 0, 0, w, h);

        // Tmp is used as the source for the whole pass.
        int pixels[] = TmpPixelContainer.getInstance().getPixels();
        int pixelsCount = TmpPixelContainer.getInstance().getPixelsCount();

        // base check
        if (mSelectionLayerNumber <= 0)
        {
            // A layer number of 0 or less aborts after the tmp copy and leaves the mask unchanged.
            String errorText = "generateSelectionLayer";

            Log.e(errorText, "Selection layer id 0!");
            return;
        }

        // get selection layer to draw
        int pixels1[] = getSelectionLayerArray();

        float originalValue = 0.0f;

        float sMin = 0.0f;
        float sMax = 0.0f;

        float g = 0.0f;
        int colorIndex1, colorIndex2, colorIndex3, colorIndex4;

        // get's min and max from current seekbar value
        if(mSelectionType == EnumSelectionType.INTENSITY)
        {
            // Only the upper bound matters in intensity mode: softness 50 gives sMax = 64.
            // Softness 0 gives sMax = 0, and then every pixel gets g = 0: the division yields NaN
            // or -Infinity, and the result is 0 either way.
            sMin = 0.0f;
            sMax = (float)mSelectionSoftnessIntensity * 1.28f;
        }
        else
        {
            // Hue mode: sMin is the half-width of the fully selected band and sMax the width of
            // each soft edge. Defaults 50/50 give sMin = 26 and sMax = 30.
            sMin = mSelectionToleranceHue/2.0f + 1.0f;
            sMax = 5.0f + mSelectionSoftnessHue/2.0f;
        }

        for (int cc = 0; cc < pixelsCount; cc++)
        {
            // get rgb pixel
            colorSpaceHSV.setRGB(pixels[cc]);

            // calculate color
            if(mSelectionType == EnumSelectionType.INTENSITY)
            {
                originalValue = colorSpaceHSV.getValue();
                // Example with target 128 and sMax 64: a value of 160 gives 1 - 32/64 = 0.5,
                // stored as gray 127. Values 64 or more away give 0.
                g = Math.max((1.0f - (Math.abs(originalValue - mSelectionIntensity) / sMax)), 0);
            }
            else //mSelectionType == EnumSelectionType.HUE
            {
                // The boundaries are outer-low, inner-low, inner-high and outer-high. With hue 128
                // and the defaults they are 72, 102, 154 and 184; with hue 10 the low pair wraps
                // to 314 and 344.
                colorIndex1 = (int)(mSelectionHue - sMin - sMax);
                colorIndex2 = (int)(mSelectionHue - sMin);
                if(colorIndex1 < 0)
                {
                    colorIndex1 = colorIndex1 + 360;
                }
                if(colorIndex2 < 0)
                {
                    colorIndex2 = colorIndex2 + 360;
                }
                // The upper pair wraps down by 360 the same way, so hue bands around 0/360 degrees
                // work.
                colorIndex3 = (int)(mSelectionHue + sMin);
                colorIndex4 = (int)(mSelectionHue + sMin + sMax);

                if(colorIndex3 >= 360)
                {
                    colorIndex3 = colorIndex3 - 360;
                }

                if(colorIndex4 >= 360)
                {
                    colorIndex4 = colorIndex4 - 360;
                }

                // The band test is delegated to ColorSpaceHSV with the current pixel already
                // loaded by setRGB.
                g = colorSpaceHSV.isInHueRGB(colorIndex1, colorIndex2, colorIndex3, colorIndex4);
            }

            // colorIndex2 is reused to hold the gray level g·255.
            colorIndex2 = (int)(g * 255.0f);

            pixels1[cc] = Color.rgb(colorIndex2, colorIndex2, colorIndex2);
        }

    }


    /**
     * Draws the current rectangle or ellipse into the mask with a soft border. A series of shapes,
     * each inset further, is painted from dark to light gray, and the fully inset shape is filled
     * white. Pixels outside the shape keep their mask values; inside, the new gradient replaces
     * them.
     */
    private void generateSelectionLayerFromShape()
    {
        // get image width, height
        int w = Image.getInstance().getBitmap().getWidth();
        int h = Image.getInstance().getBitmap().getHeight();

        // shape half size
        int sW = (mSelectionShapeX2 - mSelectionShapeX1)/2;
        // Half sizes are non-negative because the touch handler orders the corners.
        int sH = (mSelectionShapeY2 - mSelectionShapeY1)/2;

        // width of the soft border
        int hW = (int)(sW * (1.0f -(float)mSelectionHardnessShape/100.0f));
        // Border width is the share of the half size left after hardness. Example: sW = 100 at
        // hardness 50 gives hW = 50; hardness 100 gives 0, so the loop below draws nothing and the
        // shape is solid white.
        int hH = (int)(sH * (1.0f -(float)mSelectionHardnessShape/100.0f));

        // step of the soft border
        float hSx = Math.max((float)hW/64.0f, 1.0f);
        // The inset step is at least 1 pixel and grows so that at most about 64 rings are drawn.
        // hS is the gray increase per ring. Example: hW = 50 gives step 1 and hS = 255/50 = 5.1;
        // hW = 640 gives step 10 and hS ≈ 3.98.
        float hSy = Math.max((float)hH/64.0f, 1.0f);

        // color increase per step
        float hS = (255.0f/((float)hW/hSx));

        // base check
        if (mSelectionLayerNumber <= 0 )
        {
            String errorText = "generateSel...FromShape";
            Log.e(errorText, "Selection layer id 0!");
            return;
        }

        // The current array is pushed into the bitmap first, so the canvas draws on top of the
        // existing mask; the result is read back into the array at the end.
        Bitmap bitmap = Image.getInstance().getSelectionLayer1();
        int pixels[] = Image.getInstance().getSelectionLayer1Array();
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        Canvas canvas = null;
        if(bitmap.isMutable())
        {
            try
            {
                canvas = new Canvas(bitmap);
            } catch (OutOfMemoryError ex) {
                String errorText = "generateSel...FromShape";
                Log.e(errorText, "Bitmap is not mutable");
                return;
            }
        }

        // The paint keeps its default fill style, so each shape is filled, and later, smaller
        // shapes cover the middle of earlier ones, leaving rings of rising gray.
        Paint paint = new Paint();

        // rectangle and shape are drawn as rounded rectangle, others as oval
        boolean roundRect = mSelectionType == EnumSelectionType.RECTANGLE || mSelectionType == EnumSelectionType.SHAPE;

        float y3 = 0;
        float x3 = 0;

        // Gray starts at 5 and rises in three speeds: ×3 hS below 15, ×2 below 45, then hS. With
        // hS = 5.1 that gives 20.3, 30.5, 40.7, 50.9 and then steps of 5.1, capped at 255.
        float c2 = 5.0f;
        while(x3 < hW)
        {
            if(c2 < 15)
            {
                //effect 1
                c2 += hS * 3.0f;
            }
            else if(c2 < 45)
            {
                // effect 2
                c2 += hS * 2.0f;
            }
            else
            {
                // effect 3
                c2 += hS;
            }

            // set color
            int colorValue = Math.min((int) (c2), 255);
            paint.setColor(Color.rgb(colorValue, colorValue, colorValue));

            // Each ring is inset by the accumulated step on both sides; the loop stops once the x
            // inset reaches hW.
            RectF rectF = new RectF(mSelectionShapeX1 + x3, mSelectionShapeY1 + y3, mSelectionShapeX2 - x3, mSelectionShapeY2 - y3);

            // Rectangle and shape modes use rounded corners with radii of one eighth of the half
            // sizes (integer division); ellipse mode draws ovals.
            if(roundRect)
            {
                // Square:
                canvas.drawRoundRect(rectF, (sW/8), (sH/8), paint);
            }
            else
            {
                // Circle:
                canvas.drawOval(rectF, paint);
            }

            // The x and y insets have separate steps from hW and hH, but only the x inset ends the
            // loop.
            x3 += hSx;
            y3 += hSy;

        }

        // fully selected inside
        paint.setColor(0xffffffff);

        // The inner area left after the border is filled pure white; the bitmap is then read back
        // into the mask array row by row.
        RectF rectF = new RectF(mSelectionShapeX1 + hW, mSelectionShapeY1 + hH, mSelectionShapeX2 - hW, mSelectionShapeY2 - hH);

        if(roundRect)
        {
            // Square:
            canvas.drawRoundRect(rectF, (sW/8), (sH/8), paint);
        }
        else
        {
            // Circle:
            canvas.drawOval(rectF, paint);
        }

        // save bitmap to pixels
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

    }

    /**
     * Kept as two steps so the touch handler can draw the corner cross into tmp between them
     * without it being overwritten.
     */
    private void showSelectionLayerWithOriginal()
    {

        // update tmp layer
        prepareSelectionLayerWithOriginal();
        // update selection layer
        processSelectionLayerWithOriginal();

    }

    /**
     * Builds the preview in tmp. Mask pixels whose low byte is 12 or less show the input pixel at
     * 20% brightness; the rest show the mask gray itself. Example: input (200,100,50) under an
     * unselected pixel becomes (40,20,10).
     */
    private void prepareSelectionLayerWithOriginal()
    {
        // get image width, height
        int w = Image.getInstance().getBitmap().getWidth();
        int h = Image.getInstance().getBitmap().getHeight();

        int pixel = 0;

        //initialize properly the tmp
        if(!TmpPixelContainer.getInstance().isInitialized())
        {
            // Tmp is sized lazily, as in the generator, because only morph mode initializes it in
            // onCreate.
            TmpPixelContainer.getInstance().initialize(w, h);
        }

        // get selection layer
        int[] pixels = getSelectionLayerArray();
        int[] tmpPixels = TmpPixelContainer.getInstance().getPixels();
        int tmpPixelsCount = TmpPixelContainer.getInstance().getPixelsCount();

        for (int cc = 0; cc < tmpPixelsCount; cc++)
        {
            // Only the low (blue) byte of the mask is tested, which for the gray masks written
            // here equals the gray level.
            if ((pixels[cc] & 0xff) <= NOT_SELECTED_INTENSITY)
            {
                // non selection layer - set to 20% original
                pixel = InputPixelContainer.getInstance().getPixels()[cc];

                // to image
                tmpPixels[cc] = Color.rgb((int)(((pixel & 0x00ff0000) >> 16) * 0.2f), (int)(((pixel & 0x0000ff00) >> 8) * 0.2f), (int)((pixel & 0x000000ff) * 0.2f));

            } else
            {
                // to image - selection layer
                tmpPixels[cc] = pixels[cc];
            }
        }
    }

    /**
     * Copies tmp into the selection layer bitmap and shows it, so that bitmap holds the preview
     * composite while the array holds the real mask. OK rebuilds the bitmap from the array.
     */
    private void processSelectionLayerWithOriginal()
    {
        // get image width, height
        int w = Image.getInstance().getBitmap().getWidth();
        int h = Image.getInstance().getBitmap().getHeight();

        int[] tmpPixels = TmpPixelContainer.getInstance().getPixels();

        ImageView imageView = (ImageView) findViewById(R.id.filter_filter_extra_preview);

        // Rows are w pixels wide, matching the layout used when tmp was filled.
        Image.getInstance().getSelectionLayer1().setPixels(tmpPixels, 0, w, 0, 0, w, h);

        imageView.setImageBitmap(Image.getInstance().getSelectionLayer1());
    }


    /**
     * Black everywhere means nothing selected; the bitmap is then rebuilt from the cleared array.
     * If there is no array, only the rebuild runs.
     */
    private void clearSelectionLayer()
    {
        // get image width, height
        int w = Image.getInstance().getWidth();
        int h = Image.getInstance().getHeight();
        int pixelsCount = w * h;

        // get pixels from bitmap
        int pixels[] = Image.getInstance().getSelectionLayer1Array();

        // A missing array skips the clear, but the bitmap refresh below still runs.
        if(pixels != null)
        {
            for (int cc = 0; cc < pixelsCount; cc++)
            {
                pixels[cc] = Color.rgb(0, 0, 0);
            }
        }

        // refresh selection layer
        Image.getInstance().setSelectionLayer1BitmapFromArray();
    }

    /**
     * Returns true as soon as any mask pixel has a low byte of at least the threshold, and false
     * for a missing or all-dark mask.
     */
    private boolean checkSelectionLayer()
    {
        // get image width, height
        int w = Image.getInstance().getWidth();
        int h = Image.getInstance().getHeight();
        int pixelsCount = w * h;

        // get pixels from bitmap
        int pixels[] = Image.getInstance().getSelectionLayer1Array();

        if(pixels != null)
        {
            for (int cc = 0; cc < pixelsCount; cc++)
            {
                // The scan stops at the first qualifying pixel, so large masks with a selection
                // near the top return quickly.
                if ((pixels[cc] & 0xff) >= NOT_SELECTED_INTENSITY)
                {
                    // we found pixel above threshold - consider we have valid selection layer
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Every mask read and write goes through here, and it always returns layer 1's array.
     */
    private int[] getSelectionLayerArray()
    {
        return Image.getInstance().getSelectionLayer1Array();
    }

    /**
     * All four corners at -1 means no shape in progress; the next rectangle or ellipse tap becomes
     * a new first corner.
     */
    private void resetSelectionShape()
    {
        mSelectionShapeX1 = -1;
        mSelectionShapeY1 = -1;
        mSelectionShapeX2 = -1;
        mSelectionShapeY2 = -1;
    }


    // DRAWING METHOD
    private void drawBrush(PixelOperation pixels, int centerX, int centerY, int size, int type, int brushOpacity, int color)
    {
        // Stamps one round dab centered at (centerX, centerY) into pixels. size picks the radius,
        // type the blending, and brushOpacity the strength. Types 10 and 11 ignore color; they
        // only raise or lower the existing gray.
        float distance;
        // Color is split into channels here; its alpha is dropped except in the solid-stamp case,
        // which writes color unchanged.
        int radius = 0;
        int pixel = 0;
        Random rnd = new Random();
        float colorOpacity = 1.0f;
        float originalOpacity = 1.0f;
        int pixel_R = 0; // original background
        int pixel_G = 0;
        int pixel_B = 0;
        int color_R = (color & 0x00ff0000) >> 16;
        int color_G = (color & 0x0000ff00) >> 8;
        int color_B = (color & 0x000000ff);
        float ff, ff2;

        // brush radius
        switch(size)
        {
            // Size codes 1..4 map to radii 6, 14, 24 and 36, and codes 9 and 10 to 86 and 94. Any
            // other code falls to the default label before 2 and gets 14.
            case 1:
            {
                radius = 6;
                break;
            }
            default:
            case 2:
            {
                radius = 14;
                break;
            }
            case 3:
            {
                radius = 24;
                break;
            }
            case 4:
            {
                radius = 36;
                break;
            }
            case 9:
            {
                radius = 86;
                break;
            }
            case 10:
            {
                radius = 94;
                break;
            }
        }

        // Types 2 and 3 widen the radius by half, e.g. 14 becomes 21, to make room for their soft
        // falloff.
        if(type == 2)
        {
            radius = (int) (1.5f * radius);
        }
        else if(type == 3)
        {
            radius = (int) (1.5f * radius);
        }

        // set opacity level
        switch(brushOpacity)
        {
            // Opacity codes 1..3 give 0.1, 0.2 and 0.35 (0.15, 0.25 and 0.4 for type 3). Any other
            // code acts as 4: full opacity, or 0.85 for type 3. originalOpacity is always the
            // remainder to 1.
            case 1:
            {
                colorOpacity = 0.1f;
                if(type == 3)
                {
                    colorOpacity = 0.15f;
                }
                originalOpacity = 1.0f - colorOpacity;
                break;
            }
            case 2:
            {
                colorOpacity = 0.2f;
                if(type == 3)
                {
                    colorOpacity = 0.25f;
                }
                originalOpacity = 1.0f - colorOpacity;
                break;
            }
            case 3:
            {
                colorOpacity = 0.35f;
                if(type == 3)
                {
                    colorOpacity = 0.4f;
                }
                originalOpacity = 1.0f - colorOpacity;
                break;
            }
            default:
            case 4:
            {
                colorOpacity = 1.0f;
                if(type == 3)
                {
                    colorOpacity = 0.85f;
                }
                originalOpacity = 1.0f - colorOpacity;
                break;
            }
        }

        // Scans the half-open square from center - radius to center + radius on each axis; the
        // distance test below cuts it to a disc.
        for(int bx = centerX - radius; bx < (centerX + radius); bx++)
        {
            for(int by = centerY - radius; by < (centerY + radius); by++)
            {
                // Euclidean distance from the dab center; the square scan's last row and column at
                // +radius are never visited.
                distance = (float) (Math.sqrt(Math.abs(bx - centerX) * Math.abs(bx - centerX) + Math.abs(by - centerY) * Math.abs(by - centerY)));

                if(distance <= radius)
                {
                    // get original pixel to average
                    pixel = pixels.getSafePixel(bx, by);
                    pixel_R = (pixel & 0x00ff0000) >> 16;
                    pixel_G = (pixel & 0x0000ff00) >> 8;
                    pixel_B = (pixel & 0x000000ff);

                    // Type 2 fades linearly from the center. Example: opacity 0.2 at half the
                    // radius gives ff = 0.1, so the result is 90% original and 10% color.
                    if(type == 2)
                    {
                        // brush type 2 - hard circle
                        ff = 1.0f * colorOpacity *(1.0f - distance/radius);
                        ff2 = 1.0f - ff;

                        pixel_R = (int)(pixel_R * ff2 + color_R * ff);
                        pixel_G = (int)(pixel_G * ff2 + color_G * ff);
                        pixel_B = (int)(pixel_B * ff2 + color_B * ff);
                    }
                    else if(type == 3)
                    {
                        // brush type 3 - airbrush circle
                        ff = (1.0f - distance/radius) * colorOpacity * (rnd.nextFloat()/1.3f + 0.23f);
                        // Type 3 scales the same falloff by a random factor in [0.23, about 1.0),
                        // which gives a speckled spray.
                        ff2 = 1.0f - ff;

                        pixel_R = (int)(pixel_R * ff2 + color_R * ff);
                        pixel_G = (int)(pixel_G * ff2 + color_G * ff);
                        pixel_B = (int)(pixel_B * ff2 + color_B * ff);
                    }
                    else if(type == 10)
                    {
                        // brush type 10 - selection white circle
                        pixel_R = Math.max(pixel_R, Math.min((int)((1.0f - (distance - (((float)mSelectionHardnessShape/100.0f) * distance))/((float)radius - (((float)mSelectionHardnessShape/100.0f) * distance))) * colorOpacity * 255.0f), 255));
                        // Type 10 computes (1 - (d - k*d) / (radius - k*d)) * opacity * 255 with
                        // k = hardness / 100. It keeps the larger of that value and the current
                        // gray, so painting can only brighten. Example: radius = 86, k = 0.5,
                        // d = 43 gives 21.5 / 64.5 = 0.333, stored as 170. The center gets 255 and the rim 0.
                        // At hardness 100 the whole inside is 255. The rim point then gives 0 / 0
                        // = NaN, which casts to 0 and leaves the pixel as it was.
                        pixel_G = pixel_R;
                        pixel_B = pixel_R;

                    }
                    else if(type == 11)
                    {
                        // brush type 11 - selection black circle
                        pixel_R = Math.min(pixel_R, Math.min((255 - (int)((1.0f - (distance - (((float)mSelectionHardnessShape/200.0f + 0.5f) * distance))/((float)radius - (((float)mSelectionHardnessShape/200.0f + 0.5f) * distance))) * colorOpacity * 255.0f)), 255));
                        // Type 11 mirrors this for erasing, with k = hardness / 200 + 0.5, so k
                        // starts at 0.5 instead of 0. The value is 255 minus the same falloff, and
                        // the smaller of it and the current gray is kept, so erasing can only
                        // darken. Example: radius = 94, hardness 50 (k = 0.75), d = 47 gives
                        // 11.75 / 58.75 = 0.2, so 255 - 204 = 51. The center gets 0 and the rim 255, which
                        // leaves it unchanged.
                        pixel_G = pixel_R;
                        pixel_B = pixel_R;

                    }
                    else
                    {
                        // brush type 1
                        // brush size 1-4

                        if(brushOpacity < 4)
                        {
                            //simple circle draw
                            pixel_R = (int)(pixel_R * originalOpacity + color_R * colorOpacity);
                            pixel_G = (int)(pixel_G * originalOpacity + color_G * colorOpacity);
                            pixel_B = (int)(pixel_B * originalOpacity + color_B * colorOpacity);

                        }
                        else
                        {
                            // constant monochrom - set pixel to constant brush color
                            pixels.setSafePixel(bx, by, color);
                            // At opacity 4 type 1 writes color unchanged, alpha included; continue
                            // skips the blended write below. Lower opacities blend with the fixed
                            // weights from the opacity table, e.g. 0.35 color and 0.65 original.
                            continue;
                        }

                    }

                    // set final pixel
                    pixels.setSafePixel(bx, by, Color.rgb(pixel_R, pixel_G, pixel_B));

                }
            }
        }
    }

    /**
     * Marks the first shape corner by drawing a horizontal and a vertical dashed line through (x,
     * y) into the preview. The dashes alternate 5 black and 5 white pixels, centered on the
     * corner. The lines one pixel on each side get the inverted mask color, so the cross shows on
     * both light and dark areas.
     */
    private void noteDrawCross(PixelOperation pixels, PixelOperation tmpPixels, int x, int y, int diff)
    {
        int dx, dy;

        // Offsets run from -diff to diff-1, so each arm is 2·diff pixels long.
        for(dx = -diff; dx < diff; dx++)
        {
            // The dash color depends on |offset| % 10, so pixels -4..4 are black and the pattern
            // is mirrored on both sides of the corner.
            dy = dx;
            // go 1xdx
            if (((Math.abs(dy)) % 10) < 5)
            {
                tmpPixels.setSafePixel(x + dx, y, 0xff000000);
            }
            else
            {
                tmpPixels.setSafePixel(x + dx, y, 0xffffffff);
            }

            // draw x + dx, y+1
            noteDrawInversePixel(pixels, tmpPixels, x + dx, y + 1);

            // draw x + dx, y-1
            noteDrawInversePixel(pixels, tmpPixels, x + dx, y - 1);

        }

        // Same dash pattern along the vertical arm, with the flanking columns at x-1 and x+1.
        for(dy = -diff; dy < diff; dy++)
        {
            dx = dy;
            // go dx x 1
            if (((Math.abs(dx)) % 10) < 5)
            {
                tmpPixels.setSafePixel(x, y + dy, 0xff000000);
            }
            else
            {
                tmpPixels.setSafePixel(x, y + dy, 0xffffffff);
            }

            // draw x+1, y + dy
            noteDrawInversePixel(pixels, tmpPixels, x+1, y + dy);

            // draw x-1, y + dy
            noteDrawInversePixel(pixels, tmpPixels, x-1, y + dy);

        }
    }

    /**
     * Reads the mask pixel, not the dimmed preview, and writes its RGB inverse with full alpha
     * into the preview; black mask becomes white.
     */
    private void noteDrawInversePixel(PixelOperation pixels, PixelOperation tmpPixels, int x, int y)
    {
        int pixel = 0;

        // get original pixel from buffer
        pixel = pixels.getSafePixel(x, y);

        // set inverse color at position
        tmpPixels.setSafePixel(x, y, Color.rgb(255 - ((pixel & 0x00ff0000) >> 16), 255 - ((pixel & 0x0000ff00) >> 8), 255 - (pixel & 0x000000ff)));
    }


    /**
     * One recorded morph tap: center, radius after the size multiplier, and morph type. The outer
     * class reads these private fields directly to replay the tap.
     */
    private class cMorphStep
    {
        /**
         * The center is in image pixels, as mapped by the touch handler.
         */
        private int mx = 0;
        private int my = 0;
        private int mr = 0;
        private EnumMorphType mMorphType = EnumMorphType.UP;
        /**
         * Fields are set only here; nothing in the outer class changes them afterwards.
         */
        protected cMorphStep(int x, int y, int r, EnumMorphType morphType)
        {
            mx = x;
            my = y;
            mr = r;
            mMorphType = morphType;
        }
    }

}

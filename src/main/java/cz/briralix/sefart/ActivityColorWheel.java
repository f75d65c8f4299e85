/*
 * Lets the user pick a hue for one filter by touching a colour wheel image. onCreate reads the
 * filter from the "intFilter" extra and shows its stored hue on the preview button. Each touch
 * down or move samples the wheel bitmap into mSelectedColor. OK turns that colour back into a hue,
 * writes it to the matching Settings field and stores the settings; Cancel closes without writing.
 */
package cz.briralix.sefart;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import cz.briralix.sefart.filters.ColorSpaceHSV;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.settings.Settings;

public class ActivityColorWheel extends AppCompatActivity {

    private EnumFilters mFilter = EnumFilters.NONE;
    private Bitmap mColorWheelBitmap;
    /**
     * Wheel view position and size, and its bitmap size. They are filled on the first touch, and a
     * width or height of 0 means they have not been measured yet.
     */
    private int mImageViewX, mImageViewY, mImageViewWidth, mImageViewHeight, mImageBitmapWidth, mImageBitmapHeight;

    private int mSelectedColor, mSelectedColorHue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ActivityColorWheel", "[onCreate]");

        super.onCreate(savedInstanceState);
        if (getSupportActionBar()!= null) {
            getSupportActionBar().hide();
        }
        // Runs before setContentView, so any locale change it makes is in place when the layout's
        // strings are resolved.
        Settings.getInstance().updateLanguage(this);
        setContentView(R.layout.activity_color_wheel);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mFilter = EnumFilters.getEnum(getIntent().getIntExtra("intFilter", 0));

        // Start from white at full saturation, then apply the stored hue of the filter
        ColorSpaceHSV hsvColor = new ColorSpaceHSV();
        hsvColor.setRGB(0xffffffff);
        hsvColor.setSaturation(1.0f);
        if (mFilter == EnumFilters.BW_COLOR_RED) {
            hsvColor.setHue(Settings.getInstance().getBWColorFilterHue());
        } else if (mFilter == EnumFilters.DUO_CHROME_RED_YELLOW) {
            hsvColor.setHue(Settings.getInstance().getDuoFilterHue());
        } else if (mFilter == EnumFilters.SILHOUETTE) {
            hsvColor.setHue(Settings.getInstance().getSilhouetteHue());
        }
        Button actualColorButton = (Button) findViewById(R.id.color_wheel_color);
        // OK without a pick keeps this colour
        mSelectedColor = hsvColor.getRGBfromHSV();
        actualColorButton.setBackgroundColor(mSelectedColor);

    }

    public void colorWheelOKOnClicked(View view) {
        ColorSpaceHSV hsvColor = new ColorSpaceHSV();
        // The hue is recovered from the stored RGB colour, so only the hue of a pick is saved; its
        // saturation and brightness are dropped.
        hsvColor.setRGB(mSelectedColor);

        if (mFilter == EnumFilters.BW_COLOR_RED) {
            Settings.getInstance().setBWColorFilterHue(hsvColor.getHue());
        } else if (mFilter == EnumFilters.DUO_CHROME_RED_YELLOW) {
            Settings.getInstance().setDuoFilterHue(hsvColor.getHue());
        } else if (mFilter == EnumFilters.SILHOUETTE) {
            Settings.getInstance().setSilhouetteHue(hsvColor.getHue());
        }
        Settings.getInstance().storeSettings();

        finish();
    }

    public void colorWheelCancelOnClicked(View view) {
        // Just close the Activity
        finish();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {

            // Measured here rather than in onCreate because the view has no size before layout; if
            // it still reports zero, the lookup repeats on the next event.
            if ((mImageViewWidth == 0) || (mImageViewHeight == 0)) {
                ImageView image = (ImageView) this.findViewById(R.id.color_wheel);
                int offsets[] = new int[2];
                image.getLocationOnScreen(offsets);
                mImageViewX = offsets[0];
                mImageViewY = offsets[1];
                mImageViewWidth = image.getWidth();
                mImageViewHeight = image.getHeight();

                BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
                mColorWheelBitmap = drawable.getBitmap();
                mImageBitmapWidth = mColorWheelBitmap.getWidth();
                mImageBitmapHeight = mColorWheelBitmap.getHeight();
            }

            if (mColorWheelBitmap != null) {
                // Map screen coordinates to bitmap coordinates
                x = x - mImageViewX;
                y = y - mImageViewY;
                // Scales from view pixels to bitmap pixels using integer division. For example, an
                // offset of 200 in a 600-wide view over a 300-wide bitmap gives 200 * 300 / 600 =
                // 100.
                x = x * mImageBitmapWidth / mImageViewWidth;
                y = y * mImageBitmapHeight / mImageViewHeight;

                if ((x > 0) && (y > 0) && (x < mImageBitmapWidth) && (y < mImageBitmapHeight)) {
                    int selectedColor = mColorWheelBitmap.getPixel(x,y);

                    // The masks ignore alpha. A pixel is taken only if some channel exceeds 96:
                    // 0xFF606060 (all channels 96) is rejected, while 0xFF616060 (red 97) is
                    // accepted.
                    int r = (selectedColor & 0xff0000 ) >> 16;
                    int g = (selectedColor & 0x00ff00 ) >> 8;
                    int b = selectedColor & 0x0000ff;

                    // Ignore too dark pixels
                    if ((r > 96) || (g > 96) || (b > 96)) {
                        mSelectedColor = selectedColor;
                        Button actualColorButton = (Button) findViewById(R.id.color_wheel_color);
                        actualColorButton.setBackgroundColor(mSelectedColor);
                    }


                }
            }
        }

        // Every event is reported as consumed, including touches outside the wheel and actions
        // other than down or move.
        return true;
    }
}

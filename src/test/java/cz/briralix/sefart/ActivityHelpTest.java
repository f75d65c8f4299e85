/*
 * Checks that the help item of the main screen's popup menu starts ActivityHelp and that the help
 * text appears on that screen. The save icon is clicked to raise the menu and help is picked from
 * it. The help screen is then built from the intent the main screen started, and the text of its
 * whole view tree is searched.
 */
package cz.briralix.sefart;

import static cz.briralix.sefart.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelpTest {

    /**
     * Joins the text of every TextView under the view, depth first and with no separators. A view
     * that is neither a TextView nor a ViewGroup gives an empty string.
     */
    private static String shownText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void helpItemOfTheMainMenuShowsTheHelpText() {
        ActivityMain main = AppDriver.mainScreenWithPicture();
        main.findViewById(R.id.main_save_icon).performClick();
        AppDriver.pickMenuItem(R.id.help);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), started.getComponent().getClassName());
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, started).setup().get();
        assertTrue(shownText(help.getWindow().getDecorView()).contains(app().getString(R.string.help_text)));
    }
}

/*
 * Shows the help layout full-screen, with no action bar, in the language chosen in Settings.
 */
package cz.briralix.sefart;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import cz.briralix.sefart.settings.Settings;

/**
 * Help screen, opened from the main screen's menu: the app's help text.
 */
public class ActivityHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ActivityHelp", "[onCreate]");
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The language is applied before the layout is inflated, so the help text is loaded in
        // that language.
        Settings.getInstance().updateLanguage(this);
        setContentView(R.layout.activity_help);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}

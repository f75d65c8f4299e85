/*
 * Checks how Settings and SefARTDatabase work together. On an empty database, loading must give
 * the defaults; values and filter use counts stored through Settings must come back after the
 * singletons are replaced. Every path follows the same order: TestState.reset, then
 * SefARTDatabase.initialize with the application, then Settings.load. restart repeats that
 * sequence to stand for a new process. store writes the in-memory Settings to the database.
 */
package cz.briralix.sefart.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import cz.briralix.sefart.camera.EnumAspectRatio;
import cz.briralix.sefart.datatypes.EnumCameraFlashMode;
import cz.briralix.sefart.filters.EnumFilters;
import cz.briralix.sefart.settings.EnumFileFormat;
import cz.briralix.sefart.settings.FavoriteFilter;
import cz.briralix.sefart.settings.Settings;
import cz.briralix.sefart.TestState;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SefARTDatabaseTest {

    /**
     * The application serves as the Context given to the database.
     */
    private Application mApp;

    @Before
    public void setUp() {
        TestState.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Closes the database and drops what Settings holds, as a new process would start. */
    private void restart() {
        TestState.reset();
        SefARTDatabase.getInstance().initialize(mApp);
        Settings.getInstance().load();
    }

    @Test
    public void firstStartOnEmptyDatabaseLoadsTheDefaults() {
        // PNG is set before load, yet JPG is expected below, so load replaces the value held in
        // memory with the database's defaults.
        Settings.getInstance().setFileFormat(EnumFileFormat.PNG);
        SefARTDatabase.getInstance().initialize(mApp);
        Settings.getInstance().load();

        Settings settings = Settings.getInstance();
        assertEquals(EnumFileFormat.JPG, settings.getFileFormat());
        assertEquals(EnumAspectRatio.ORIGINAL, settings.getCameraAspectRatio());
        assertEquals(6, settings.getFavoriteFilters());
        assertEquals(0, settings.getFirstInstallVersionInt());
        // Only a non-negative id is required here.
        assertTrue(settings.getDB_ID() >= 0);
        assertTrue(settings.getFilterCountList().isEmpty());
    }

    @Test
    public void settingsAndFilterUseCountsSurviveARestart() {
        SefARTDatabase.getInstance().initialize(mApp);
        Settings settings = Settings.getInstance();
        settings.load();
        settings.setTouchCapture(true);
        settings.setNoCameraStart(true);
        settings.setMainMenuInfo(true);
        settings.setFileFormat(EnumFileFormat.PNG);
        settings.setCameraAspectRatio(EnumAspectRatio.AR_1_1);
        settings.setCameraResolution(1440, 1072);
        settings.setFrontCameraResolution(512, 384);
        settings.setCameraSelectedFlashMode(EnumCameraFlashMode.TORCH);
        settings.setBWColorFilterHue(120);
        settings.setFirstInstallVersionStr("1.0");
        settings.setFirstInstallVersionInt(1);
        settings.setWhatsNewVersionInt(2);
        // PENCIL gets 5 and later 1 more, and 6 is expected after the restart with two entries in
        // the list, so adding to an existing filter raises its count instead of adding a row.
        settings.addFilterCountItem(EnumFilters.PENCIL, 5);
        settings.addFilterCountItem(EnumFilters.SEPIA, 2);
        settings.store();
        // a second store updates the rows it has instead of adding new ones
        settings.addFilterCountItem(EnumFilters.PENCIL, 1);
        settings.store();

        restart();

        settings = Settings.getInstance();
        assertTrue(settings.isTouchCapture());
        assertTrue(settings.isNoCameraStart());
        // The preview grid was never set, so it keeps its default of false.
        assertFalse(settings.isPreviewGrid());
        assertTrue(settings.isMainMenuInfo());
        assertEquals(EnumFileFormat.PNG, settings.getFileFormat());
        assertEquals(EnumAspectRatio.AR_1_1, settings.getCameraAspectRatio());
        assertEquals(1440, settings.getCameraResolutionWidth());
        assertEquals(1072, settings.getCameraResolutionHeight());
        assertEquals(384, settings.getFrontCameraResolutionHeight());
        assertEquals(EnumCameraFlashMode.TORCH, settings.getCameraSelectedFlashMode());
        assertEquals(120, settings.getBWColorFilterHue());
        assertEquals("1.0", settings.getFirstInstallVersionStr());
        assertEquals(1, settings.getFirstInstallVersionInt());
        assertEquals(2, settings.getWhatsNewVersionInt());

        List<FavoriteFilter> counts = settings.getFilterCountList();
        assertEquals(2, counts.size());
        // Filters are stored and compared by ordinal, so reordering EnumFilters would change which
        // filter a stored count belongs to.
        assertEquals(EnumFilters.PENCIL.ordinal(), counts.get(0).getFilter());
        assertEquals(6, counts.get(0).getCount());
        assertEquals(EnumFilters.SEPIA.ordinal(), counts.get(1).getFilter());
        assertEquals(2, counts.get(1).getCount());
    }
}

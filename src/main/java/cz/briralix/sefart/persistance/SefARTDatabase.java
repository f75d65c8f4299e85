/*
 * Keeps one settings row and a table of filter use counts in SQLite, and copies them to and from
 * the Settings singleton or FavoriteFilter lists. initialize must run first, because it creates
 * the SQLiteOpenHelper that every other method uses; the tables are only created when a method
 * first opens the database. getMainDBData fills Settings from the lowest-id settings row. On an
 * empty table it stores Settings' defaults through updateMainDBData, so both methods work through
 * the row id kept in Settings. The favorites methods follow the same rule for each FavoriteFilter,
 * whose id decides between an update and an insert.
 */
package cz.briralix.sefart.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cz.briralix.sefart.settings.FavoriteFilter;
import cz.briralix.sefart.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide SQLite store of the settings row and the filter use counts. Settings holds the
 * values; this class only moves them between Settings and the database.
 */
public class SefARTDatabase {
    /**
     * The helper opens the file under this name and version, and onCreate builds the tables only
     * when no database of this name exists yet.
     */
    private static final String DB_NAME = "sefart.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_FAVORITES = "favorites";

    /**
     * _id is the autoincrement key of both tables; filter and count belong only to the favorites
     * table, and every other column belongs to the settings table.
     */
    private static final String COL_ID = "_id";
    private static final String COL_HW_SETTINGS = "hw_settings";
    private static final String COL_FIRST_START_01 = "first_start_01";
    private static final String COL_FIRST_START_02 = "first_start_02";
    private static final String COL_FIRST_START_03 = "first_start_03";
    private static final String COL_LANGUAGE = "language";
    private static final String COL_ASPECT_RATIO = "aspect_ratio";
    private static final String COL_FILE_FORMAT = "file_format";
    private static final String COL_FILE_QUALITY = "file_quality";
    private static final String COL_CAMERA_RESOLUTION = "camera_resolution";
    private static final String COL_FRONT_CAMERA_RESOLUTION = "front_camera_resolution";
    private static final String COL_FLASH_MODE = "flash_mode";
    private static final String COL_FAVORITE_FILTERS = "favorite_filters";
    private static final String COL_BW_COLOR_HUE = "bw_color_hue";
    private static final String COL_DUO_HUE = "duo_hue";
    private static final String COL_SILHOUETTE_HUE = "silhouette_hue";
    private static final String COL_FIRST_INSTALL_VERSION_STR = "first_install_version_str";
    private static final String COL_FIRST_INSTALL_VERSION_INT = "first_install_version_int";
    private static final String COL_WHATS_NEW_VERSION_INT = "whats_new_version_int";
    private static final String COL_FILTER = "filter";
    private static final String COL_COUNT = "count";

    /**
     * Created when the class loads, but it holds no database until initialize is called.
     */
    private static SefARTDatabase ourInstance = new SefARTDatabase();

    /**
     * Kept only so a later initialize call can tell whether it brings the same application
     * context.
     */
    private Context mContext;
    private SQLiteOpenHelper mHelper;

    public static SefARTDatabase getInstance() {
        return ourInstance;
    }

    private SefARTDatabase() {
    }

    /**
     * Opens the database of the application, creating its tables on the first start. Calls with
     * the same application only keep the open database.
     */
    public void initialize(Context context) {
        // The application context is taken so the long-lived helper does not hold on to the
        // calling activity.
        Context application = context.getApplicationContext();
        // A repeat call with the same application keeps the existing helper; a different context
        // replaces it with a new one.
        if (mHelper != null && mContext == application) {
            return;
        }
        mContext = application;
        // Building the helper does not open the file; onCreate runs on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new SQLiteOpenHelper(application, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Every settings column is INTEGER except the install version string; enum
                // settings are stored as ordinals, so reordering those enums changes the meaning
                // of rows already stored.
                db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_HW_SETTINGS + " INTEGER, " + COL_FIRST_START_01 + " INTEGER, " + COL_FIRST_START_02 + " INTEGER, "
                        + COL_FIRST_START_03 + " INTEGER, " + COL_LANGUAGE + " INTEGER, " + COL_ASPECT_RATIO + " INTEGER, "
                        + COL_FILE_FORMAT + " INTEGER, " + COL_FILE_QUALITY + " INTEGER, " + COL_CAMERA_RESOLUTION + " INTEGER, "
                        + COL_FRONT_CAMERA_RESOLUTION + " INTEGER, " + COL_FLASH_MODE + " INTEGER, " + COL_FAVORITE_FILTERS + " INTEGER, "
                        + COL_BW_COLOR_HUE + " INTEGER, " + COL_DUO_HUE + " INTEGER, " + COL_SILHOUETTE_HUE + " INTEGER, "
                        + COL_FIRST_INSTALL_VERSION_STR + " TEXT, " + COL_FIRST_INSTALL_VERSION_INT + " INTEGER, "
                        + COL_WHATS_NEW_VERSION_INT + " INTEGER)");
                // There is no unique constraint on filter, so each FavoriteFilter that arrives
                // without an id becomes its own row.
                db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_FILTER + " INTEGER, " + COL_COUNT + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Reads the settings row into Settings. An empty database gets Settings' defaults, which are
     * stored as its first row.
     */
    public void getMainDBData() {
        Settings settings = Settings.getInstance();
        // Ordered by _id with a limit of 1, so only the oldest settings row is read even if more
        // exist.
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE_SETTINGS, null, null, null, null, null, COL_ID, "1");
        try {
            // An empty cursor means a first start: defaults are set and the id is made negative so
            // updateMainDBData inserts rather than updates; that insert stores the new row id back
            // into Settings.
            if (!cursor.moveToFirst()) {
                settings.setDefaultSettings();
                settings.setDB_ID(-1);
                updateMainDBData();
                return;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
            // instead of reading at index -1.
            settings.setDB_ID(cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID)));
            settings.setHW_Settings(cursor.getInt(cursor.getColumnIndexOrThrow(COL_HW_SETTINGS)));
            settings.setFirstStart01(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FIRST_START_01)));
            settings.setFirstStart02(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FIRST_START_02)));
            settings.setFirstStart03(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FIRST_START_03)));
            settings.setLanguage(cursor.getInt(cursor.getColumnIndexOrThrow(COL_LANGUAGE)));
            settings.setCameraAspectRatio(cursor.getInt(cursor.getColumnIndexOrThrow(COL_ASPECT_RATIO)));
            settings.setFileFormat(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FILE_FORMAT)));
            settings.setFileQuality(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FILE_QUALITY)));
            settings.setCameraResolution(cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAMERA_RESOLUTION)));
            settings.setFrontCameraResolution(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FRONT_CAMERA_RESOLUTION)));
            settings.setCameraSelectedFlashMode(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FLASH_MODE)));
            settings.setFavoriteFilters(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FAVORITE_FILTERS)));
            settings.setBWColorFilterHue(cursor.getInt(cursor.getColumnIndexOrThrow(COL_BW_COLOR_HUE)));
            settings.setDuoFilterHue(cursor.getInt(cursor.getColumnIndexOrThrow(COL_DUO_HUE)));
            settings.setSilhouetteHue(cursor.getInt(cursor.getColumnIndexOrThrow(COL_SILHOUETTE_HUE)));
            // The version string is the only value read with getString; everything else comes back
            // as int, enum settings included.
            settings.setFirstInstallVersionStr(cursor.getString(cursor.getColumnIndexOrThrow(COL_FIRST_INSTALL_VERSION_STR)));
            settings.setFirstInstallVersionInt(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FIRST_INSTALL_VERSION_INT)));
            settings.setWhatsNewVersionInt(cursor.getInt(cursor.getColumnIndexOrThrow(COL_WHATS_NEW_VERSION_INT)));
        } finally {
            // Closed in finally, so the early return on an empty table also releases the cursor.
            cursor.close();
        }
    }

    /**
     * Writes Settings into the settings row, adding the row when Settings has no row id yet.
     */
    public void updateMainDBData() {
        Settings settings = Settings.getInstance();
        ContentValues values = new ContentValues();
        values.put(COL_HW_SETTINGS, settings.getHW_Settings());
        values.put(COL_FIRST_START_01, settings.getFirstStart01());
        values.put(COL_FIRST_START_02, settings.getFirstStart02());
        values.put(COL_FIRST_START_03, settings.getFirstStart03());
        // Enums are written by ordinal, matching the int setters that getMainDBData calls.
        values.put(COL_LANGUAGE, settings.getLanguage().ordinal());
        values.put(COL_ASPECT_RATIO, settings.getCameraAspectRatio().ordinal());
        values.put(COL_FILE_FORMAT, settings.getFileFormat().ordinal());
        values.put(COL_FILE_QUALITY, settings.getFileQuality().ordinal());
        values.put(COL_CAMERA_RESOLUTION, settings.getCameraResolution());
        values.put(COL_FRONT_CAMERA_RESOLUTION, settings.getFrontCameraResolution());
        values.put(COL_FLASH_MODE, settings.getCameraSelectedFlashMode().ordinal());
        values.put(COL_FAVORITE_FILTERS, settings.getFavoriteFilters());
        values.put(COL_BW_COLOR_HUE, settings.getBWColorFilterHue());
        values.put(COL_DUO_HUE, settings.getDuoFilterHue());
        values.put(COL_SILHOUETTE_HUE, settings.getSilhouetteHue());
        values.put(COL_FIRST_INSTALL_VERSION_STR, settings.getFirstInstallVersionStr());
        values.put(COL_FIRST_INSTALL_VERSION_INT, settings.getFirstInstallVersionInt());
        values.put(COL_WHATS_NEW_VERSION_INT, settings.getWhatsNewVersionInt());

        // A negative id skips the update. An update that matches no row, for example after the row
        // was deleted, also falls through to an insert. For example, DB_ID -1 inserts, the new id
        // (say 1) is stored, and the next call updates row 1.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (settings.getDB_ID() < 0 || db.update(TABLE_SETTINGS, values, COL_ID + " = ?", new String[]{String.valueOf(settings.getDB_ID())}) == 0) {
            // insert returns the new row id as a long, narrowed to int here, or -1 on failure,
            // which leaves the id negative so the next call inserts again.
            settings.setDB_ID((int) db.insert(TABLE_SETTINGS, null, values));
        }
    }

    /**
     * The stored filter use counts, in row order.
     */
    public List<FavoriteFilter> getFavoritesDBData() {
        List<FavoriteFilter> favorites = new ArrayList<>();
        // No limit is applied, and sorting by the autoincrement _id returns the rows in the order
        // they were inserted.
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE_FAVORITES, null, null, null, null, null, COL_ID);
        try {
            // An empty table ends the loop at once, and the method returns an empty list, never
            // null.
            while (cursor.moveToNext()) {
                FavoriteFilter favorite = new FavoriteFilter();
                favorite.setID(cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID)));
                favorite.setFilter(cursor.getInt(cursor.getColumnIndexOrThrow(COL_FILTER)));
                favorite.setCount(cursor.getInt(cursor.getColumnIndexOrThrow(COL_COUNT)));
                favorites.add(favorite);
            }
        } finally {
            cursor.close();
        }
        return favorites;
    }

    /**
     * Updates the rows the entries have and adds the new entries, giving them their row id.
     */
    public void updateFavoritesDBData(List<FavoriteFilter> favorites) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // All entries are written in one transaction: they are committed together only if the loop
        // completes, and an exception rolls back every write.
        db.beginTransaction();
        try {
            for (FavoriteFilter favorite : favorites) {
                ContentValues values = new ContentValues();
                values.put(COL_FILTER, favorite.getFilter());
                values.put(COL_COUNT, favorite.getCount());
                // Same rule as the settings row: a negative id, or an update that touched no row,
                // leads to an insert whose id is written into the entry the caller holds.
                if (favorite.getID() < 0 || db.update(TABLE_FAVORITES, values, COL_ID + " = ?", new String[]{String.valueOf(favorite.getID())}) == 0) {
                    favorite.setID((int) db.insert(TABLE_FAVORITES, null, values));
                }
            }
            // Without this mark endTransaction rolls everything back, so it must stay after the
            // loop and before finally.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

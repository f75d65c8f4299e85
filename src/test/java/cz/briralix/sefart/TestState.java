/*
 * Replaces the listed singletons by setting each one's static instance field to a new object made
 * through its private no-argument constructor. The database singleton's helper is closed first,
 * while the old instance can still be reached, so its connection is not left open once the field
 * is overwritten.
 */
package cz.briralix.sefart;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's singletons between tests of one JVM; each test starts from fresh ones,
 * as a new process would.
 */
public final class TestState {

    private TestState() {
    }

    public static void reset() {
        try {
            Class<?> database = Class.forName("cz.briralix.sefart.persistance.SefARTDatabase");
            // getInstance is static, so it is invoked with a null receiver.
            Object db = database.getMethod("getInstance").invoke(null);
            Field helper = database.getDeclaredField("mHelper");
            helper.setAccessible(true);
            // The helper is null when the database was never initialized in the previous test.
            if (helper.get(db) != null) {
                ((SQLiteOpenHelper) helper.get(db)).close();
            }
            fresh(database, "ourInstance");
            fresh(Class.forName("cz.briralix.sefart.settings.Settings"), "ourInstance");
            fresh(Class.forName("cz.briralix.sefart.version.Version"), "mInstance");
            fresh(Class.forName("cz.briralix.sefart.image.Image"), "ourInstance");
            fresh(Class.forName("cz.briralix.sefart.FilterProcess"), "mInstance");
        } catch (ReflectiveOperationException e) {
            // A missing class, field or constructor becomes an unchecked exception, which fails
            // the calling test in its setup.
            throw new IllegalStateException(e);
        }
    }

    private static void fresh(Class<?> type, String field) throws ReflectiveOperationException {
        // getDeclaredConstructor() needs a no-argument constructor; without one it throws
        // NoSuchMethodException.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }
}

/*
 * Checks that an anonymous BundleCursor subclass reports BundleCursor.COLUMNS as its column names,
 * under Robolectric on SDK 35.
 */
package provider.cursor;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class BundleCursorTest {
    @Test
    public void subclassIsBuiltWithTheColumns() {
        assertArrayEquals(BundleCursor.COLUMNS, new BundleCursor() {}.getColumnNames());
    }
}

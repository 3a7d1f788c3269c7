/*
 * Checks under Robolectric that the service list is PGSE alone by default and PGSE followed by
 * PGSE_dev when the flag is true. It also checks that the bookshelf label's string id resolves to
 * its text.
 */
package se.calbedex.polyglutt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void servicesStartWithPgseAndTheBookshelfLabelResolvesToText() {
        assertArrayEquals(new String[]{"PGSE"}, Config.getAvailableServices(false));
        assertArrayEquals(new String[]{"PGSE", "PGSE_dev"}, Config.getAvailableServices(true));
        assertEquals("Polyglutt bookshelves",
                RuntimeEnvironment.getApplication().getString(Config.kBookshelfFilterPredefinedLabelStringId));
    }
}

/*
 * Parses stub packages with Epub3Content and checks the manifest order and the page URLs built
 * from the spine.
 */
package se.calbedex.polyglutt.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Epub3ContentTest {

    private static Epub3Content open(String rootPath) {
        Epub3Content content = new Epub3Content(RuntimeEnvironment.getApplication());
        // The x: prefix shows that basePath is put directly in front of content.opf's folder
        // joined with the spine path, with no separator added.
        content.initWithPaths("x:", rootPath);
        content.openWithLanguageKey(null);
        return content;
    }

    @Test
    public void pagesFollowTheSpineFromTheCoverAndAMissingPackageHasNone() {
        Epub3Content content = open("stubs/books/2/content.opf");
        assertEquals(List.of("audio/song.mp3", "0/page.xhtml", "1/page.xhtml"), content.manifest);
        assertEquals("x:stubs/books/2/0/page.xhtml", content.urlForPageWithIndex(0));
        assertEquals("x:stubs/books/2/1/page.xhtml", content.urlForPageWithIndex(1));
        // The stub spine has two entries, so indexes 2 and -1 give null.
        assertNull(content.urlForPageWithIndex(2));
        assertNull(content.urlForPageWithIndex(-1));
        // Book 4's package cannot be read, which leaves the spine empty, so even index 0 gives
        // null.
        assertNull(open("stubs/books/4/content.opf").urlForPageWithIndex(0));
    }
}

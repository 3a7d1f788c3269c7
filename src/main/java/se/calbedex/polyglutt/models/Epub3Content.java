package se.calbedex.polyglutt.models;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** A book's EPUB 3 package (content.opf): the files of its manifest and the pages of its spine. */
public class Epub3Content {

    private String basePath;
    private File rootFile;
    /** The paths of the manifest's files and the spine's pages, relative to content.opf. */
    public final List<String> manifest = new ArrayList<>();
    public final List<String> spine = new ArrayList<>();

    public Epub3Content(Context context) {
    }

    public void initWithPaths(String basePath, String rootPath) {
        this.basePath = basePath;
        this.rootFile = new File(rootPath);
    }

    /** Parses the manifest and spine; a null language key means the book's own language. */
    public void openWithLanguageKey(String languageKey) {
        manifest.clear();
        spine.clear();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(rootFile);
            Map<String, String> pathsById = new HashMap<>();
            NodeList items = document.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                pathsById.put(item.getAttribute("id"), item.getAttribute("href"));
                manifest.add(item.getAttribute("href"));
            }
            NodeList itemRefs = document.getElementsByTagName("itemref");
            for (int i = 0; i < itemRefs.getLength(); i++) {
                spine.add(pathsById.get(((Element) itemRefs.item(i)).getAttribute("idref")));
            }
        } catch (Exception exception) {
            Log.d(getClass().getSimpleName(), "openWithLanguageKey: " + rootFile + ": " + exception);
        }
    }

    /** basePath + the path of spine item index (0 is the cover, 1 the first page); null when there is none. */
    public String urlForPageWithIndex(int index) {
        if (index < 0 || index >= spine.size() || spine.get(index) == null) {
            return null;
        }
        return basePath + new File(rootFile.getParentFile(), spine.get(index)).getPath();
    }
}

/*
 * Loads font files from the app assets on first request and keeps each Typeface in a static table,
 * so later requests for the same code reuse the loaded object.
 */
package net.minebex.soccer.ui.helper;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

    private static final String Roboto_Regular = "fonts/Roboto-Regular.ttf";
    private static final String Roboto_Light = "fonts/Roboto-Light.ttf";
    private static final String Roboto_Thin = "fonts/Roboto-Thin.ttf";
    private static final String GothamNarrow_Book = "fonts/GothamNarrow-Book.otf";
    private static final String GothamNarrow_Light = "fonts/GothamNarrow-Light.otf";
    private static final String Font_Awesome = "fonts/fontawesome-webfont.ttf";

    private static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

    public static Typeface get(AssetManager assetManager, int type) {
        // Locking the table makes the check and the insert one step, so two threads asking for a
        // new font still create it only once.
        synchronized (CACHE) {
            String typefacename = getTypefaceName(type);
            if (!CACHE.containsKey(typefacename)) {
                Typeface t = Typeface.createFromAsset(assetManager, typefacename);
                CACHE.put(typefacename, t);
            }
            return CACHE.get(typefacename);
        }
    }

    /**
     * Codes 1 to 6 select a font path; any other code gives null, which Hashtable rejects as a key
     * with NullPointerException in get.
     */
    private static String getTypefaceName(int typefaceCode) {
        String fontName = null;
        switch (typefaceCode) {
            case 1:
                fontName = Roboto_Regular;
                break;
            case 2:
                fontName = Roboto_Light;
                break;
            case 3:
                fontName = Roboto_Thin;
                break;
            case 4:
                fontName = Font_Awesome;
                break;
            case 5:
                fontName = GothamNarrow_Book;
                break;
            case 6:
                fontName = GothamNarrow_Light;
                break;
        }
        return fontName;
    }
}

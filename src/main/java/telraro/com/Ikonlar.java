/*
 * Loads PNG icons by name from a fixed classpath folder, optionally scaled to a square, and
 * returns null instead of throwing when an icon is missing or unreadable.
 */
package telraro.com;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public final class Ikonlar {

    private static final String YOL = "/telraro/com/ikonlar/";

    public static ImageIcon yukle(String ad, int boyut) {
        try {
            URL u = Ikonlar.class.getResource(YOL + ad + ".png");
            if (u == null) return null;
            ImageIcon ic = new ImageIcon(u);
            // A width of zero or less means the image data could not be decoded.
            if (ic.getIconWidth() <= 0) return null;
            if (boyut > 0) {
                // boyut sets both width and height, so non-square sources are stretched; a value
                // of zero or less keeps the original size.
                ic = new ImageIcon(ic.getImage().getScaledInstance(boyut, boyut, Image.SCALE_SMOOTH));
            }
            return ic;
        } catch (Exception e) {
            return null;
        }
    }

    public static String url(String ad) {
        try {
            URL u = Ikonlar.class.getResource(YOL + ad + ".png");
            return u != null ? u.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean var(String ad) {
        return Ikonlar.class.getResource(YOL + ad + ".png") != null;
    }

    private Ikonlar() {}
}

/*
 * Starts the program either as a windowless background process or as a Swing window, choosing by a
 * headless flag read from settings before any GUI class is created. In headless mode it prepares
 * the client, runs the startup sequence with no UI and then parks the main thread indefinitely;
 * otherwise it builds and shows the main frame on the Swing event thread.
 */
package telraro.com;

import telraro.cfg.Akillikart.HataYoneticisi;
import telraro.cfg.Akillikart.MotorAyarlari;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

public class MainApp {
    public static void main(String[] args) {

        try {
            // Rewraps both standard streams with UTF-8 and autoflush so non-ASCII log text prints
            // intact; if this fails the default streams stay in place.
            System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8.name()));
            System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8.name()));
        } catch (Exception ignored) {
        }

        // maxMemory is in bytes, so dividing twice by 1024 gives MB, e.g. 268435456 becomes 256.
        Islemler.log("HAFIZA DURUMU: " + (Runtime.getRuntime().maxMemory() / 1024L / 1024L) + " MB", 1);

        // Headless modunu GUI acilmadan ONCE okumak gerekiyor.
        boolean headless = headlessBayragiOnceOku();

        if (headless) {
            // The property only takes effect if set before AWT initialises, which is why the flag
            // is read first.
            System.setProperty("java.awt.headless", "true");
            Islemler.log("HEADLESS MOD: Swing penceresi acilmiyor, arka planda calisiliyor.", 1);
            Islemler.Client_yap();
            SistemCalistirici.baslat(null);
            // Ana thread'i sonsuza dek beklet, uygulama arka planda calismaya devam etsin
            Object kilit = new Object();
            // wait() needs the lock's monitor held; nothing notifies kilit, so main blocks until
            // interrupted and then returns.
            synchronized (kilit) {
                try {
                    kilit.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            return;
        }

        SwingUtilities.invokeLater(() -> {
            AnaEkranUI frame = new AnaEkranUI();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * GUI acilmadan ONCE headless bayragini okur.
     * lisans/ayarlar.json varsa yukler, ardindan headless degerini dondurur.
     */
    private static boolean headlessBayragiOnceOku() {
        // A missing file or a load error leaves MotorAyarlari at whatever headless value it
        // already holds.
        try {
            File jsonFile = new File("lisans", "ayarlar.json");
            if (jsonFile.exists()) {
                HataYoneticisi.ayarlariYukle(jsonFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // ignore
        }
        return MotorAyarlari.isHeadlessModu();
    }
}

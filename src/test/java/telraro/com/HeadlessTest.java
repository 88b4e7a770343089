package telraro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Pencere testinin JVM'inde calisamaz: headless bayragi AWT yuklenmeden once konur. */
public class HeadlessTest {

    /** lisans/ayarlar.json headless ise pencere acilmaz; durum satirlari konsolda lisans mesajina gelir. */
    @Test
    public void headlessBaslangicKonsoldaLisansMesajindaDurur() throws Exception {
        File lisans = TestYardimci.klasor("lisans");
        Files.write(new File(lisans, "ayarlar.json").toPath(),
                "{\n  \"headless\": true,\n  \"debug_app\": true\n}\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream konsol = new ByteArrayOutputStream();
        System.setOut(new PrintStream(konsol, true, "UTF-8"));
        Thread ana = new Thread(() -> MainApp.main(new String[0]));
        ana.setDaemon(true);
        ana.start();
        TestYardimci.bekle(15000, () -> konsol.toString("UTF-8").contains("[durum] Hata: Lisans dosyası bulunamadı!"));
        assertTrue(konsol.toString("UTF-8").contains("[durum] İnternet bağlantısı tamam"));
        assertTrue(GraphicsEnvironment.isHeadless());
        assertEquals(0, Frame.getFrames().length);
    }
}

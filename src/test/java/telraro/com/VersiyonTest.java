package telraro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JDialog;

import org.junit.Test;

import telraro.cfg.Akillikart.HataYoneticisi;
import telraro.cfg.Akillikart.MotorAyarlari;

public class VersiyonTest {

    private static final String AYAR = "{\n  \"json_versiyon\": \"%s\",\n  \"headless\": %s,\n  \"pfx_test\": %s%s\n}\n";

    private static File yaz(String yol, String metin) throws Exception {
        File f = new File(yol);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), metin.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Guncel surum "1" (sunucu_imza API_URL olur), yeni surum "0", sunucu yok "2"; gelen ayarlar yazilir ve yuklenir. */
    @Test
    public void versiyonCevaplariVeGelenAyarlar() throws Exception {
        File yerel = yaz(HataYoneticisi.DOSYA_YOLU, String.format(AYAR, "1", "true", "false", ",\n  \"hata_kurallari\": {}"));
        HataYoneticisi.ayarlariYukle(yerel.getPath());
        String v2 = String.format(AYAR, "2", "true", "true", ",\n  \"hata_kurallari\": {\"x\": 1}");
        File yeni = yaz("sunucu/v2.json", v2);
        File kuralsiz = yaz("sunucu/v3.json", String.format(AYAR, "3", "true", "false", ""));
        try (TestYardimci.Sunucu a = new TestYardimci.Sunucu("versiyon=" + Islemler.VERSIYON, "ayarlar=" + yeni);
             TestYardimci.Sunucu b = new TestYardimci.Sunucu("versiyon=9.0.0", "ayarlar=" + kuralsiz)) {
            Islemler.API_URL_VERSIYON = a.url;
            assertEquals("1", Islemler.VersiyonSorgula(5000));
            assertEquals(a.url, Islemler.API_URL);
            assertEquals(v2, new String(Files.readAllBytes(yerel.toPath()), StandardCharsets.UTF_8));
            assertEquals("2", MotorAyarlari.getVersiyon_json());
            assertTrue(MotorAyarlari.isPfxTestAktif());

            Islemler.API_URL_VERSIYON = b.url;
            assertEquals("0", Islemler.VersiyonSorgula(5000));
            assertEquals(v2, new String(Files.readAllBytes(yerel.toPath()), StandardCharsets.UTF_8));
            assertEquals("2", MotorAyarlari.getVersiyon_json());
        }
        try (ServerSocket kapali = new ServerSocket(0)) {
            Islemler.API_URL_VERSIYON = "http://127.0.0.1:" + kapali.getLocalPort();
        }
        assertEquals("2", Islemler.VersiyonSorgula(2000));
    }

    /** Ayni duyuru_id ile gelen duyuru pencerede bir kez acilir. */
    @Test
    public void duyuruBirKezGosterilir() throws Exception {
        MotorAyarlari.setHeadlessModu(false);
        try (TestYardimci.Sunucu s = new TestYardimci.Sunucu("duyuru_id=5", "duyuru_baslik=Bakım",
                "duyuru_icerik=Yarın \"bakım\" var", "duyuru_link=http://127.0.0.1/duyuru")) {
            Islemler.API_URL_VERSIYON = s.url;
            Islemler.VersiyonSorgula(5000);
            TestYardimci.bekle(5000, () -> acik() == 1);
            Islemler.VersiyonSorgula(5000);
            Thread.sleep(1000);
            assertEquals(1, acik());
        }
    }

    private static int acik() {
        int n = 0;
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && "Bakım".equals(((JDialog) w).getTitle())) n++;
        }
        return n;
    }
}

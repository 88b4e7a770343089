package telraro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.Test;

import telraro.cfg.Akillikart.HataYoneticisi;
import telraro.cfg.Akillikart.MotorAyarlari;
import telraro.cfg.Akillikart.SistemBaslatici;

public class BaslangicTest {

    private static final String DUN = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - 86400000L));

    private static void yaz(File f, String metin) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), metin.getBytes(StandardCharsets.UTF_8));
    }

    private static String lisans(String bitis) {
        return "{\"unvan\":\"Deneme A.Ş.\",\"firma_id\":\"42\",\"sunucu_url\":\"http://127.0.0.1:1\",\"bitis\":\"" + bitis + "\",\"anahtar\":\"k\"}";
    }

    /** Pencere acilir; durum satirlari internet kontrolunden lisans mesajina gelir. */
    @Test
    public void pencereLisansMesajindaDurur() throws Exception {
        yaz(new File("lisans/lisans.json"), lisans(DUN));
        MotorAyarlari.setHeadlessModu(false);
        SwingUtilities.invokeAndWait(() -> new AnaEkranUI().setVisible(true));
        TestYardimci.bekle(15000, () -> AnaEkranUI.lblBaglantiDurum.getText().contains("Lisans süresi"));
        assertTrue(AnaEkranUI.lblBaglantiDurum.getText().contains(DUN));
        assertEquals("İmza sistemi başlatılamadı!.", AnaEkranUI.lblYapilanIslem.getText());
        TestYardimci.bekle(5000, () -> AnaEkranUI.lblKuyruk.getText().contains("destek"));
        assertEquals("", MotorAyarlari.getSunucuUrl());
    }

    @Test
    public void ayarlarDosyadanOkunur() throws Exception {
        File f = new File("ayar-test/ayarlar.json");
        yaz(f, "{\n  \"json_versiyon\": \"7\",\n  \"headless\": true,\n  \"online\":false,\n  \"debug_app\": \"true\",\n"
                + "  \"pfx_test\": true,\n  \"pfx_dosya\": \"/a/b.pfx\",\n  \"pfx_pin\":\"1234\",\n  \"hata_kurallari\": {}\n}");
        HataYoneticisi.ayarlariYukle(f.getPath());
        assertEquals("7", MotorAyarlari.getVersiyon_json());
        assertTrue(MotorAyarlari.isHeadlessModu());
        assertFalse(MotorAyarlari.isOnline());
        assertTrue(MotorAyarlari.isDebugModuApp());
        assertTrue(MotorAyarlari.isPfxTestAktif());
        assertEquals("/a/b.pfx", MotorAyarlari.getPfxTestDosyaYolu());
        assertEquals("1234", MotorAyarlari.getPfxTestPin());
        MotorAyarlari.setHeadlessModu(false);
        try {
            HataYoneticisi.ayarlariYukle("ayar-test/yok.json");
            fail("okunamayan dosya");
        } catch (RuntimeException beklenen) {
        }
    }

    @Test
    public void lisansYoksaGecersizseVeSuresiGectiyseReddedilir() throws Exception {
        File k = TestYardimci.klasor("lisans-test");
        lisansHatasi(k, "Lisans dosyası bulunamadı!");
        yaz(new File(k, "lisans.json"), lisans(DUN).replace("\"anahtar\":\"k\"", "\"x\":\"k\""));
        lisansHatasi(k, "Lisans dosyası geçersiz!");
        yaz(new File(k, "lisans.json"), lisans(DUN));
        lisansHatasi(k, "Lisans süresi doldu! Bitiş tarihi: " + DUN);
        assertEquals("", MotorAyarlari.getSunucuUrl());
    }

    private static void lisansHatasi(File klasor, String mesaj) {
        try {
            SistemBaslatici.baslat(klasor.getPath());
            fail(mesaj);
        } catch (Exception e) {
            assertEquals(mesaj, e.getMessage());
        }
    }
}

/*
 * Reads the settings JSON file and copies each recognised key it finds into MotorAyarlari. Keys
 * absent from the file leave the current values untouched. Values are read through
 * Islemler.extractJsonValue and stripped of quotes by deger, and SistemBaslatici reuses deger for
 * the license file.
 */
package telraro.cfg.Akillikart;

import telraro.com.Islemler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Ayar dosyasini (lisans/ayarlar.json) okur ve degerleri MotorAyarlari'na verir.
 */
public class HataYoneticisi {

    public static final String DOSYA_YOLU = "lisans/ayarlar.json";

    private HataYoneticisi() {
    }

    /** Okunamayan dosyada UncheckedIOException atar; cagiranlar yakalar. */
    public static void ayarlariYukle(String path) {
        String json;
        try {
            json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read failures are rethrown unchecked with the path attached, so the method signature
            // declares no checked exception.
            throw new UncheckedIOException("Ayar dosyası okunamadı: " + path, e);
        }
        String v;
        if ((v = deger(json, "json_versiyon")) != null) MotorAyarlari.setVersiyon_json(v);
        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text,
        // such as "yes" or "1", sets the flag to false.
        if ((v = deger(json, "headless")) != null) MotorAyarlari.setHeadlessModu(Boolean.parseBoolean(v));
        if ((v = deger(json, "online")) != null) MotorAyarlari.setOnline(Boolean.parseBoolean(v));
        if ((v = deger(json, "debug")) != null) MotorAyarlari.setDebugModu(Boolean.parseBoolean(v));
        if ((v = deger(json, "debug_app")) != null) MotorAyarlari.setDebugModuApp(Boolean.parseBoolean(v));
        if ((v = deger(json, "pfx_test")) != null) MotorAyarlari.setPfxTestAktif(Boolean.parseBoolean(v));
        if ((v = deger(json, "pfx_dosya")) != null) MotorAyarlari.setPfxTestDosyaYolu(v);
        if ((v = deger(json, "pfx_pin")) != null) MotorAyarlari.setPfxTestPin(v);
        if ((v = deger(json, "kart_suruculeri")) != null) MotorAyarlari.setKartSuruculeri(v);
    }

    // Degerler tirnakli ya da tirnaksiz gelebilir.
    static String deger(String json, String anahtar) {
        String v = Islemler.extractJsonValue(json, anahtar);
        // Removes every double quote, not only the surrounding ones, and then trims, so a quoted
        // "abc" becomes abc. A missing key returns null, which ayarlariYukle treats as keeping the
        // current value.
        return (v == null) ? null : v.replace("\"", "").trim();
    }
}

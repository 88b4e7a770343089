/*
 * Validates the license file in the given folder and, only when it passes, publishes its fields to
 * MotorAyarlari. All five fields must be present and non-empty. The end date must parse strictly
 * as day.month.year and must not be before today. Every check runs before the first write, so a
 * failure leaves the license settings unchanged.
 */
package telraro.cfg.Akillikart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Lisansi (klasor/lisans.json) okur: gecerliyse unvan, sahip, sunucu adresi, anahtar ve
 * baslama zamani MotorAyarlari'na yazilir, degilse hata atilir.
 */
public class SistemBaslatici {

    private SistemBaslatici() {
    }

    public static void baslat(String klasor) throws Exception {
        File dosya = new File(klasor, "lisans.json");
        if (!dosya.isFile()) {
            throw new Exception("Lisans dosyası bulunamadı!");
        }
        String json = new String(Files.readAllBytes(dosya.toPath()), StandardCharsets.UTF_8);
        String unvan = alan(json, "unvan");
        String firmaId = alan(json, "firma_id");
        String sunucuUrl = alan(json, "sunucu_url");
        String bitis = alan(json, "bitis");
        String anahtar = alan(json, "anahtar");

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        // Strict parsing rejects a day 31 in February instead of rolling it into the next month.
        df.setLenient(false);
        Date bitisTarihi;
        try {
            bitisTarihi = df.parse(bitis);
        } catch (Exception e) {
            throw new Exception("Lisans dosyası geçersiz!");
        }
        // Today is truncated to local midnight. An end date equal to today parses to that same
        // midnight, which is not before it, so the license stays valid through its last day.
        Calendar bugun = Calendar.getInstance();
        bugun.set(Calendar.HOUR_OF_DAY, 0);
        bugun.set(Calendar.MINUTE, 0);
        bugun.set(Calendar.SECOND, 0);
        bugun.set(Calendar.MILLISECOND, 0);
        if (bitisTarihi.before(bugun.getTime())) {
            throw new Exception("Lisans süresi doldu! Bitiş tarihi: " + bitis);
        }

        MotorAyarlari.setLisansUnvan(unvan);
        // firma_id is stored as the license owner, and ApiMethodlari.post sends it as Firma_id.
        MotorAyarlari.setLisansSahibi(firmaId);
        MotorAyarlari.setSunucuUrl(sunucuUrl);
        MotorAyarlari.setLisansAnahtari(anahtar);
        // Records when validation succeeded, formatted with seconds.
        MotorAyarlari.setStartTarih(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
    }

    private static String alan(String json, String ad) throws Exception {
        // Uses the same quote stripping as the settings file. A value that is empty after
        // stripping counts as missing.
        String v = HataYoneticisi.deger(json, ad);
        if (v == null || v.isEmpty()) {
            throw new Exception("Lisans dosyası geçersiz!");
        }
        return v;
    }
}

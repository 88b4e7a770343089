/*
 * Opens the PKCS#12 file named in the settings, using the configured PIN as both the store
 * password and the key password. Returns an IslemDurumu for the first alias that holds a key. The
 * returned entry carries the private key itself, which makes Imzalayici sign in software instead
 * of through a card driver.
 */
package telraro.cfg.Akillikart;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * PFX test modu: ayarlardaki PFX dosyasini (PKCS#12) PIN'iyle acar ve anahtar girdisini bir
 * IslemDurumu olarak dondurur.
 */
public class PfxYukleyici {

    private PfxYukleyici() {
    }

    public static IslemDurumu yukle() throws Exception {
        String yol = MotorAyarlari.getPfxTestDosyaYolu();
        // A null PIN becomes an empty char array.
        char[] pin = (MotorAyarlari.getPfxTestPin() == null ? "" : MotorAyarlari.getPfxTestPin()).toCharArray();
        // Checked before opening, so a missing path gives its own message instead of a load error.
        if (yol == null || !new File(yol).isFile()) {
            throw new Exception("PFX dosyası bulunamadı: " + yol);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(yol)) {
            ks.load(in, pin);
        } catch (Exception e) {
            // Any load failure, whether a wrong password or a corrupt file, is rethrown with the
            // original message only. The cause is not attached.
            throw new Exception("PFX açılamadı, PIN hatalı olabilir: " + e.getMessage());
        }
        // Aliases are visited in the order the KeyStore enumerates them, and certificate-only
        // entries are skipped. The certificate is cast to X509Certificate.
        for (String alias : Collections.list(ks.aliases())) {
            if (!ks.isKeyEntry(alias)) continue;
            IslemDurumu kart = new IslemDurumu();
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            kart.setSertifika(cert);
            kart.setOzelAnahtar((PrivateKey) ks.getKey(alias, pin));
            kart.setKartTipi("PFX TEST (" + cert.getPublicKey().getAlgorithm() + ")");
            kart.setDriverPath("PFX:" + yol);
            kart.setKullanilanDll("PFX:" + yol);
            kart.setDurum(IslemDurumu.DurumKodu.BASARILI);
            kart.setMesaj("PFX Hazır");
            // Hands the certificate and the new entry to KartYoneticisi.parseSubject to fill the
            // subject-derived fields.
            KartYoneticisi.parseSubject(cert, kart);
            return kart;
        }
        // Reached when no alias is a key entry.
        throw new Exception("PFX dosyasında anahtar yok: " + yol);
    }
}

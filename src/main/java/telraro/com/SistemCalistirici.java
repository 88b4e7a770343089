/*
 * Runs the startup sequence shared by both modes: it checks connectivity, starts the signing
 * system from the "lisans" directory, then publishes licence data and starts either a PFX test
 * certificate or smart-card tracking. A null ui means headless, so window updates are skipped
 * while log output through Islemler continues. Each failing stage writes a message and returns
 * early, so later steps run only after the internet check and licence start succeed. In online
 * mode the card or PFX step is handed to OnlineGate and runs once a connection is reported.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.MotorAyarlari;
import telraro.cfg.Akillikart.PfxYukleyici;
import telraro.cfg.Akillikart.SistemBaslatici;

/**
 * Sistemi baslatir: internet kontrol, imza sistemini baslatir,
 * ardindan PFX test modunu yukler ya da akilli kart takibini baslatir.
 */
final class SistemCalistirici {

    /**
     * The private constructor blocks instances; all entry points are static.
     */
    private SistemCalistirici() {
    }

    static void baslat(AnaEkranUI ui) {
        try {
            Islemler.yazIslem("İnternet bağlantısı kontrol ediliyor...", "yesil");
            Islemler.yazDurum("İnternet bağlantısı kontrol ediliyor!", "kirmizi");

            String durum = Islemler.InternetKontrol();
            // Only the string "2" counts as no connection; any other result, including null,
            // continues.
            if ("2".equals(durum)) {
                Islemler.yazIslem("İnternet yok!", "kirmizi");
                Islemler.yazDurum("Bağlantı yok", "kirmizi");
                return;
            } else {
                Islemler.yazDurum("İnternet bağlantısı tamam", "yesil");
            }

            Islemler.yazIslem("İmza sistemi başlatılıyor...", "yesil");

            try {
                // This inner catch separates licence-expiry errors, matched by the substring
                // "Lisans süresi", which get a detailed message plus a support line; any other
                // error shows its message, or toString when the message is null.
                SistemBaslatici.baslat("lisans");
            } catch (Exception es) {
                String msg = es.getMessage();
                // Lisans süresi bittiğinde detaylı mesaj göster
                if (msg != null && msg.contains("Lisans süresi")) {
                    Islemler.yazIslem("İmza sistemi başlatılamadı!.", "kirmizi");
                    Islemler.yazDurum(msg, "kirmizi");
                    Islemler.yazKuyruk("Lütfen destek.example ile iletişime geçiniz!", "kirmizi");
                    return;
                }
                Islemler.yazDurum("Hata: " + (msg != null ? msg : es.toString()), "kirmizi");
                return;
            }
            lisansSonrasi(ui);
        } catch (Exception e) {
            Islemler.yazIslem("BEKLENMEDİK HATA: " + e.getMessage(), "kirmizi");
        }
    }

    /**
     * What runs once the licence is read: server address, title, then (after the version check
     * when online) the PFX load or card tracking. Exceptions reach baslat's catch.
     */
    static void lisansSonrasi(AnaEkranUI ui) {
            Islemler.yazIslem("Başlama Zamanı: " + MotorAyarlari.getStartTarih(), "yesil");
            Islemler.yazIslem("İmza sistemi hazır.", "yesil");
            // Shared static fields are filled here so later code reading Islemler sees the
            // licensed server URL and title.
            Islemler.API_URL_VERSIYON = MotorAyarlari.getSunucuUrl();

            Islemler.yazIslem(Islemler.API_URL_VERSIYON, "yesil");
            Islemler.KisaUnvan = MotorAyarlari.getLisansUnvan();

            if (ui != null) {
                ui.setTitle(Islemler.KisaUnvan + " V:" + Islemler.VERSIYON);
                ui.altBilgiGuncelle();
            }

            // Online modda PFX/akıllı kart başlatması bağlantı gelene kadar bekletilir.
            Runnable kartVeyaPfxBaslat = () -> {
                // Izinlerial runs first in both branches, before PFX loading or card tracking.
                Islemler.Izinlerial();
                if (MotorAyarlari.isPfxTestAktif()) {
                    try {
                        Islemler.yazIslem("PFX TEST modu yükleniyor...", "mavi");
                        IslemDurumu pfxKart = PfxYukleyici.yukle();

                        AnaEkranUI.SertifikaGoster(pfxKart);

                        Islemler.BELLEK_PIN = MotorAyarlari.getPfxTestPin();
                        Islemler.pin_sunucuya_kaydet = "1";

                        String pfxSeriHex = "-";
                        try {
                            // The serial is printed as uppercase hex, e.g. 255 becomes "FF"; any
                            // failure, such as a missing certificate, leaves "-".
                            pfxSeriHex = pfxKart.getSertifika().getSerialNumber().toString(16).toUpperCase();
                        } catch (Exception ignored) {
                        }
                        Islemler.setSeciliKart("PFX", pfxSeriHex,
                                "PFX:" + MotorAyarlari.getPfxTestDosyaYolu());

                        Islemler.setSeciliKartNesnesi(pfxKart);
                        // Readiness is flagged only after the card object is stored, and
                        // onHazirHersey runs last so automation sees a complete selection.
                        Islemler.setKartHazir(true);
                        Islemler.yazIslem("PFX yüklendi: " + pfxKart.getAdSoyad(), "yesil");
                        Islemler.yazDurum("PFX TEST hazır", "yesil");

                        OtomasyonMerkezi.onHazirHersey();
                    } catch (Exception ex) {
                        Islemler.yazIslem("PFX yüklenemedi: " + ex.getMessage(), "kirmizi");
                        ex.printStackTrace();
                    }
                } else {
                    Islemler.yazIslem("Akıllı kart bekleniyor...", "kirmizi");
                    KartTakipci.Baslat(ui);
                }
            };

            if (MotorAyarlari.isOnline()) {
                AnaEkranUI.OnlineGate.waitUntilOnlineThenStart(kartVeyaPfxBaslat);
            } else {
                kartVeyaPfxBaslat.run();
            }

            // Runs right after scheduling, so in online mode it may execute before the deferred
            // card or PFX start.
            Islemler.GuncelleYazilar(null);
    }
}

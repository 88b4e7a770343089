/*
 * Runs one background loop that calls tur every two seconds. While no card is ready, tur asks
 * KartYoneticisi for one and, on success, publishes it in Islemler, updates the screen and starts
 * the automation workers. While a card is ready, tur checks that the token is still present,
 * counts consecutive misses, and clears the selection once the count reaches
 * Islemler.TOLERANS_SINIRI.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartYoneticisi;

/**
 * Akilli kart takibi: kart yokken kartlari tarar, bulunca secer; secili kart TOLERANS_SINIRI tur
 * boyunca gorulmezse birakir.
 */
final class KartTakipci {

    private static final long TUR_ARALIGI_MS = 2000;
    private static volatile boolean basladi = false;

    private KartTakipci() {
    }

    /** ui headless modda null'dir; ekran guncellemeleri Islemler ve AnaEkranUI uzerinden yapilir. */
    static synchronized void Baslat(AnaEkranUI ui) {
        // synchronized plus the basladi flag mean repeated calls start only one thread.
        if (basladi) return;
        basladi = true;
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    tur();
                } catch (Throwable e) {
                    Islemler.log("Kart takip hatası: " + e, 2);
                }
                try {
                    Thread.sleep(TUR_ARALIGI_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "KartTakipci");
        // A daemon thread, so it does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static void tur() {
        if (!Islemler.isKartHazir()) {
            IslemDurumu kart = KartYoneticisi.kartTakipEt();
            if (kart == null) return;
            AnaEkranUI.SertifikaGoster(kart);
            // The slot ID is passed as a decimal string and the certificate serial number in hex,
            // along with the library that found the card.
            Islemler.setSeciliKart(String.valueOf(kart.getSlotID()),
                    kart.getSertifika().getSerialNumber().toString(16), kart.getKullanilanDll());
            Islemler.setSeciliKartNesnesi(kart);
            Islemler.sifirlaKayipKartSayaci();
            Islemler.setKartHazir(true);
            Islemler.yazIslem("Kart bulundu: " + kart.getAdSoyad(), "yesil");
            Islemler.yazDurum("Kart hazır", "yesil");
            // onHazirHersey starts the workers at most once, so reinserting a card later does not
            // start another set.
            OtomasyonMerkezi.onHazirHersey();
            return;
        }
        // Each successful check resets the miss counter, so only consecutive misses count.
        if (KartYoneticisi.tokenVarMi(Islemler.getSeciliKartNesnesi())) {
            Islemler.sifirlaKayipKartSayaci();
            return;
        }
        Islemler.artirKayipKartSayaci();
        // With a limit of 3, a removed card is dropped on the third consecutive miss, about six
        // seconds after removal.
        if (Islemler.getKayipKartSayaci() < Islemler.TOLERANS_SINIRI) return;
        // The ready flag is cleared before the card entry is set to null. The fetcher threads
        // check this flag each round.
        Islemler.setKartHazir(false);
        Islemler.setSeciliKart("", "", "");
        Islemler.setSeciliKartNesnesi(null);
        Islemler.sifirlaKayipKartSayaci();
        AnaEkranUI.SertifikaGoster(null, null, null, null, null, "-", null, null);
        Islemler.yazIslem("Akıllı kart bekleniyor...", "kirmizi");
        Islemler.yazDurum("Kart çıkarıldı", "kirmizi");
    }
}

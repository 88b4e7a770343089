/*
 * Runs the fetch-sign-send pipeline on three groups of daemon threads, started once by
 * onHazirHersey. Fetchers poll the server while a card is ready and queue new documents. Signers
 * take document numbers from imzalanacakKuyruk, get a PIN from memory or a dialog, sign the stored
 * hash, and move the document from belgeImzalanacaklar to belgeImzalilar and gonderilecekKuyruk.
 * Senders post each signature and retry up to Islemler.Gerialmasayi times. Document numbers,
 * parsed as int, are the shared keys of the maps and queues. The stored PIN, BELLEK_PIN, is
 * cleared whenever the card rejects it.
 */
package telraro.com;

import telraro.cfg.Akillikart.Imzalayici;
import telraro.cfg.Akillikart.KartYoneticisi;
import telraro.cfg.Akillikart.MotorAyarlari;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Sertifika hazir olunca getirici, imzalayici ve gonderici isciler bir kez baslatilir: bekleyen
 * belgeler sunucudan alinir, imzalanir, imzalar geri gonderilir.
 */
public class OtomasyonMerkezi {

    private static final AtomicBoolean basladi = new AtomicBoolean(false);

    private OtomasyonMerkezi() {
    }

    public static void onHazirHersey() {
        // compareAndSet makes the start one-time even under concurrent calls. Nothing here resets
        // it, so later calls never add workers.
        if (!basladi.compareAndSet(false, true)) return;
        for (int i = 0; i < Islemler.GetiriciWorker; i++) {
            Islemler.getiriciThreadListesi.add(baslat("Getirici-" + i, () -> {
                // Each loop ends when its Calissin flag turns false. Fetchers sleep
                // API_pooling_time every round, even while no card is ready.
                while (Islemler.getiriciWorkerCalissin) {
                    if (Islemler.isKartHazir()) getirTur();
                    uyu(Islemler.API_pooling_time);
                }
            }));
        }
        for (int i = 0; i < Islemler.ImzalayiciWorker; i++) {
            Islemler.imzaciThreadListesi.add(baslat("Imzalayici-" + i, () -> {
                while (Islemler.imzaciWorkerCalissin) imzalaTur();
            }));
        }
        for (int i = 0; i < Islemler.GondericiWorker; i++) {
            Islemler.gondericiThreadListesi.add(baslat("Gonderici-" + i, () -> {
                while (Islemler.gondericiWorkerCalissin) gonderTur();
            }));
        }
    }

    private static Thread baslat(String ad, Runnable is) {
        Thread t = new Thread(is, ad);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Bir getirme turu: yeni belgeler imza kuyruguna, uzak PIN bellege. */
    static void getirTur() {
        try {
            List<Islemler.BelgeData> yeni = new ArrayList<>();
            for (Islemler.BelgeData belge : ApiMethodlari.BelgeGetir()) {
                // Imzalanmis, gonderilmeyi bekleyen belge yeniden alinmaz.
                if (Islemler.belgeImzalilar.containsKey(Integer.parseInt(belge.BelgeNo))) continue;
                if (belge.uzak_imza == 1) {
                    try {
                        // The encrypted PIN is decoded by KartYoneticisi.PinCoz and passed with
                        // flag 1. If decoding fails, only this document is skipped this round and
                        // the reason is shown.
                        Islemler.Pin_butonGosterGizle(1, KartYoneticisi.PinCoz(belge.pin_sifreli));
                    } catch (Exception e) {
                        Islemler.yazDurum(e.getMessage(), "kirmizi");
                        continue;
                    }
                } else {
                    Islemler.Pin_butonGosterGizle(0, "");
                }
                yeni.add(belge);
            }
            // Reaching this line means the fetch succeeded. The whole batch is handed over at
            // once.
            Islemler.apiOnline = true;
            Islemler.belgeyiKuyrugaEkleTopluYeni(yeni);
        } catch (Exception e) {
            Islemler.apiOnline = false;
            Islemler.log("Belgeler alınamadı: " + e.getMessage(), 2);
        }
        Islemler.GuncelleYazilar(null);
        // The counter rises every round, including failed ones. With an interval of 10, the
        // heartbeat runs on rounds 10, 20, 30 and so on.
        if (Islemler.duyuruBeatSayaci.incrementAndGet() % Islemler.DUYURU_BEAT_ARALIK == 0) {
            Islemler.heartbeatKontrol();
        }
    }

    private static void imzalaTur() {
        Integer no = al(Islemler.imzalanacakKuyruk);
        // null means the queue stayed empty for one second or the wait was interrupted.
        if (no == null) return;
        Islemler.BelgeData belge = Islemler.belgeImzalanacaklar.get(no);
        // A number whose document is missing or already signed is skipped, so duplicate queue
        // entries are signed only once.
        if (belge == null || Islemler.belgeImzalilar.containsKey(no)) return;
        String pin = pinAl();
        // PIN yoksa belge bekler: bir sonraki getirme turunda yeniden kuyruga girer.
        if (pin == null) return;
        // The flag is reset in finally, whatever the outcome.
        Islemler.setImzaSureciAktif(true);
        try {
            Islemler.GuncelleYazilar(belge);
            belge.t1_bas = System.currentTimeMillis();
            // The server-supplied Base64 hash is decoded and signed with the currently selected
            // card or PFX.
            belge.Belgebyte = Imzalayici.imzala(Islemler.getSeciliKartNesnesi(), pin,
                    Base64.getDecoder().decode(belge.hashBase64));
            belge.t1_bit = System.currentTimeMillis();
            // The document is put into belgeImzalilar before its number enters the send queue, so
            // a sender that takes the number always finds the signed entry.
            Islemler.belgeImzalanacaklar.remove(no);
            Islemler.belgeImzalilar.put(no, belge);
            Islemler.gonderilecekKuyruk.put(no);
        } catch (Imzalayici.PinHatali e) {
            // Clearing the stored PIN makes the next signer round call pinAl again. The document
            // stays in belgeImzalanacaklar.
            Islemler.BELLEK_PIN = "";
            Islemler.yazDurum(e.getMessage(), "kirmizi");
        } catch (Exception e) {
            // For other failures the document also stays in belgeImzalanacaklar. Only the message
            // is shown.
            Islemler.yazDurum("İmza hatası: " + e.getMessage(), "kirmizi");
        } finally {
            Islemler.setImzaSureciAktif(false);
        }
        Islemler.GuncelleYazilar(null);
    }

    /** Bellekteki PIN; yoksa pencerede bir kez sorulur. Iptal edilen belge takimi icin yeniden sorulmaz. */
    private static String pinAl() {
        // A stored non-empty PIN is always used without asking.
        if (Islemler.BELLEK_PIN != null && !Islemler.BELLEK_PIN.isEmpty()) return Islemler.BELLEK_PIN;
        if (MotorAyarlari.isHeadlessModu()) {
            Islemler.log("[imza] PIN yok, belgeler bekliyor.", 1);
            return null;
        }
        // fp is the sorted set of pending numbers, for example [3, 7, 12]. If the last prompt for
        // exactly this set was cancelled, no prompt is shown. Adding or removing a pending
        // document changes fp and allows the prompt again.
        String fp = new TreeSet<>(Islemler.belgeImzalanacaklar.keySet()).toString();
        if (Islemler.isLastMultiSetCancelled() && fp.equals(Islemler.getLastMultiSetFp())) return null;
        final String[] girilen = {null};
        try {
            // invokeAndWait shows the dialog on the Swing event thread and blocks this signer
            // thread until it closes.
            SwingUtilities.invokeAndWait(() -> {
                JPasswordField pf = new JPasswordField();
                if (JOptionPane.showConfirmDialog(AnaEkranUI.contentPane, pf, "Kart PIN'ini girin:",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
                    girilen[0] = new String(pf.getPassword()).trim();
                }
            });
        } catch (Exception e) {
            // An interrupted or failed dialog returns null without recording a cancellation.
            return null;
        }
        Islemler.setLastMultiSetFp(fp);
        // An empty PIN is treated the same as pressing Cancel.
        Islemler.setLastMultiSetCancelled(girilen[0] == null || girilen[0].isEmpty());
        if (Islemler.isLastMultiSetCancelled()) return null;
        // Kept for all later signatures until a PinHatali clears it.
        Islemler.BELLEK_PIN = girilen[0];
        return girilen[0];
    }

    private static void gonderTur() {
        Integer no = al(Islemler.gonderilecekKuyruk);
        if (no == null) return;
        Islemler.BelgeData belge = Islemler.belgeImzalilar.get(no);
        // If the document is no longer in belgeImzalilar, nothing is sent.
        if (belge == null) return;
        boolean alindi;
        try {
            alindi = ApiMethodlari.ImzaGonder(belge);
        } catch (Exception e) {
            // A network or server exception counts as not received.
            alindi = false;
        }
        String anahtar = belge.BelgeNo;
        if (alindi) {
            Islemler.toplamimzamiz++;
            Islemler.belgeImzalilar.remove(no);
            Islemler.retryMap.remove(anahtar);
        } else {
            // merge stores 1 on the first failure and adds 1 after that. With Gerialmasayi 3,
            // failures 1 to 3 requeue the document, and the fourth failure drops it, so there are
            // four sends in total.
            int deneme = Islemler.retryMap.merge(anahtar, 1, Integer::sum);
            if (deneme <= Islemler.Gerialmasayi) {
                // The one-second pause holds up this sender thread before the requeue.
                uyu(1000);
                // offer puts the number at the tail, so other queued documents are sent before the
                // retry.
                Islemler.gonderilecekKuyruk.offer(no);
            } else {
                // The dropped document leaves belgeImzalilar, so the skip check in getirTur no
                // longer applies to it.
                Islemler.belgeImzalilar.remove(no);
                Islemler.retryMap.remove(anahtar);
                Islemler.yazDurum("Belge " + anahtar + " gönderilemedi.", "kirmizi");
            }
        }
        Islemler.GuncelleYazilar(null);
    }

    private static Integer al(java.util.concurrent.BlockingQueue<Integer> kuyruk) {
        try {
            // Waits up to one second. An interrupt is treated the same as an empty queue.
            return kuyruk.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private static void uyu(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}

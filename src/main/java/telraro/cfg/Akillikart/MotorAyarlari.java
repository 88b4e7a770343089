/*
 * Process-wide static settings. HataYoneticisi fills one group from the settings file, and
 * SistemBaslatici fills the other from the license. Every field is volatile, so a value written at
 * startup is visible to the worker threads. Each getter or setter is a single independent read or
 * write, with no combined updates. Until the loaders run, the defaults apply: windowed mode and
 * online on, debug and PFX test off.
 */
package telraro.cfg.Akillikart;

/**
 * Ayarlar (lisans/ayarlar.json) ve lisansin verdikleri. Dosya yoksa: pencere, online, debug kapali.
 */
public class MotorAyarlari {

    /**
     * false means the PIN dialog and screen updates are in use. OtomasyonMerkezi.pinAl never
     * prompts when this is true.
     */
    private static volatile boolean headlessModu = false;
    private static volatile boolean debugModu = false;
    private static volatile boolean debugModuApp = false;
    private static volatile boolean online = true;
    private static volatile boolean pfxTestAktif = false;
    /**
     * Path and PIN read by PfxYukleyici.yukle. A null PIN there is treated as empty.
     */
    private static volatile String pfxTestDosyaYolu = "";
    private static volatile String pfxTestPin = "";
    /**
     * Unlike the other strings, this one defaults to null, so readers must handle null.
     */
    private static volatile String versiyon_json = null;
    /**
     * Comma-separated library names or paths, split by KartSurucuListesi. The empty default adds
     * no configured entries.
     */
    private static volatile String kartSuruculeri = "";

    // Lisanstan gelenler
    private static volatile String startTarih = "";
    private static volatile String sunucuUrl = "";
    private static volatile String lisansUnvan = "";
    private static volatile String lisansSahibi = "";
    /**
     * AESSifreleme derives its key from this value, so decryption depends on baslat having run
     * first.
     */
    private static volatile String lisansAnahtari = "";

    private MotorAyarlari() {
    }

    public static boolean isHeadlessModu() { return headlessModu; }
    public static void setHeadlessModu(boolean deger) { headlessModu = deger; }

    public static boolean isDebugModu() { return debugModu; }
    public static void setDebugModu(boolean deger) { debugModu = deger; }

    public static boolean isDebugModuApp() { return debugModuApp; }
    public static void setDebugModuApp(boolean deger) { debugModuApp = deger; }

    public static boolean isOnline() { return online; }
    public static void setOnline(boolean deger) { online = deger; }

    public static boolean isPfxTestAktif() { return pfxTestAktif; }
    public static void setPfxTestAktif(boolean deger) { pfxTestAktif = deger; }

    public static String getPfxTestDosyaYolu() { return pfxTestDosyaYolu; }
    public static void setPfxTestDosyaYolu(String deger) { pfxTestDosyaYolu = deger; }

    public static String getPfxTestPin() { return pfxTestPin; }
    public static void setPfxTestPin(String deger) { pfxTestPin = deger; }

    public static String getVersiyon_json() { return versiyon_json; }
    public static void setVersiyon_json(String deger) { versiyon_json = deger; }

    public static String getKartSuruculeri() { return kartSuruculeri; }
    public static void setKartSuruculeri(String deger) { kartSuruculeri = deger; }

    public static String getStartTarih() { return startTarih; }
    public static void setStartTarih(String deger) { startTarih = deger; }

    public static String getSunucuUrl() { return sunucuUrl; }
    public static void setSunucuUrl(String deger) { sunucuUrl = deger; }

    public static String getLisansUnvan() { return lisansUnvan; }
    public static void setLisansUnvan(String deger) { lisansUnvan = deger; }

    public static String getLisansSahibi() { return lisansSahibi; }
    public static void setLisansSahibi(String deger) { lisansSahibi = deger; }

    public static String getLisansAnahtari() { return lisansAnahtari; }
    public static void setLisansAnahtari(String deger) { lisansAnahtari = deger; }
}

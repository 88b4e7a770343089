package telraro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.KartYoneticisi;
import telraro.cfg.Akillikart.MotorAyarlari;

/** Kart yerine SoftHSM2; kartin cikarilmasi icin p11-kit sunucusu (pkcs11-spy onu surucu gibi yukler). */
public class KartTest {

    static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
    static final String SPY = new File(System.getenv("PKCS11SPY")).getParent() + "/pkcs11-spy.so";
    static File hsm;

    @BeforeClass
    public static void tokenHazirla() throws Exception {
        MotorAyarlari.setHeadlessModu(true);
        hsm = TestYardimci.klasor(new File(System.getenv("SOFTHSM2_CONF")).getParent());
        new File(hsm, "tokens").mkdir();
        Files.write(new File(hsm, "softhsm2.conf").toPath(), ("directories.tokendir = " + hsm + "/tokens\n"
                + "objectstore.backend = file\nlog.level = ERROR\n").getBytes(StandardCharsets.UTF_8));
        TestYardimci.calistir("softhsm2-util", "--init-token", "--free", "--label", "kart", "--pin", "1234", "--so-pin", "5678");
        yukle(TestYardimci.pfx(hsm, "imza", "123456", "Imza Sahibi"), "01", true);
        yukle(TestYardimci.pfx(hsm, "sifreleme", "123456", "Sifreleme", "-ext", "KeyUsage=keyEncipherment"), "02", false);
        yukle(TestYardimci.pfx(hsm, "eski", "123456", "Eski", "-startdate", "-2y", "-validity", "30"), "03", false);
    }

    /** PFX'in sertifikasi (ve istenirse anahtari) token'a yazilir. */
    private static void yukle(File pfx, String id, boolean anahtarla) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pfx)) {
            ks.load(in, "123456".toCharArray());
        }
        String alias = ks.aliases().nextElement();
        File der = new File(hsm, id + ".der");
        Files.write(der.toPath(), ks.getCertificate(alias).getEncoded());
        if (anahtarla) {
            File pem = new File(hsm, id + ".pem");
            Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                    ks.getKey(alias, "123456".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
            TestYardimci.calistir("softhsm2-util", "--import", pem.getPath(), "--token", "kart", "--label", alias, "--id", id, "--pin", "1234");
        }
        TestYardimci.calistir("pkcs11-tool", "--module", SOFTHSM, "--token-label", "kart", "--login", "--pin", "1234",
                "--write-object", der.getPath(), "--type", "cert", "--id", id);
    }

    /** Yalniz imza sertifikasi alinir: sifreleme ve suresi gecmis atlanir, iki surucuden gelen ayni sertifika bir kez. */
    @Test
    public void softhsmKartiBulunurKurallarUygulanir() throws Exception {
        File kopya = new File(hsm, "kopya.so");
        Files.copy(new File(SOFTHSM).toPath(), kopya.toPath());
        MotorAyarlari.setKartSuruculeri(SOFTHSM + "," + kopya);
        List<IslemDurumu> kartlar = KartYoneticisi.tumKartlariListele();
        assertEquals(1, kartlar.size());
        IslemDurumu kart = kartlar.get(0);
        assertEquals("Imza Sahibi", kart.getAdSoyad());
        assertEquals("12345678901", kart.getKimlikNo());
        assertEquals("E-İmza (RSA)", kart.getKartTipi());
        assertEquals(SOFTHSM, kart.getKullanilanDll());
    }

    /** PFX test modu lisanstan sonraki adimdan yuklenir; yanlis PIN kart hazir etmez. */
    @Test
    public void pfxYuklenirYanlisPinReddedilir() throws Exception {
        MotorAyarlari.setOnline(false);
        MotorAyarlari.setPfxTestAktif(true);
        MotorAyarlari.setPfxTestDosyaYolu(new File(hsm, "imza.p12").getPath());
        MotorAyarlari.setPfxTestPin("yanlis");
        SistemCalistirici.lisansSonrasi(null);
        assertFalse(Islemler.isKartHazir());
        MotorAyarlari.setPfxTestPin("123456");
        SistemCalistirici.lisansSonrasi(null);
        assertTrue(Islemler.isKartHazir());
        assertEquals("PFX", Islemler.getSeciliKartSlot());
        assertEquals("12345678901", Islemler.getSeciliKartNesnesi().getKimlikNo());
        assertEquals("123456", Islemler.BELLEK_PIN);
    }

    /** Pencere modunda izinler, kullanicinin Java ayarlarinda iptal denetimini ve karma kod uyarisini kapatmaz. */
    @Test
    public void izinlerJavaDenetimleriniKapatmaz() throws Exception {
        File ev = TestYardimci.klasor("ev");
        File dep = new File(ev, "Library/Application Support/Oracle/Java/Deployment");
        new File(dep, "security").mkdirs();
        File pro = new File(dep, "deployment.properties");
        Files.write(pro.toPath(), "deployment.security.revocation.check=ALL_CERTIFICATES\n".getBytes(StandardCharsets.UTF_8));
        String eskiEv = System.getProperty("user.home");
        System.setProperty("user.home", ev.getPath());
        MotorAyarlari.setHeadlessModu(false);
        try {
            Islemler.Izinlerial();
        } finally {
            MotorAyarlari.setHeadlessModu(true);
            System.setProperty("user.home", eskiEv);
        }
        assertEquals("deployment.security.revocation.check=ALL_CERTIFICATES\ndeployment.security.mixcode=ENABLE\n",
                new String(Files.readAllBytes(pro.toPath()), StandardCharsets.UTF_8));
    }

    /** Takipci kart takilinca secer, kart TOLERANS_SINIRI tur gorulmezse birakir. */
    @Test
    public void takipciKartiAlirVeBirakir() throws Exception {
        Islemler.setKartHazir(false);
        MotorAyarlari.setKartSuruculeri(SPY);
        File soket = new File(hsm, "kart.sock");
        Process sunucu = new ProcessBuilder("p11-kit", "server", "-f", "-n", soket.getPath(), "--provider", SOFTHSM,
                "pkcs11:token=kart").start();
        TestYardimci.bekle(10000, soket::exists);
        KartTakipci.tur();
        assertTrue(Islemler.isKartHazir());
        assertEquals("Imza Sahibi", Islemler.getSeciliKartNesnesi().getAdSoyad());
        assertEquals(SPY, Islemler.getSeciliKartDll());

        sunucu.descendants().forEach(ProcessHandle::destroyForcibly);
        sunucu.destroyForcibly().waitFor();
        for (int tur = 1; tur < Islemler.TOLERANS_SINIRI; tur++) {
            KartTakipci.tur();
            assertTrue(Islemler.isKartHazir());
        }
        KartTakipci.tur();
        assertFalse(Islemler.isKartHazir());
        assertEquals("", Islemler.getSeciliKartSlot());
    }
}

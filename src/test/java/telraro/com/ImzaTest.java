package telraro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import telraro.cfg.Akillikart.MotorAyarlari;
import telraro.cfg.Akillikart.PfxYukleyici;

public class ImzaTest {

    @BeforeClass
    public static void ayarla() throws Exception {
        MotorAyarlari.setHeadlessModu(true);
        MotorAyarlari.setPfxTestAktif(true);
        MotorAyarlari.setPfxTestDosyaYolu(TestYardimci.pfx(TestYardimci.klasor("pfx"), "imza", "123456", "Imza Sahibi").getPath());
        MotorAyarlari.setPfxTestPin("123456");
    }

    /** Sunucudaki iki belge PFX ile imzalanir, gonderilir ve sunucuda dogrulanir. */
    @Test
    public void belgelerImzalanirGonderilirDogrulanir() throws Exception {
        File belgeler = TestYardimci.klasor("belgeler");
        Files.write(new File(belgeler, "a.xml").toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(belgeler, "b.xml").toPath(), "<b/>".getBytes(StandardCharsets.UTF_8));
        try (TestYardimci.Sunucu s = new TestYardimci.Sunucu("belgeler=" + belgeler, "anahtar=k", "versiyon=" + Islemler.VERSIYON, "pooling=500")) {
            MotorAyarlari.setOnline(true);
            MotorAyarlari.setSunucuUrl(s.url);
            SistemCalistirici.lisansSonrasi(null);
            TestYardimci.bekle(40000, () -> Islemler.toplamimzamiz == 2);
            assertTrue(s.ciktiVar("İmza doğrulandı: a.xml"));
            assertTrue(s.ciktiVar("İmza doğrulandı: b.xml"));
            assertTrue(new File(belgeler, "b.xml.imza").exists());
            assertTrue(Islemler.belgeImzalilar.isEmpty());
        }
    }

    /** Sunucu imzayi almazsa belge en cok Gerialmasayi kez yeniden gonderilir, sonra birakilir. */
    @Test
    public void alinmayanImzaGerialmasayiKadarYenidenGonderilir() throws Exception {
        AtomicInteger gonderim = new AtomicInteger();
        HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sunucu.createContext("/imza", h -> {
            gonderim.incrementAndGet();
            byte[] b = "{\"durum\":\"0\"}".getBytes(StandardCharsets.UTF_8);
            h.sendResponseHeaders(200, b.length);
            h.getResponseBody().write(b);
            h.close();
        });
        sunucu.start();
        try {
            Islemler.API_URL = "http://127.0.0.1:" + sunucu.getAddress().getPort();
            Islemler.Gerialmasayi = 2;
            Islemler.setSeciliKartNesnesi(PfxYukleyici.yukle());
            Islemler.belgeImzalilar.put(99, new Islemler.BelgeData(null, null, "x.xml", new byte[]{1}, "99", "", 0L, 0L,
                    "xml", "F-99", "x.xml", 0, "", ""));
            Islemler.gonderilecekKuyruk.put(99);
            OtomasyonMerkezi.onHazirHersey();
            TestYardimci.bekle(15000, () -> !Islemler.belgeImzalilar.containsKey(99));
            Thread.sleep(1500);
            assertEquals(1 + Islemler.Gerialmasayi, gonderim.get());
        } finally {
            sunucu.stop(0);
        }
    }
}

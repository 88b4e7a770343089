package telraro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import telraro.cfg.Akillikart.MotorAyarlari;

public class PinTest {

    @BeforeClass
    public static void pencere() throws Exception {
        MotorAyarlari.setHeadlessModu(false);
        SwingUtilities.invokeAndWait(() -> new AnaEkranUI().setVisible(true));
        TestYardimci.bekle(15000, () -> AnaEkranUI.lblBaglantiDurum.getText().contains("Lisans"));
    }

    private static TestYardimci.Sunucu sunucu(String anahtar) throws Exception {
        File belgeler = TestYardimci.klasor("belgeler-" + anahtar);
        Files.write(new File(belgeler, "a.xml").toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));
        TestYardimci.Sunucu s = new TestYardimci.Sunucu("belgeler=" + belgeler, "anahtar=" + anahtar, "pin=4321");
        Islemler.API_URL = s.url;
        return s;
    }

    /** Sunucunun sifreli gonderdigi PIN lisans anahtariyla cozulur; cozulemezse belge alinmaz. */
    @Test
    public void uzakPinCozulurBozukSifreReddedilir() throws Exception {
        try (TestYardimci.Sunucu s = sunucu("dogru")) {
            MotorAyarlari.setLisansAnahtari("yanlis");
            OtomasyonMerkezi.getirTur();
            assertTrue(Islemler.imzalanacakKuyruk.isEmpty());
            assertEquals("", Islemler.BELLEK_PIN);
            TestYardimci.bekle(5000, () -> AnaEkranUI.lblBaglantiDurum.getText().contains("Lisans anahtari gecersiz"));

            MotorAyarlari.setLisansAnahtari("dogru");
            OtomasyonMerkezi.getirTur();
            assertEquals(1, Islemler.imzalanacakKuyruk.size());
            assertEquals("4321", Islemler.BELLEK_PIN);
            assertTrue(AnaEkranUI.btnPinDurumu.isVisible());
        }
    }

    /** PIN iptal dugmesi: bos ve yanlis PIN reddedilir, dogru PIN sunucuya PIN_IPTAL olarak gider. */
    @Test
    public void pinIptalDugmesi() throws Exception {
        try (TestYardimci.Sunucu s = sunucu("iptal")) {
            Islemler.Pin_butonGosterGizle(1, "4321");
            assertEquals("PIN boş olamaz.", iptalDene(""));
            assertEquals("PIN hatalı. İşlem iptal edildi.", iptalDene("1111"));
            assertEquals("4321", Islemler.BELLEK_PIN);
            assertFalse(s.ciktiVar("PIN_IPTAL"));

            assertEquals("PIN sunucudan iptal edildi.", iptalDene("4321"));
            assertEquals("", Islemler.BELLEK_PIN);
            assertTrue(s.ciktiVar("Oturum olayı: PIN_IPTAL"));
            SwingUtilities.invokeAndWait(() -> {
                AnaEkranUI.btnPinDurumu.dispatchEvent(new MouseEvent(AnaEkranUI.btnPinDurumu, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
                AnaEkranUI.btnPinDurumu.dispatchEvent(new MouseEvent(AnaEkranUI.btnPinDurumu, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
            });
            assertTrue(AnaEkranUI.btnPinDurumu.getText().contains("Pin İptal Edildi"));
        }
    }

    /** Dugmeye basar, onaylar, PIN'i girer; son iletinin metnini dondurur. */
    private static String iptalDene(String pin) throws Exception {
        SwingUtilities.invokeLater(AnaEkranUI.btnPinDurumu::doClick);
        diyalog(p -> p.setValue(JOptionPane.YES_OPTION));
        diyalog(p -> {
            ((JPasswordField) p.getMessage()).setText(pin);
            p.setValue(JOptionPane.OK_OPTION);
        });
        String[] ileti = new String[1];
        diyalog(p -> {
            ileti[0] = String.valueOf(p.getMessage());
            p.setValue(JOptionPane.OK_OPTION);
        });
        return ileti[0];
    }

    private static void diyalog(Consumer<JOptionPane> is) throws Exception {
        JOptionPane[] p = new JOptionPane[1];
        TestYardimci.bekle(10000, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) p[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            }
            return p[0] != null;
        });
        SwingUtilities.invokeAndWait(() -> is.accept(p[0]));
    }
}

/*
 * Builds and runs a fixed-size Swing main window that shows certificate details, a PIN status
 * button, operation, connection and queue labels, and a clock, then starts a background
 * preparation sequence. Other code changes the window through public static labels and static
 * helpers such as SertifikaGoster, which post their changes to the Swing event thread. OnlineGate
 * repeats a version check on a daemon thread until the server answers positively, starting an
 * update when a new version is reported. kuyrukIkonu paints a small status strip of four
 * icon-and-number groups into an image. On Windows with tray support, minimizing hides the frame
 * behind a tray icon whose menu restores the window or exits.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.MotorAyarlari;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class AnaEkranUI extends JFrame {

    /**
     * Static so that static helpers such as duyuruGoster and the PIN dialogs can use it as a
     * dialog parent without an instance. It stays null until the constructor runs, and each new
     * frame replaces it.
     */
    public static JPanel contentPane;

  
    private JLabel lblSertifikaBilginiz;
    private JLabel lblIslemBaslik;
    private JLabel lblDurumBaslik;
    private JLabel lblKuyrukBaslik;

    
    /**
     * Written by the static SertifikaGoster, which treats a null lblCertTur as "window not built
     * yet" and skips the update.
     */
    public static JLabel lblCertTur;
    public static JLabel lblCertSahip;
    public static JLabel lblCertVknTckn;
    public static JLabel lblCertGecerlilik;
    public static JLabel lblCertVeren;
    public static JLabel lblCertSeri;
    public static JLabel lblCertAlgoritma;

    public static JLabel lblYapilanIslem;
    public static JLabel lblBaglantiDurum;
    public static JLabel lblKuyruk;
    public static JLabel lblSaat;
    public static JLabel lblimza;
    public static JLabel lblPindurumu;
    public static JButton btnPinDurumu;

    private JLabel lblAltBilgi;

    private Timer tmsaat;

  
    /**
     * The IK_ codes select the icon drawn in cizGrup's switch. Each group then reserves IK_GEN for
     * the icon, RAKAM_GEN for the right-aligned number and BOSLUK as a gap, so it advances x by 12
     * + 38 + 20 = 70 pixels.
     */
    private static final int IK_KUMSAATI = 1;
    private static final int IK_BELGE    = 2;
    private static final int IK_OK = 3;  
    private static final int IK_TIK      = 4;
    private static final int IK_GEN      = 12; 
    private static final int RAKAM_GEN   = 38; 
    private static final int BOSLUK      = 20; 

    /**
     * Create the frame.
     */
    public AnaEkranUI() {
       Islemler.Client_yap();   
        setResizable(false);
        try {
        	// Loads the logo from the classpath first and otherwise from a file in the working
        	// directory. Any failure leaves the default frame icon in place.
        	java.net.URL logoUrl = AnaEkranUI.class.getResource("/telraro/com/ikonlar/logo.png");
        	if(logoUrl != null) setIconImage(Toolkit.getDefaultToolkit().getImage(logoUrl));
        	else setIconImage(Toolkit.getDefaultToolkit().getImage("logo.png"));
        	} catch (Exception e1) {}
        setBackground(Color.WHITE);
        setTitle(Islemler.KisaUnvan + " V:" + Islemler.VERSIYON);
        setBounds(100, 100, 410, 318);
        // Closing is handled only by the listener below: on "yes" it reports "Kapat" and exits,
        // and on "no" the window stays open.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                if (JOptionPane.showConfirmDialog(AnaEkranUI.this,
                        "Uygulamayı kapatmak istediğinize emin misiniz?",
                        "Close Window?",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                	ApiMethodlari.OturumOlduBildir("Kapat"); 
                	System.exit(0);
                }
            }
        });
        contentPane = new JPanel();
        contentPane.setBackground(Color.WHITE);
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        // Uses a null layout, so every component is placed in absolute pixels with setBounds.
        // These coordinates rely on the frame staying non-resizable at 410x318.
        contentPane.setLayout(null);

        lblSertifikaBilginiz = new JLabel("Sertifika Bilginiz");
        lblSertifikaBilginiz.setFont(f(10F, Font.PLAIN));
        lblSertifikaBilginiz.setBounds(5, 5, 120, 14);
        contentPane.add(lblSertifikaBilginiz);

        Font fEtiket = f(9F, Font.PLAIN);
        Font fDeger  = f(9F, Font.BOLD);
        // Labels sit at x=5 and values at x=62. Rows start at y=25 and step by 20, so the rows for
        // type, owner, ID, validity, issuer, serial and algorithm fall at y = 25, 45, 65, 85, 105,
        // 125 and 145.
        int xEtiket = 5, xDeger = 62, y = 25, h = 13, dy = 20;

        JLabel l1 = new JLabel("Tip:"); 
        l1.setFont(fEtiket); l1.setBounds(xEtiket, y, 85, h); contentPane.add(l1);
        lblCertTur = new JLabel("-");            
        lblCertTur.setFont(fDeger);            
        lblCertTur.setBounds(xDeger, y, 296, h); 
        contentPane.add(lblCertTur);
        
        
        
      //PIN KODU DURUMU
        btnPinDurumu = new JButton();
        btnPinDurumu.setFont(fDeger);
        // Placed on the first row to the right of the type value, 5 px higher so its 20 px height
        // lines up with the 13 px label.
        btnPinDurumu.setBounds(305, y - 5, 220, 20);
        btnPinDurumu.setHorizontalAlignment(SwingConstants.LEFT);
        btnPinDurumu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // pinImg returns an image tag when the pin_ok icon resolves and otherwise the given
        // check-mark text. The hover variant also underlines and recolors the text to look like a
        // link.
        String normalText = "<html><div style='text-align:left'>" +
                pinImg("pin_ok", "<span style='color:green'>✓</span>") +
                " Pin Kayıtlı</div></html>";

        String hoverText = "<html><div style='text-align:left'><u><span style='color:#1e90ff'>" +
                pinImg("pin_ok", "✓") +
                " Pin Kayıtlı</span></u></div></html>";

        btnPinDurumu.setText(normalText);

      // The listener captures the final normalText and hoverText strings, so it always swaps
      // between these two versions and nothing else.
      btnPinDurumu.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                if (!"1".equals(Islemler.pin_sunucuya_kaydet)) return; // iptal edildiyse yazi kalir
                btnPinDurumu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                btnPinDurumu.setText(hoverText);
            }
            @Override public void mouseExited(MouseEvent e) {
                if (!"1".equals(Islemler.pin_sunucuya_kaydet)) return;
                btnPinDurumu.setCursor(Cursor.getDefaultCursor());
                btnPinDurumu.setText(normalText);
            }
        });
        
        
        contentPane.add(btnPinDurumu);
        

        btnPinDurumu.setBorderPainted(false);
        btnPinDurumu.setFocusPainted(false);
        btnPinDurumu.setContentAreaFilled(false);
        btnPinDurumu.setOpaque(false);

        // Visibility is read once, at construction, from Islemler.goster_pinkayitli. Later changes
        // to that flag do not show or hide the button.
        btnPinDurumu.setVisible(Islemler.goster_pinkayitli);
        
        btnPinDurumu.setToolTipText("Sunucu Pin işlemleri için tıklayın");

      
        y += dy;

        JLabel l2 = new JLabel("Sahibi:");   
        l2.setFont(fEtiket); l2.setBounds(xEtiket, y, 85, h); contentPane.add(l2);
        lblCertSahip = new JLabel("-");              
        lblCertSahip.setFont(fDeger);              
        lblCertSahip.setBounds(xDeger, y, 296, h);   
        contentPane.add(lblCertSahip);
        y += dy;

        JLabel l3 = new JLabel("VKN/TCKN:");       
        l3.setFont(fEtiket); l3.setBounds(xEtiket, y, 85, h); contentPane.add(l3);
        lblCertVknTckn = new JLabel("-");            
        lblCertVknTckn.setFont(fDeger);            
        lblCertVknTckn.setBounds(xDeger, y, 296, h); 
        contentPane.add(lblCertVknTckn);
        y += dy;

        JLabel l4 = new JLabel("Geçerlilik:");     
        l4.setFont(fEtiket); l4.setBounds(xEtiket, y, 85, h); contentPane.add(l4);
        lblCertGecerlilik = new JLabel("-");         
        lblCertGecerlilik.setFont(fDeger);         
        lblCertGecerlilik.setBounds(xDeger, y, 296, h); 
        contentPane.add(lblCertGecerlilik);
        y += dy;

        JLabel l5 = new JLabel("Veren:");
        l5.setFont(fEtiket); l5.setBounds(xEtiket, y, 85, h); contentPane.add(l5);
        lblCertVeren = new JLabel("-");
        lblCertVeren.setFont(f(8F, Font.BOLD));
        // The issuer label is wider (366), taller (h+20 = 33) and uses a smaller font.
        // SertifikaGoster wraps the issuer in a 250px HTML div, so a long name can wrap over
        // several lines.
        lblCertVeren.setBounds(xDeger, y, 366, h+20);
        contentPane.add(lblCertVeren);
        // h grows from 13 to 43 for the serial row and then drops to 33 for the algorithm row.
        y += dy; h += 30;

        JLabel l6 = new JLabel("Seri No:");           
        l6.setFont(fEtiket); l6.setBounds(xEtiket, y, 85, h); contentPane.add(l6);
        lblCertSeri = new JLabel("-");                
        lblCertSeri.setFont(fDeger);                
        lblCertSeri.setBounds(xDeger, y, 296, h);     
        contentPane.add(lblCertSeri);
        y += dy; h  -= 10;

        JLabel l7 = new JLabel("Algoritma:");          
        l7.setFont(fEtiket); l7.setBounds(xEtiket, y, 85, h); contentPane.add(l7);
        lblCertAlgoritma = new JLabel("-");            
        lblCertAlgoritma.setFont(fDeger);            
        lblCertAlgoritma.setBounds(xDeger, y, 296, h); 
        contentPane.add(lblCertAlgoritma);

        // Initial footer text. altBilgiGuncelle later replaces it with a version that starts with
        // Islemler.KisaUnvan.
        lblAltBilgi = new JLabel("<html><div style=\"text-align:center\">5070 Sayılı Elektronik İmza Kanununa uygun olarak <br> güvenli elektronik imza kurallarına uymaktadır.<br/></div></html>");
        lblAltBilgi.setHorizontalAlignment(SwingConstants.CENTER);
        lblAltBilgi.setBounds(10, 153, 378, 55);
        lblAltBilgi.setFont(f(9F, Font.PLAIN));
        contentPane.add(lblAltBilgi);

        lblIslemBaslik = new JLabel("İşlem");  
        lblIslemBaslik.setFont(f(9F, Font.PLAIN));
        lblIslemBaslik.setBounds(5, 199, 89, 14);  
        contentPane.add(lblIslemBaslik);

        lblDurumBaslik = new JLabel("Durum");
        lblDurumBaslik.setFont(f(9F, Font.PLAIN));
        lblDurumBaslik.setBounds(5, 224, 66, 14);      
        contentPane.add(lblDurumBaslik);

        lblKuyrukBaslik = new JLabel("Kuyruk");
        lblKuyrukBaslik.setFont(f(9F, Font.PLAIN));
        lblKuyrukBaslik.setBounds(5, 244, 66, 14);     
        contentPane.add(lblKuyrukBaslik);

        // These three value labels start empty and are filled later by other code through the
        // public statics.
        lblYapilanIslem = new JLabel(""); 
        lblYapilanIslem.setFont(f(9F, Font.BOLD));
        lblYapilanIslem.setBounds(76, 199, 312, 14);         
        contentPane.add(lblYapilanIslem);

        lblBaglantiDurum = new JLabel("");    
        lblBaglantiDurum.setFont(f(9F, Font.BOLD));
        lblBaglantiDurum.setBounds(76, 224, 312, 14);          
        contentPane.add(lblBaglantiDurum);

        lblKuyruk = new JLabel("");     
        lblKuyruk.setFont(f(9F, Font.BOLD));
        lblKuyruk.setBounds(76, 244, 312, 14);             
        contentPane.add(lblKuyruk);
 
        lblSaat = new JLabel(""); 
        lblSaat.setBounds(275, 264, 169, 14);  
        contentPane.add(lblSaat);

        lblimza = new JLabel("Powered by signing-tool.example");
        lblimza.setFont(f(9F, Font.ITALIC));
        lblimza.setForeground(new Color(120, 120, 120));
        lblimza.setBounds(1, 264, 165, 14);
        contentPane.add(lblimza);
        
        //PIN KODU İPTAL İŞLEMİ 
        btnPinDurumu.addActionListener(e -> {
        	// Cancelling takes two steps: a yes/no confirmation, then re-entering the PIN in a
        	// password field. Saying no or cancelling at either step returns without changing
        	// anything.
        	int secim = JOptionPane.showConfirmDialog(
        	        contentPane,
        	        "Sunucudan pin kodunu iptal etmek istediğinize emin misiniz?",
        	        "Onay",
        	        JOptionPane.YES_NO_OPTION,
        	        JOptionPane.WARNING_MESSAGE
        	);
        	if(secim != JOptionPane.YES_OPTION) return;
        	
            JPasswordField pf = new JPasswordField(); 
            int sonuc = JOptionPane.showConfirmDialog(contentPane,pf, "İptal için PIN'i tekrar girin:",JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if(sonuc != JOptionPane.OK_OPTION) return;
            // Trimmed before checking, so surrounding spaces are ignored, and input made only of
            // spaces counts as empty.
            String girilenPin = new String(pf.getPassword()).trim();
            if(girilenPin.isEmpty()) {
                JOptionPane.showMessageDialog(contentPane, "PIN boş olamaz.", "Hata", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The trimmed input must equal the PIN held in memory in Islemler.BELLEK_PIN,
            // otherwise nothing is cleared or reported.
            if(!girilenPin.equals(Islemler.BELLEK_PIN)) {
                JOptionPane.showMessageDialog(contentPane, "PIN hatalı. İşlem iptal edildi.", "Hata", JOptionPane.ERROR_MESSAGE);
                return;
            }
           
            // The flag is set to "0" before the button text changes. From then on the hover
            // listener returns early and no longer replaces the red cancelled text.
            Islemler.BELLEK_PIN = "";
            Islemler.pin_sunucuya_kaydet = "0";
            ApiMethodlari.OturumOlduBildir("PIN_IPTAL"); 
            JOptionPane.showMessageDialog(contentPane, "PIN sunucudan iptal edildi.", "Bilgi", JOptionPane.INFORMATION_MESSAGE);
            // The mouse listener swaps texts only while a PIN is kept, so this red text stays.
            btnPinDurumu.setText("<html><span style='color:red'><b>" + pinImg("pin_iptal","✗") + " Pin İptal Edildi</b></span></html>");
        });

        // The clock and the tray are set up synchronously. The preparation sequence is then queued
        // behind the current event and run on its own thread, so it starts after the frame is
        // built.
        baslatSaat();
        trayKur();

        // Hazırlık akışı UI hazır olduktan sonra ayrı bir thread'de başlasın.
        SwingUtilities.invokeLater(() -> new Thread(() -> sistemHazirlikSekansi()).start());
    }

    /**
     * Runs on a plain background thread, not the event thread, and hands SistemCalistirici this
     * frame.
     */
    private void sistemHazirlikSekansi() {
        SistemCalistirici.baslat(this);
    }
  

    /**
     * Versiyon kontrolü sunucudan olumlu yanıt alana kadar tekrarlanır;
     * yeni versiyon varsa güncelleme başlatılır, sunucu tamamsa verilen iş çalıştırılır.
     */
    public static class OnlineGate {
        /**
         * Guards against a second start: once set, any later call returns immediately without
         * starting another thread.
         */
        private static volatile boolean started = false;
        private OnlineGate() {}

        /**
         * Result codes: "0" shows the new-version messages, starts the update, waits 60 s and
         * checks again. "1" reports success, runs the callback and ends the thread. Any other
         * value reports the server as unreachable and retries after 5 to 10 s. A thrown error
         * shows its message and retries after 5 s.
         */
        public static void waitUntilOnlineThenStart(final Runnable onOnlineStart) {
            if (started) return;
            started = true;

            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        String vSonuc = Islemler.versiyonKontrolRetry(3, 4500);

                        if ("0".equals(vSonuc)) {
                            ui(() -> {
                                Islemler.yazIslem("Yeni versiyon mevcut!","kirmizi");
                                Islemler.yazKuyruk("Güncelleme yapılıyor","kirmizi");
                            });

                            Islemler.GuncellemeBaslat();
                            sleepQuiet(60_000);
                            continue;
                        }
                        else if ("1".equals(vSonuc)) {
                            ui(() -> Islemler.yazIslem("Sunucu tamam.","yesil"));
                            // The callback runs on the OnlineGate thread, not the Swing event
                            // thread, so any UI work it does must post itself with invokeLater or
                            // the ui helper.
                            onOnlineStart.run();
                            return;
                        }
                        ui(() -> {
                            Islemler.yazIslem("Sunucuya ulaşılamadı.","kirmizi");
                            Islemler.yazKuyruk("5-10 sn sonra tekrar denenecek.","kirmizi"); });

                        // Random jitter between retries: for example, Math.random() returning 0.3
                        // gives 5000 + 1500 = 6500 ms.
                        sleepQuiet(5000 + (long)(Math.random() * 5000));
                       
                    } catch (Throwable ex) {
                        ui(() -> Islemler.yazIslem("Sunucu hata: " + safeMsg(ex),"kirmizi"));
                        sleepQuiet(5000);
                    }
                }
            }, "OnlineGate");

            // A daemon thread, so a loop that is still retrying does not keep the JVM alive after
            // the rest of the application ends.
            t.setDaemon(true);
            t.start();
        }

        private static void sleepQuiet(long ms) {
            // Restores the interrupt flag instead of swallowing it, and the wait simply ends
            // early.
            try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
        private static String safeMsg(Throwable t) {
            String m = t.getMessage();
            // Falls back to the class's simple name when the message is null or blank. A
            // NullPointerException with no message, for example, shows as "NullPointerException".
            return (m == null || m.trim().isEmpty()) ? t.getClass().getSimpleName() : m;
        }
        private static void ui(Runnable r) {
            // If posting to the event queue throws, the task runs directly on the calling thread
            // instead.
            try { SwingUtilities.invokeLater(r); } catch (Throwable ignore) { r.run(); }
        }
    }


    /** Alt bilgi metnini günceller. */
    void altBilgiGuncelle() {
        // Posted with invokeLater, so it can be called from any thread. A full-width single-cell
        // table centers the two lines.
        SwingUtilities.invokeLater(() ->
            lblAltBilgi.setText(
                "<html><table width='100%'><tr><td align='center'>" +
                Islemler.KisaUnvan +
                " 5070 Sayılı Elektronik İmza Kanununa uygun olarak<br>" +
                "güvenli elektronik imza kurallarına uymaktadır." +
                "</td></tr></table></html>"));
    }       

    private void baslatSaat() {
        // Fires every 1000 ms on the event thread. It shows the time as dd.MM.yyyy HH:mm:ss and
        // stores the same formatted text in Islemler.Localdate for other code to read.
        tmsaat = new Timer(1000, e -> {
            lblSaat.setForeground(new Color(0, 153, 0));
            lblSaat.setText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
              Islemler.Localdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
        });
        tmsaat.start();
    }

    /**
     * Starts from the look-and-feel label font, then falls back to a new JLabel's font, then to
     * SansSerif 12. deriveFont(style, size) keeps the family and changes only the style and point
     * size.
     */
    private static java.awt.Font f(float size, int style) {
        java.awt.Font base = UIManager.getFont("Label.font");
        if (base == null) base = new JLabel().getFont();
        if (base == null) base = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12);
        return base.deriveFont(style, size);
    }
    
    /**
     * Returns a 13x13 HTML image tag when Ikonlar.url resolves the name, otherwise the fallback
     * text. This lets the button text work with or without icon resources.
     */
    private static String pinImg(String ad, String fallback) {
        String u = Ikonlar.url(ad);
        if (u != null) return "<img src='" + u + "' width='13' height='13'>";
        return fallback;
    }

    /**
     * Blank or null content shows nothing, and a blank title becomes "Duyuru". The content is
     * inserted into a 340px HTML div as given. With a link, a two-button dialog with "Kapat" as
     * the default is shown, otherwise a plain message dialog. Any exception is swallowed.
     */
    public static void duyuruGoster(String baslik, String icerik, String link) {
        try {
            if (icerik == null || icerik.trim().isEmpty()) return;

            String bas = (baslik == null || baslik.trim().isEmpty()) ? "Duyuru" : baslik.trim();
            String html = "<html><div style='width:340px;font-family:sans-serif;'>" + icerik + "</div></html>";
            JLabel govde = new JLabel(html);

            boolean linkVar = (link != null && !link.trim().isEmpty());
            if (linkVar) {
                Object[] secenekler = new Object[] { "Aç", "Kapat" };
                int s = JOptionPane.showOptionDialog(
                        contentPane, govde, bas,
                        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                        null, secenekler, secenekler[1]);
                // Custom option index 0 ("Aç") equals YES_OPTION. Choosing "Kapat" returns 1, and
                // closing the dialog returns CLOSED_OPTION, so neither opens the link. The link is
                // opened only where Desktop is supported.
                if (s == JOptionPane.YES_OPTION) {
                    try {
                        if (java.awt.Desktop.isDesktopSupported())
                            java.awt.Desktop.getDesktop().browse(new java.net.URI(link.trim()));
                    } catch (Exception ignore) {}
                }
            } else {
                JOptionPane.showMessageDialog(
                        contentPane, govde, bas, JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ignore) {}
    }
    
    private static Color rakamRenk(int sayi) {
        // A zero count gets one color and any other count gets the other, so non-zero counts stand
        // out.
        return (sayi == 0) ? new Color(0x1F, 0xAA, 0x59) : new Color(0xD6, 0x3A, 0x2F);
    }
    /**
     * Paints a transparent 300x15 strip with groups at x = 2, 72, 142 and 212; the last group ends
     * at 282, inside the width. Order: hourglass for pending, document for signing, arrow for
     * sending, tick for signed. The hourglass color depends on online, and blink chooses the
     * strong or pale shade, so alternate calls with blink toggled make it flash. The tick and its
     * number share one color whatever the count.
     */
    public static ImageIcon kuyrukIkonu(int bekleyen, int imza, int gonder, int imzalanan, boolean online, boolean blink) {
        final int H = 15;
        final int W = 300;

        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            g.setFont(f(10f, Font.BOLD));
            FontMetrics fm = g.getFontMetrics();
            // cy = 7 is the vertical middle that every icon and number is centered on.
            int cy = H / 2;
            int x = 2;

            Color durum = online
                    ? (blink ? new Color(0x1F, 0xAA, 0x59) : new Color(0x8F, 0xE3, 0xB0))
                    : (blink ? new Color(0xE5, 0x39, 0x35) : new Color(0xF5, 0xB0, 0xB0));
            Color ik = new Color(0x55, 0x5F, 0x6B);
            Color ye = new Color(0x1F, 0xAA, 0x59);

            x = cizGrup(g, fm, x, cy, durum, IK_KUMSAATI, bekleyen, rakamRenk(bekleyen));
            x = cizGrup(g, fm, x, cy, ik, IK_BELGE, imza, rakamRenk(imza));
            x = cizGrup(g, fm, x, cy, ik, IK_OK, gonder, rakamRenk(gonder));
            x = cizGrup(g, fm, x, cy, ye, IK_TIK, imzalanan, ye);
        } finally {
            // Disposed in finally so the graphics context is released even if drawing throws.
            g.dispose();
        }
        return new ImageIcon(img);
    }

    /**
     * Draws the icon at x with a 1.3 px round stroke, then the number so its right edge is at
     * x+50. Example: x=2 and a 6 px wide "7" give sx = 2+12+38-6 = 46. A number wider than 35 px
     * is clamped to start at x+15, past the icon. An unknown tip draws no icon but still draws the
     * number.
     */
    private static int cizGrup(Graphics2D g, FontMetrics fm, int x, int cy, Color ikonRenk, int tip, int sayi, Color sayiRenk) {
        java.awt.Stroke eski = g.getStroke();
        g.setColor(ikonRenk);
        g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (tip) {
            case IK_KUMSAATI:
                cizKumSaati(g, x, cy);
                break;

            case IK_BELGE:
                cizBelge(g, x, cy);
                break;

            case IK_OK:
                cizOk(g, x, cy);
                break;

            case IK_TIK:
                cizTik(g, x, cy);
                break;
        }

        // Restores the stroke here because cizTik switches to a thicker one that would otherwise
        // carry over to the following groups.
        g.setStroke(eski);

        String s = String.valueOf(sayi);
        g.setColor(sayiRenk);

        int alanSol = x + IK_GEN + 3;
        int sx = x + IK_GEN + RAKAM_GEN - fm.stringWidth(s);
        if (sx < alanSol) sx = alanSol;

        // Centers the digits vertically: the baseline is set (ascent - descent) / 2 below cy.
        g.drawString(s, sx, cy + (fm.getAscent() - fm.getDescent()) / 2);

        return x + IK_GEN + RAKAM_GEN + BOSLUK;
    }

    /**
     * A 10x10 hourglass: top and bottom bars joined by four lines meeting at the waist (m, cy).
     * For x=2 and cy=7: t=2, b=12, l=2, r=11, m=6.
     */
    private static void cizKumSaati(Graphics2D g, int x, int cy) {
        final int t = cy - 5, b = cy + 5;
        final int l = x, r = x + 9;
        final int m = (l + r) / 2;

        g.drawLine(l, t, r, t);
        g.drawLine(l, b, r, b);
        g.drawLine(l, t, m, cy);
        g.drawLine(r, t, m, cy);
        g.drawLine(l, b, m, cy);
        g.drawLine(r, b, m, cy);
    }

    /**
     * A page 8 wide and 11 tall whose top-right corner is cut by 3 px. Two lines draw the fold and
     * two short lines stand for text at t+5 and t+8.
     */
    private static void cizBelge(Graphics2D g, int x, int cy) {
        final int t = cy - 5;
        final int l = x + 1;
        final int w = 8, h = 11;
        final int fold = 3;

        Path2D p = new Path2D.Float();
        p.moveTo(l, t);
        p.lineTo(l + w - fold, t);
        p.lineTo(l + w, t + fold);
        p.lineTo(l + w, t + h);
        p.lineTo(l, t + h);
        p.closePath();
        g.draw(p);

        g.drawLine(l + w - fold, t, l + w - fold, t + fold);
        g.drawLine(l + w - fold, t + fold, l + w, t + fold);
        g.drawLine(l + 2, t + 5, l + w - 2, t + 5);
        g.drawLine(l + 2, t + 8, l + w - 2, t + 8);
    }

    /**
     * A vertical shaft at x+5 from cy-5 to cy+5, with two 4 px barbs at the top so the arrow
     * points up.
     */
    private static void cizOk(Graphics2D g, int x, int cy) {
        final int m = x + 5;
        final int t = cy - 5;
        final int b = cy + 5;
        g.drawLine(m, t, m, b);
        g.drawLine(m, t, m - 4, t + 4);
        g.drawLine(m, t, m + 4, t + 4);
    }

    private static void cizTik(Graphics2D g, int x, int cy) {
        // Uses a thicker 1.8 px stroke so the tick reads more boldly. cizGrup restores the
        // previous stroke afterwards.
        g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(x, cy, x + 3, cy + 4);
        g.drawLine(x + 3, cy + 4, x + 9, cy - 5);
    }
  
    /**
     * Created once by trayKur. It is added to the system tray only while the window is hidden and
     * removed again when the window is restored.
     */
    private TrayIcon trayIcon;
    private boolean trayKuruldu = false;

    private void trayKur() {
        try {
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            // Runs only on Windows with tray support. Elsewhere nothing is set up and minimizing
            // behaves normally.
            if (!windows || !SystemTray.isSupported()) return;

            Image trayImg = null;
            try {
                java.net.URL u = AnaEkranUI.class.getResource("/telraro/com/ikonlar/logo.png");
                if (u != null) {
                    trayImg = Toolkit.getDefaultToolkit().getImage(u);
                } else {
                    trayImg = Toolkit.getDefaultToolkit().getImage("logo.png");
                }
            } catch (Exception ignore) {}

            // A blank 16x16 image keeps TrayIcon construction from getting a null image.
            if (trayImg == null) trayImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

            PopupMenu menu = new PopupMenu();
            MenuItem miAc = new MenuItem("Aç");
            MenuItem miCik = new MenuItem("Çıkış");

            miAc.addActionListener(e -> trayDenGeriGetir());
            // Exiting from the tray asks for no confirmation. A failed "Kapat" notification is
            // ignored so that the exit still happens.
            miCik.addActionListener(e -> {
                try { ApiMethodlari.OturumOlduBildir("Kapat"); } catch (Exception ignore) {}
                System.exit(0);
            });

            menu.add(miAc);
            menu.addSeparator();
            menu.add(miCik);

            trayIcon = new TrayIcon(trayImg, Islemler.KisaUnvan + " V:" + Islemler.VERSIYON, menu);
            trayIcon.setImageAutoSize(true);
            // The tray icon's own action (typically a double-click) restores the window, the same
            // as the "Aç" item.
            trayIcon.addActionListener(e -> trayDenGeriGetir());

            trayKuruldu = true;

            // Checks the ICONIFIED bit with a mask, so any new state that includes minimized hides
            // the window into the tray.
            this.addWindowStateListener(e -> {
                if ((e.getNewState() & java.awt.Frame.ICONIFIED) == java.awt.Frame.ICONIFIED) {
                    trayeDus();
                }
            });

        } catch (Exception ignore) {}
    }

    /**
     * Does nothing until trayKur has succeeded. The icon is compared by identity so it is added
     * only once, then the frame is hidden.
     */
    private void trayeDus() {
        try {
            if (!trayKuruldu || trayIcon == null) return;

            SystemTray tray = SystemTray.getSystemTray();
            boolean ekli = false;
            for (TrayIcon ti : tray.getTrayIcons()) {
                if (ti == trayIcon) { ekli = true; break; }
            }
            if (!ekli) tray.add(trayIcon);

            setVisible(false);
        } catch (Exception ignore) {}
    }

    /**
     * Shows the window, clears the minimized state, brings it to the front and removes the tray
     * icon, so the icon exists only while the window is hidden.
     */
    private void trayDenGeriGetir() {
        try {
            setVisible(true);
            setExtendedState(JFrame.NORMAL);
            toFront();
            requestFocus();
            if (trayIcon != null) SystemTray.getSystemTray().remove(trayIcon);
        } catch (Exception ignore) {}
    }

    /**
     * Null or whitespace-only input gives def, and anything else comes back trimmed. For example,
     * "  X " gives "X" and "   " gives def.
     */
    private static String bosDegilse(String s, String def) {
        if (s == null) return def;
        s = s.trim();
        return s.isEmpty() ? def : s;
    }
    
    /**
     * In headless mode this only logs type, owner, ID and validity at level 1 and returns.
     * Otherwise it posts the label updates to the event thread and skips them if the window has
     * not been built. A blank type shows "Bekleniyor...", and other blank fields show "-".
     */
    public static void SertifikaGoster(String tur, String sahip, String vknTckn, String baslangic, String bitis, String veren, String seriNo, String algoritma) {
        String veren1 = "<html><div style='width:250px; text-align:left;'>" + veren + "</div></html>";
        if (MotorAyarlari.isHeadlessModu()) {
            Islemler.log("[sertifika] tur=" + bosDegilse(tur,"-") + " sahip=" + bosDegilse(sahip,"-") + " vknTckn=" + bosDegilse(vknTckn,"-") + " gecerlilik=" + bosDegilse(baslangic,"-") + " - " + bosDegilse(bitis,"-"), 1);
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (lblCertTur == null) return;
            lblCertTur.setText(bosDegilse(tur, "Bekleniyor..."));
            lblCertSahip.setText(bosDegilse(sahip, "-"));
            lblCertVknTckn.setText(bosDegilse(vknTckn, "-"));
            lblCertGecerlilik.setText(bosDegilse(baslangic, "-") + " - " + bosDegilse(bitis, "-"));
            lblCertVeren.setText(bosDegilse(veren1, "-"));
            lblCertSeri.setText(bosDegilse(seriNo, "-"));
            lblCertAlgoritma.setText(bosDegilse(algoritma, "-"));
        });
    }

    /** Kartin ya da PFX'in sertifika alanlarini gosterir. */
    public static void SertifikaGoster(IslemDurumu kart) {
        // Each certificate field is read in its own try, so one failure leaves only that field as
        // "-", and a missing certificate leaves them all "-". Dates use dd.MM.yyyy HH:mm in the
        // default time zone. The issuer is the principal's distinguished-name string, and the
        // serial is uppercase hex (255 gives "FF").
        X509Certificate cert = kart.getSertifika();
        String bas = "-", bit = "-", veren = "-", seri = "-", algo = "-";
        if (cert != null) {
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            try {
                bas = df.format(cert.getNotBefore());
            } catch (Exception ignored) {
            }
            try {
                bit = df.format(cert.getNotAfter());
            } catch (Exception ignored) {
            }
            try {
                veren = cert.getIssuerX500Principal().getName();
            } catch (Exception ignored) {
            }
            try {
                seri = cert.getSerialNumber().toString(16).toUpperCase();
            } catch (Exception ignored) {
            }
            try {
                algo = cert.getPublicKey().getAlgorithm();
            } catch (Exception ignored) {
            }
        }
        AnaEkranUI.SertifikaGoster(kart.getKartTipi(), kart.getAdSoyad(), kart.getKimlikNo(),
                bas, bit, veren, seri, algo);
    }
   
    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Builds and shows the frame on the Swing event thread, as Swing components require.
        EventQueue.invokeLater(() -> {
         
            AnaEkranUI frame = new AnaEkranUI();
            frame.setVisible(true); 
        });
    }
}

/*
 * Holds the application's shared runtime state and the helpers around it. Its static fields
 * include the server addresses, the work queues and document maps that worker threads share, card
 * selection, and announcement and update flags. A version request POSTs to the version address and
 * parses the JSON reply with small string-search extractors. From that reply it refreshes the
 * signing address, polling time, update target, announcement and a local rules file. The heartbeat
 * reuses this request to start a self-update, but only once and only when no signing work is
 * pending. UI text goes to Swing labels on the event thread, or to the log in headless mode.
 */
package telraro.com;

import telraro.cfg.Akillikart.MotorAyarlari;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Islemler {

	/**
	 * Compared with the reply's "versiyon" field through isNewer; the reply is newer only when it
	 * is numerically greater segment by segment.
	 */
	public static String VERSIYON = "1.0.0";
	/**
	 * Replaced by the reply's "sunucu_imza" field on every successful version request that
	 * contains it, so it always follows the server.
	 */
	public static String API_URL = "";
	public static String API_URL_VERSIYON="";
	/**
	 * Overwritten from the reply's "pooling_time" field; a non-numeric value there throws, and the
	 * version request then returns "2".
	 */
	public static int API_pooling_time=10000; 
	public static String KisaUnvan= "..."; 
	
	/**
	 * Both values are passed to the updater jar by GuncellemeBaslat; blank replies leave the
	 * previous value in place.
	 */
	public static String API_Guncelleme="";
	public static String API_GuncellemeJar="";

	// ===== Global Duyuru (versiyon yanıtından) =====
	public static volatile String DUYURU_ID = "";
	/**
	 * Written by the version request's worker thread and read by DuyuruGoster, so these fields are
	 * volatile for visibility across threads.
	 */
	public static volatile String DUYURU_BASLIK = "";
	public static volatile String DUYURU_ICERIK = "";
	public static volatile String DUYURU_TIP = ""; // "0"/bos = gosterme
	public static volatile String DUYURU_LINK = ""; // opsiyonel link
	// Son gosterilen duyuru kimligi -> ayni duyuru tekrar tekrar popup olmasin
	// (duyuru_id degisince yeniden gosterilir).
	private static volatile String sonGosterilenDuyuruId = "";
	// Duyuru beat araligi ve sayaci
	public static final int DUYURU_BEAT_ARALIK = 12;
	public static final java.util.concurrent.atomic.AtomicInteger duyuruBeatSayaci = new java.util.concurrent.atomic.AtomicInteger(0);

	// ===== Heartbeat guvenli-guncelleme durumu =====
	// guncellemeBaslatildi: guncelleme bir kez baslatilsin.
	private static final java.util.concurrent.atomic.AtomicBoolean guncellemeBaslatildi = new java.util.concurrent.atomic.AtomicBoolean(false);
	// Heartbeat sirasinda "Sunucu adresi" ekran yazisini bastirir.
	private static volatile boolean versiyonSessizMod = false;

	// ===== PIN (Bellek) =====
	public static String BELLEK_PIN = "";
	/**
	 * Set to "1" or "0" by Pin_butonGosterGizle together with the pin button's visibility.
	 */
	public static String pin_sunucuya_kaydet="0";

	public static String Localdate="";
	public static boolean goster_pinkayitli=false;
	
	public static volatile boolean bakimModu = false;
	public static final int BAKIM_LIMITI = 500;
	
	private static volatile boolean kartHazir = false;
	/**
	 * Read once when the class loads; log() asks MotorAyarlari again on each call instead of using
	 * this field.
	 */
	public static volatile boolean DEBUG_MODE = MotorAyarlari.isDebugModuApp();
	
	public static List<Thread> getiriciThreadListesi = new ArrayList<>();
	public static volatile boolean getiriciWorkerCalissin = true;
	public static volatile boolean gondericiWorkerCalissin  = true;
	public static List<Thread> gondericiThreadListesi = new ArrayList<>();
	public static Map<String, Integer> retryMap = new HashMap<>();
	public static int Gerialmasayi=5;

	
	public static String Verigetirmesayisi="5";
	public static int Api_Bekleyen_imza=0;
	public static  int  ilk=0;
	public static  int  ilk_gon=0;
	
	
    /**
     * Each queue is bounded at 200 entries, so put() blocks the producer until a consumer takes an
     * item.
     */
    public static BlockingQueue<Integer> getirilecekKuyruk = new LinkedBlockingQueue<>(200);

    public static BlockingQueue<Integer> imzalanacakKuyruk = new LinkedBlockingQueue<>(200);

    public static BlockingQueue<Integer> gonderilecekKuyruk = new LinkedBlockingQueue<>(200);

    /**
     * Items in this queue are maps rather than document numbers, unlike the three integer queues
     * above.
     */
    public static BlockingQueue<Map<String, Object>> belgeKuyrugu = new LinkedBlockingQueue<>(200);
	
    /**
     * Running signed-document count shown in the queue tooltip and icon by GuncelleYazilar.
     */
    public static Integer toplamimzamiz=0;
    public static Integer toplamimzamiz_reset=0;
    
	public static int sayituru=0;
	public static int SunucuTopimza=0;
	public static int BekleyenKayit=0;
	public static int BeslemeBelge=0;
	
	
	/**
	 * Keyed by the document number parsed to int; the same key is what imzalanacakKuyruk carries,
	 * so a worker takes a key from the queue and looks its data up here.
	 */
	public static ConcurrentHashMap<Integer, BelgeData> belgeImzalanacaklar = new ConcurrentHashMap<>();
	
   public static ConcurrentHashMap<Integer, BelgeData> belgeImzalilar = new ConcurrentHashMap<>();
	// İmzacı thread listesi
	public static volatile boolean imzaciWorkerCalissin = true;
	public static List<Thread> imzaciThreadListesi = new ArrayList<>();

	// API erişim durumu
	public static volatile boolean apiOnline = true;
	public static volatile int apiFailCount = 0;
	public static volatile long apiNextTryMs = 0L;
	public static final int API_BACKOFF_MAX_MS = 30000;
	
	// Kuyruktaki bir belgenin verisi
	public static class BelgeData {
	  /**
	   * Public mutable fields; the constructor stores references as given, so the byte array is
	   * shared with the caller, not copied.
	   */
	  public String xml, imzaTipi, dosyaAdi, BelgeNo, YazilacakMetin, BelgeTipi, fat_id, BelgeId, pin_sifreli, hashBase64;
	  public byte[] Belgebyte;
	  public long t1_bas, t1_bit;
	  public int uzak_imza;

	  public BelgeData(String xml,
           String imzaTipi,
           String dosyaAdi,
           byte[] Belgebyte,
           String BelgeNo,
           String YazilacakMetin,
           long t1_bas,
           long t1_bit,
           String BelgeTipi,
           String Fat_id,
           String BelgeId,
           int uzak_imza,
           String pin_sifreli,
           String hashBase64) {
	    this.xml = xml;
	    this.imzaTipi = imzaTipi;
	    this.dosyaAdi = dosyaAdi;
	    this.BelgeNo = BelgeNo;
	    this.YazilacakMetin = YazilacakMetin;
	    this.Belgebyte = Belgebyte;
	    this.t1_bas = t1_bas;
	    this.t1_bit = t1_bit;
	    this.BelgeTipi=BelgeTipi;
	    this.fat_id=Fat_id;
	    this.BelgeId=BelgeId;
	    this.uzak_imza = uzak_imza;
	    this.pin_sifreli = pin_sifreli;
	    this.hashBase64  = hashBase64;
	  }
	}
	
	
	
	 public static String CLIENT_INSTANCE_ID="";
	
	 /**
	  * Gives a new random UUID on every call and overwrites any earlier id.
	  */
	 public static void Client_yap(){
		 
		   CLIENT_INSTANCE_ID = UUID.randomUUID().toString();
		  
		 };
	
	
	private static telraro.cfg.Akillikart.IslemDurumu seciliKartNesnesi = null;
	/**
	 * Time of the last accepted throttled UI write; reset to 0 when the signing flag drops.
	 */
	private static long sonYazmaZamani = 0;

	public static void setSeciliKartNesnesi(telraro.cfg.Akillikart.IslemDurumu kart) { seciliKartNesnesi = kart; }
	public static telraro.cfg.Akillikart.IslemDurumu getSeciliKartNesnesi() {return seciliKartNesnesi;}

	public static boolean isKartHazir() {return kartHazir;}
	public static void setKartHazir(boolean hazir) {kartHazir = hazir;}

	private static volatile String seciliKartSlot   = "";
	private static volatile String seciliKartSeriHex = "";
	private static volatile String seciliKartDll = "";

	
	
	
	/**
	 * While true, yazIslem and yazKuyruk are throttled through yazilabilirMi.
	 */
	private static volatile boolean imzaSüreciAktif = false;
	
	
	private static int kayipKartSayaci = 0;
	/**
	 * The counter below only moves through its helpers; this constant is the limit named in its
	 * comment.
	 */
	public static final int TOLERANS_SINIRI = 3; // kart yoksa iptal edilmeden önceki tur sayısı

	// --- Multi imza session flag (FingerPrint + cancel) ---
	private static String lastMultiSetFp = "";
	private static boolean lastMultiSetCancelled = false;
	
	
	public static int GetiriciWorker = 1;
	public static boolean getirilecekKuyrukCalistir = true;
	public static int ImzalayiciWorker = 1;
	public static boolean ImzalayiciKuyrukCalistir = true;
    public static int GondericiWorker = 1;
	public static boolean gondericiKuyrukCalistir = true;
	
	
	public static boolean isImzaSureciAktif() {
	    return imzaSüreciAktif;
	}

	/**
	 * Clearing the timestamp means the first write after the next activation is accepted at once,
	 * since any current time minus 0 exceeds 150 ms.
	 */
	public static void setImzaSureciAktif(boolean durum) {
	    Islemler.imzaSüreciAktif = durum;
	    if (!durum) {
	        sonYazmaZamani = 0; // Bayrak indiğinde yeni bir döngü başlasın diye sıfırla
	    }
	}
	
	// Kayıp sayacı yardımcıları (toleransla çalışan yapı için)
	public static int getKayipKartSayaci() {
	    return kayipKartSayaci;
	}

	public static void artirKayipKartSayaci() {
	    kayipKartSayaci++;
	}

	public static void sifirlaKayipKartSayaci() {
	    kayipKartSayaci = 0;
	}
	
	public static String getLastMultiSetFp() {
	    return lastMultiSetFp;
	}

	public static void setLastMultiSetFp(String fp) {
	    lastMultiSetFp = fp;
	}

	public static boolean isLastMultiSetCancelled() {
	    return lastMultiSetCancelled;
	}

	public static void setLastMultiSetCancelled(boolean cancelled) {
	    lastMultiSetCancelled = cancelled;
	}

	/**
	 * Outside the signing process every write passes. Inside it, a write passes only if more than
	 * 150 ms have gone by since the last accepted one, and that time is then updated. Example:
	 * accepted at 1000 ms, a call at 1100 ms is refused (100 ≤ 150), and one at 1151 ms is
	 * accepted. Refused messages are dropped, not deferred.
	 */
	private static boolean yazilabilirMi() {
	    if (!imzaSüreciAktif) return true;
	    long simdi = System.currentTimeMillis();
	    if (simdi - sonYazmaZamani > 150) { // İmza sürecinde en fazla 150 ms'de bir güncelleme
	        sonYazmaZamani = simdi;
	        return true;
	    }
	    return false;
	}
	/**
	 * The throttle check comes before the headless branch, so throttled messages are missing from
	 * the log too. The label may not exist yet, hence the null check inside the UI task.
	 */
	public static void yazIslem(String mesaj, String renk) {
		if (!yazilabilirMi()) return; // KASMAYI BURASI ÖNLER
		if (MotorAyarlari.isHeadlessModu()) { log("[islem] " + mesaj, 1); return; }
		SwingUtilities.invokeLater(() -> {
			if (AnaEkranUI.lblYapilanIslem == null) return;
			AnaEkranUI.lblYapilanIslem.setText(mesaj);
			AnaEkranUI.lblYapilanIslem.setForeground(renkToColor(renk));
		});
	}
	/**
	 * Not throttled: connection status changes are always shown or logged.
	 */
	public static void yazDurum(String mesaj, String renk) {
		if (MotorAyarlari.isHeadlessModu()) { log("[durum] " + mesaj, 1); return; }
		SwingUtilities.invokeLater(() -> {
			if (AnaEkranUI.lblBaglantiDurum == null) return;
			AnaEkranUI.lblBaglantiDurum.setText(mesaj);
			AnaEkranUI.lblBaglantiDurum.setForeground(renkToColor(renk));
		});
	}
	/**
	 * Shares the throttle timestamp with yazIslem, so a recent process message can suppress a
	 * queue message and the reverse.
	 */
	public static void yazKuyruk(String mesaj, String renk) {
		if (!yazilabilirMi()) return;
		if (MotorAyarlari.isHeadlessModu()) { log("[kuyruk] " + mesaj, 1); return; }
		SwingUtilities.invokeLater(() -> {
			if (AnaEkranUI.lblKuyruk == null) return;
			AnaEkranUI.lblKuyruk.setText(mesaj);
			AnaEkranUI.lblKuyruk.setForeground(renkToColor(renk));
		});
	}
	

	
	/**
	 * Returns "1" when the host name resolves through DNS and "2" when resolution throws. A
	 * resolved InetAddress's string form is never empty, so in practice "2" comes from the
	 * exception path.
	 */
	public static String InternetKontrol(){
	        try{
				InetAddress ipAdress = InetAddress.getByName("www.google.com");
				if(ipAdress != null && !ipAdress.toString().equals("")) //Bağlantı Sorgusu  
					return "1";
				else
					return "2";
			}
			catch(Exception e){
				return "2";
			}
		};
		
	/**
	 * Returns the first result other than "2" ("0" update available, "1" current). After maxDeneme
	 * failures it returns "2", or at once when maxDeneme ≤ 0. beklemeMs is both the connection
	 * timeout and the pause. Example: 3 attempts at 2000 ms can take about 3×(2+2+2) s in the
	 * worst case, since it sleeps even after the last failure. An interrupt during the sleep is
	 * swallowed and the loop continues.
	 */
	public static String versiyonKontrolRetry(int maxDeneme, int beklemeMs) {
	        for (int i = 1; i <= maxDeneme; i++) {
	            try {
	                String v = VersiyonSorgula(beklemeMs);
	                if (!"2".equals(v)) return v;
	            } catch (Exception e) {
	                // yut, tekrar dene
	            }
	            yazIslem("Sunucu Hatası, tekrar deneniyor ("+i+"/"+maxDeneme+")", "kirmizi");
	            try { Thread.sleep(beklemeMs); } catch (InterruptedException ignored) {}
	        }
	        return "2";
	    }
	
		/**
		 * Result codes: "0" server version is newer, "1" not newer, "2" any exception (network,
		 * HTTP error status, bad pooling_time). Settings fields are updated as they are parsed, so
		 * a failure late in the method can leave earlier fields already changed. A reply without
		 * "versiyon" compares as 0 and yields "1".
		 */
		public static String VersiyonSorgula(int beklemeMs) {
		    String sonuc = "0"; // Varsayılan durum: Güncelleme Var
		    try {
		        // Installs the default HTTPS socket factory before each request; it affects every
		        // HttpsURLConnection in the process.
		        SSLgetir();
		        API_URL_VERSIYON = API_URL_VERSIYON.trim();
		        URL url = new URL(API_URL_VERSIYON + "/versiyon");
		        HttpURLConnection con = (HttpURLConnection) url.openConnection(); //POST BAĞLANTI İÇİN HAZIRLIK

		     con.setConnectTimeout(beklemeMs);
		 	con.setReadTimeout(beklemeMs);

		          con.setRequestMethod("POST"); //POST GÖNDERİM İÇİN
		          con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

		            // Giriş Datasını Düzenleme
		            con.setDoOutput(true);
		            // Fixed request body; only Firma_id varies, taken from the licence owner
		            // setting.
		            String jsonInputString =
		                    "{" +
		                      "\"Data\":\"1\"," +
		                      "\"no\":\"Versiyon\"," +
		                      "\"veritipi\":\"7\"," +
		                      "\"giris\":\"457979\"," +
		                      "\"Kullanici\":{" +
		                      "\"Firma_id\":\"" + MotorAyarlari.getLisansSahibi() + "\"," +
		                      "\"tcno\":\"--\"" +
		                      "}" +
		                     "}";
		          
		               
		                try(OutputStream os = con.getOutputStream()) {
		                    byte[] input = jsonInputString.getBytes("utf-8");
		                    os.write(input, 0, input.length);
		                }
		                // Each line is trimmed and joined without separators, so the extractors
		                // below work on one continuous string.
		                try(BufferedReader br = new BufferedReader(
		                        new InputStreamReader(con.getInputStream(), "utf-8"))) {
		                    StringBuilder response = new StringBuilder();
		                    String responseLine = null;
		                    while ((responseLine = br.readLine()) != null) {
		                        response.append(responseLine.trim());
		                    }
		                  
		                
		                    // JSON Anahtarlarından Değerleri Çek
		                    String jsonText = response.toString();
		                    String API_URL_gelen = extractJsonValue(jsonText, "sunucu_imza");
		                    String API_pooling_time_gelen = extractJsonValue(jsonText, "pooling_time");
		                    String API_Guncelleme_gelen = extractJsonValue(jsonText, "sunucu_guncelleme");
		                    String API_GuncellemeJar_gelen = extractJsonValue(jsonText, "uygulama_ismi");

		                    // --- JSON AYARLARI GÜNCELLEME BLOĞU (DİNAMİK) ---
		                    Json_VersiyonGuncelle(jsonText);            
		                    

		                 // API_URL her cevapta senkron kalsın; degisim loglanir.
		                    if (API_URL_gelen != null) {
		                        // Replaced whenever the field is present, even when unchanged; the
		                        // screen line is skipped while the heartbeat holds silent mode.
		                        String eskiUrl = API_URL;
		                        API_URL = API_URL_gelen;
		                        try {
		                            if(!versiyonSessizMod) yazIslem("Sunucu adresi: " + API_URL, "yesil");
		                            Islemler.log("API_URL guncellendi: " + eskiUrl + " -> " + API_URL, 1);
		                        } catch (Exception ex) {
		                            // ignore
		                        }
		                    }
		                    if (API_pooling_time_gelen != null) {
		                        API_pooling_time = Integer.parseInt(API_pooling_time_gelen);
			                    }
		                // Blank values are ignored so that an empty reply cannot erase a known
		                // update address.
		                if (API_Guncelleme_gelen != null && !API_Guncelleme_gelen.trim().isEmpty()) {
		                    	API_Guncelleme = API_Guncelleme_gelen.trim();
		                    }
		                if (API_GuncellemeJar_gelen != null && !API_GuncellemeJar_gelen.trim().isEmpty()) {
		                        API_GuncellemeJar = API_GuncellemeJar_gelen.trim();
		                    }


		                    // ---- DUYURU PARSE ----
		                    // Gosterme burada tetiklenir (DuyuruGoster, sonGosterilenDuyuruId ile ayni duyuruyu
		                    // tekrar tekrar popup etmez). duyuru_tip 0/bos => gosterme.
		                    try {
		                        // Parsed inside its own try so a malformed announcement never
		                        // changes the version result.
		                        String dId    = extractJsonValue(jsonText, "duyuru_id");
		                        String dTip   = extractJsonValue(jsonText, "duyuru_tip");
		                        String dLink  = extractJsonValue(jsonText, "duyuru_link");
		                        // Metinler cok satirli ve ciftirnak icerebilir:
		                        // kacis-farkinda tam-deger cikarici kullanilir.
		                        String dBaslik = jsonUnescape(extractJsonStringFieldFull(jsonText, "duyuru_baslik"));
		                        String dIcerik = jsonUnescape(extractJsonStringFieldFull(jsonText, "duyuru_icerik"));
		                        DUYURU_ID     = (dId    == null) ? "" : dId.trim();
		                        DUYURU_TIP    = (dTip   == null) ? "" : dTip.trim();
		                        DUYURU_LINK   = (dLink  == null) ? "" : dLink.trim();
		                        DUYURU_BASLIK = (dBaslik== null) ? "" : dBaslik.trim();
		                        DUYURU_ICERIK = (dIcerik== null) ? "" : dIcerik.trim();
		                        DuyuruGoster(); // yeni+aktifse popup (UI-thread), aktif-degilse sessiz
		                    } catch (Exception ex) {
		                        // duyuru parse hatasi kritik degil, versiyon sorgusunu bozmasin
		                    }

		                    // Example: local "1.0.0" and reply "1.0.1" leaves "0"; reply "1.0"
		                    // equals "1.0.0" segment by segment, so the result becomes "1".
		                    String gelenVersiyon = extractJsonValue(jsonText, "versiyon");
		                    if (!isNewer(VERSIYON, gelenVersiyon)) {
		                        sonuc = "1"; // Versiyon Güncelse
		                    }
		                }
		            
		          
		        
		    } catch (Exception e) {
		       
		        sonuc = "2"; // BAĞLANTI HATASI / SUNUCU DOWN
		    } 
		    return sonuc;
		}
		
		/**
		 * Heartbeat: versiyon sorgular (ekran yazisi sessiz). Sunucuda yeni surum varsa
		 * ve guncelleme guvenliyse guncellemeyi bir kez baslatir; aksi halde ertelendigini loglar.
		 */
		public static void heartbeatKontrol() {
		    // Static flag, so any version request running during the heartbeat is also silenced;
		    // the finally block always lowers it.
		    versiyonSessizMod = true;
		    try {
		        String sonuc = VersiyonSorgula(5000);
		        if ("0".equals(sonuc)) {
		        	// Guncelleme yalniz guvenli durumda ve bir kez baslatilir; aksi halde ertelenir.
		        	if (guncellemeGuvenliMi() && guncellemeBaslatildi.compareAndSet(false, true)) {
		        		try { yazIslem("Yeni surum bulundu, guncelleniyor...", "kirmizi"); } catch (Exception ig) {}
		        		try { yazKuyruk("Guncelleme yapiliyor", "kirmizi"); } catch (Exception ig) {}
		        		GuncellemeBaslat(); // Guncelleme.jar + System.exit(0)
		        	} else {
		        		log("[guncelleme] yeni surum var; kuyrukta evrak/imza aktif -> uygun ana ertelendi", 1);
		        	}
		        }
		    } catch (Exception ignored) {
		        // sessiz: heartbeat akisi bozulmasin
		    } finally {
		        versiyonSessizMod = false;
		    }
		}

		/**
		 * Guncelleme guvenli mi? (imza sureci kapali + bekleyen uzak imza yok + tum
		 * kuyruklar bos). Belirsizse false.
		 */
		private static boolean guncellemeGuvenliMi() {
		    // True only when the signing flag is down, no remote signatures are counted as
		    // waiting, and the getirici, imzalanacak and gonderilecek queues are empty; any
		    // exception yields false.
		    try {
		        if (isImzaSureciAktif()) return false;        // imza turu suruyor
		        if (Api_Bekleyen_imza > 0) return false;      // bekleyen uzak imza var
		        if (!getirilecekKuyruk.isEmpty()) return false;   // getirici worker iste
		        if (!imzalanacakKuyruk.isEmpty()) return false;   // imzalayici worker iste
		        if (!gonderilecekKuyruk.isEmpty()) return false;  // gonderici worker iste
		        return true;
		    } catch (Exception e) { return false; } // belirsizse guvenli tarafta kal (guncelleme ertele)
		}
		
		/**
		 * Versiyon cevabindan gelen DUYURU alanlarini gosterir.
		 * - tip 0/bos veya icerik bossa gosterilmez.
		 * - Ayni duyuru (ayni id) bir kez gosterilir.
		 * - Headless modda yalniz loglanir.
		 */
		public static void DuyuruGoster() {
		    // Shows an announcement only when its type is neither empty nor "0" and its body is
		    // non-empty. An empty id is never treated as already shown, so such an announcement
		    // appears on every call. The id is recorded before the UI task runs, so a second call
		    // right after does not queue a duplicate dialog.
		    try {
		        String tip = (DUYURU_TIP == null) ? "" : DUYURU_TIP.trim();
		        String icerik = (DUYURU_ICERIK == null) ? "" : DUYURU_ICERIK.trim();
		        // Aktif-degil: tip bos/0 veya icerik yok.
		        if (tip.isEmpty() || tip.equals("0") || icerik.isEmpty()) return;
		        String id = (DUYURU_ID == null) ? "" : DUYURU_ID.trim();
		        // Ayni duyuru tekrar tekrar acilmasin.
		        if (!id.isEmpty() && id.equals(sonGosterilenDuyuruId)) return;
		        if (MotorAyarlari.isHeadlessModu()) {
		            log("[duyuru] " + DUYURU_BASLIK + " | " + icerik, 1);
		            sonGosterilenDuyuruId = id;
		            return;
		        }
		        final String baslik = DUYURU_BASLIK;
		        final String link = DUYURU_LINK;
		        SwingUtilities.invokeLater(() -> {
		            try { AnaEkranUI.duyuruGoster(baslik, icerik, link); } catch (Exception ig) {}
		        });
		        sonGosterilenDuyuruId = id;
		    } catch (Exception e) {
		        // duyuru gostermede hata versiyon/akisi bozmasin
		    }
		}
		
		// --- DİNAMİK JSON AYAR GÜNCELLEME YARDIMCISI ---
			private static void Json_VersiyonGuncelle(String jsonText) {
			    // Writes and reloads the rules only when the remote json_versiyon is newer than
			    // the local one, or the local one is null. Example: local "3", remote "4" gives a
			    // write; remote "3" or missing gives nothing. Quote characters are stripped before
			    // comparing. The reload runs only after a successful write.
			    String remoteJsonVer   = extractJsonValue(jsonText, "json_versiyon");
			    String localJsonVer    = MotorAyarlari.getVersiyon_json();
			    // json_ayarlar string alani: kacis-farkinda alinip cozulur.
			    String remoteJsonAyarlar = jsonUnescape(extractJsonStringFieldFull(jsonText, "json_ayarlar"));

			    // Tirnaklari temizle
			    if (remoteJsonVer != null) remoteJsonVer = remoteJsonVer.replace("\"", "").trim();
			    if (localJsonVer != null) localJsonVer = localJsonVer.replace("\"", "").trim();

			    // Sunucudan daha yeni versiyon geldiyse
			    if (remoteJsonVer != null && (localJsonVer == null || isNewer(localJsonVer, remoteJsonVer))) {

			        // Bos ayar yazilmaz; configYazAtomik ayrica hata_kurallari anahtarini sinar.
			        boolean yazildi = (remoteJsonAyarlar != null && !remoteJsonAyarlar.trim().isEmpty())
			                && configYazAtomik(remoteJsonAyarlar, telraro.cfg.Akillikart.HataYoneticisi.DOSYA_YOLU);
			        if (yazildi) {
			            // Yeni ayarları hafızaya (RAM) anında yükle
			            telraro.cfg.Akillikart.HataYoneticisi.ayarlariYukle(telraro.cfg.Akillikart.HataYoneticisi.DOSYA_YOLU);
			        }
			    }
			}
			
		// ---- Küçük JSON Çekicileri (dış bağımlılıksız) ----
			// Tam string degeri (satir sonu, ciftirnak vb. icerebilir); kacislar korunarak dondurulur.
			public static String extractJsonStringFieldFull(String jsonText, String fieldName) {
			    // Finds the first occurrence of the quoted key anywhere in the text, then its
			    // colon, skips whitespace and reads a string value up to the first unescaped
			    // quote. Escapes are kept as written: for "a":"x\"y" it returns x\"y. It returns
			    // null for a missing key, a null or non-string value, or a string with no closing
			    // quote.
			    if (jsonText == null || fieldName == null) return null;
			    String key = "\"" + fieldName + "\"";
			    int k = jsonText.indexOf(key);
			    if (k == -1) return null;
			    int colon = jsonText.indexOf(':', k + key.length());
			    if (colon == -1) return null;
			    int i = colon + 1;
			    while (i < jsonText.length() && Character.isWhitespace(jsonText.charAt(i))) i++;
			    if (i >= jsonText.length()) return null;
			    if (jsonText.startsWith("null", i)) return null;
			    if (jsonText.charAt(i) != '"') return null;
			    StringBuilder out = new StringBuilder();
			    boolean esc = false;
			    for (int p = i + 1; p < jsonText.length(); p++) {
			        char c = jsonText.charAt(p);
			        if (esc) { out.append('\\').append(c); esc = false; continue; }
			        if (c == '\\') { esc = true; continue; }
			        if (c == '"') return out.toString(); // gercek kapanis (kacissiz)
			        out.append(c);
			    }
			    return null;
			}

			// JSON string kacislarini gercek karakterlere cevir (UI'da goruntuleme icin).
			public static String jsonUnescape(String s) {
			    if (s == null) return null;
			    StringBuilder out = new StringBuilder(s.length());
			    boolean esc = false;
			    for (int i = 0; i < s.length(); i++) {
			        char c = s.charAt(i);
			        if (esc) {
			            esc = false;
			            switch (c) {
			                case 'n': out.append('\n'); break;
			                case 'r': out.append('\r'); break;
			                case 't': out.append('\t'); break;
			                case '"': out.append('"'); break;
			                case '\\': out.append('\\'); break;
			                case '/': out.append('/'); break;
			                case 'u':
			                    if (i + 4 < s.length()) {
			                        String hex = s.substring(i + 1, i + 5);
			                        try { out.append((char) Integer.parseInt(hex, 16)); i += 4; }
			                        catch (NumberFormatException nfe) { out.append('u'); }
			                    } else out.append('u');
			                    break;
			                default: out.append(c);
			            }
			        } else if (c == '\\') {
			            esc = true;
			        } else {
			            out.append(c);
			        }
			    }
			    if (esc) out.append('\\'); // sondaki tek ters-bolu korunsun
			    return out.toString();
			}

			// Atomik yazim: tmp'ye yaz, sonra hedefin ustune tasi.
			// Basarisizsa orijinal dosyaya dokunulmaz.
			private static boolean configYazAtomik(String json, String path) {
			    try {
			        if (json == null || json.trim().isEmpty()) return false;
			        // hata_kurallari alani yoksa icerik beklenen yapida degil => yazma.
			        if (!json.contains("\"hata_kurallari\"")) return false;
			        java.nio.file.Path p = java.nio.file.Paths.get(path);
			        java.nio.file.Path tmp = java.nio.file.Paths.get(path + ".tmp");
			        java.nio.file.Files.write(tmp, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			        try {
			            java.nio.file.Files.move(tmp, p,
			                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
			                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			        } catch (java.nio.file.AtomicMoveNotSupportedException ame) {
			            java.nio.file.Files.move(tmp, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			        }
			        return true;
			    } catch (java.io.IOException e) {
			        return false;
			    }
			}

			/**
			 * Expects no space between the colon and the value. A quoted value ends at the next
			 * quote, with escapes not honoured, so text fields use extractJsonStringFieldFull
			 * instead. A bare value ends at the next comma, or at the next closing brace when no
			 * comma follows. Example: {"pooling_time":15000,"x":1} gives "15000". Any exception,
			 * including a key at the very end, gives null.
			 */
			public static String extractJsonValue(String json, String key) {
			    try {
			        String search = "\"" + key + "\":";
			        int startIndex = json.indexOf(search);
			        if (startIndex == -1) return null;
			        
			        startIndex += search.length();
			        char startChar = json.charAt(startIndex);
			        
			        if (startChar == '"') {
			            int endIndex = json.indexOf("\"", startIndex + 1);
			            return json.substring(startIndex + 1, endIndex);
			        } else {
			            int endIndex = json.indexOf(",", startIndex);
			            if (endIndex == -1) endIndex = json.indexOf("}", startIndex);
			            return json.substring(startIndex, endIndex).trim();
			        }
			    } catch (Exception e) {
			        return null; 
			    }
			}
			
			/**
			 * Null managers in init select the JVM's default key and trust managers; failures
			 * leave the existing default factory in place.
			 */
			public static void SSLgetir() {
		        // Varsayılan güven deposuyla sertifika doğrulayan SSLContext'i etkinleştir
		        try{
		            SSLContext sc = SSLContext.getInstance("SSL");
		            sc.init(null, null, new java.security.SecureRandom());
		            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		        } catch (Exception e){/*Yoksay*/}
			}
			
		/**
		 * Prints only when the debug setting is on at the time of the call; tip 1 goes to standard
		 * output and any other value to standard error, prefixed with the current Localdate text.
		 */
		public static void log(String msg, int tip) {
 	       if (MotorAyarlari.isDebugModuApp()) {
 	    	  
                if (tip == 1) {
                    System.out.println(Localdate + "-[telraro-app]:" + msg);

                } else {
                    System.err.println (Localdate + "-[telraro-app]:" + msg);
                }
            }
            
    }
		
	/**
	 * A new formatter is built on each call because SimpleDateFormat instances are not
	 * thread-safe.
	 */
	private static String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
        return sdf.format(new Date());
	}
	
	/**
	 * Starts the updater jar from the working directory, passing the update address and jar name
	 * when both are known, only the address when the name is blank, and neither otherwise. The
	 * process exits right after exec without waiting for the child. Any failure shows an error
	 * dialog and the app keeps running.
	 */
	public static void GuncellemeBaslat() {
		//Guncelleme.jar başlatılır, uygulama kapanır

	    try {
	        String url = (API_Guncelleme != null) ? API_Guncelleme.trim() : "";
	        String jar = (API_GuncellemeJar != null) ? API_GuncellemeJar.trim() : "";

	        if (!url.isEmpty() && !jar.isEmpty()) {
	        	Runtime.getRuntime().exec(new String[]{"java", "-jar", "Guncelleme.jar", url, jar});
	        } else if (!url.isEmpty()) {
	        	Runtime.getRuntime().exec(new String[]{"java", "-jar", "Guncelleme.jar", url});
	        } else {
	        	Runtime.getRuntime().exec("java -jar Guncelleme.jar");
	        }

	        System.exit(0);

	    } catch (Exception e) {
	        JOptionPane.showMessageDialog(null, "Güncelleme hatası!");
	    }
	}
	
	// Renk adını Color nesnesine çevir
	private static Color renkToColor(String renk) {
		switch (renk) {
			case "yesil":	return new Color(0, 153, 0);
			case "kirmizi":	return Color.RED;
			case "mavi":	return Color.BLUE;
			default:		return Color.BLACK;
		}
	}

	/**
	 * Nulls become empty strings and the serial is upper-cased, so "0a1b" and "0A1B" are stored
	 * alike.
	 */
	public static void setSeciliKart(String slot, String seriHex, String dll) {
	    seciliKartSlot    = (slot   == null) ? "" : slot.trim();
	    seciliKartSeriHex = (seriHex == null) ? "" : seriHex.trim().toUpperCase();
	    seciliKartDll     = (dll   == null) ? "" : dll.trim();
	}
	public static String getSeciliKartSlot()    { return seciliKartSlot; }
	public static String getSeciliKartSeriHex() { return seciliKartSeriHex; }
	public static String getSeciliKartDll()     { return seciliKartDll; }
	/**
	 * The DLL value is not needed for a card to count as selected.
	 */
	public static boolean seciliKartVar() {
	    return !seciliKartSlot.isEmpty() && !seciliKartSeriHex.isEmpty();
	}

	public static void Izinlerial() {

	//Sunucu ve uygulamaya ozel izinler
		
	    // -------------------------------------------------------------
	    if (MotorAyarlari.isHeadlessModu()) return;

	    // 1. Konfigürasyon Tanımları
	    String isletim = System.getProperty("os.name");
	
	    // Değişkenleri burada başlatıyoruz
	    String fileName = null;    // Java Security
	    String fileNamePro = null; // Java Properties
	
	    // 2. İşletim Sistemine Göre Yolları Belirle
	    if (isletim.contains("Windows")) {
	        String appData = System.getenv("APPDATA");
	        String[] appDataParcalari = appData.split("Roaming");
	        fileName = appDataParcalari[0] + "LocalLow\\Sun\\Java\\Deployment\\security\\";
	        fileNamePro = appDataParcalari[0] + "LocalLow\\Sun\\Java\\Deployment\\";
	    } else {
	    	String evDizini = System.getProperty("user.home");
	    	String[] evParcalari = evDizini.split("Desktop");
	    	fileName = evParcalari[0] + "/Library/Application Support/Oracle/Java/Deployment/security/";
	    	fileNamePro = evParcalari[0] + "/Library/Application Support/Oracle/Java/Deployment/";
	    }
	    
	    // 3. Dosya İsimlerini Yola Ekle
	    fileName = fileName + "exception.sites";
	    fileNamePro = fileNamePro + "deployment.properties";
	    
	    // -------------------------------------------------------------
	    // BÖLÜM 1: Exception.sites İşlemleri
	    // -------------------------------------------------------------
	    File f = new File(fileName);
	    if (!f.exists()) {
	        try {
	            new File(fileName).createNewFile();
	        } catch (IOException e) {

	        }
	    }

	    // Lines are matched exactly, so an address with a trailing slash or extra space counts as
	    // absent and is appended.
	    int versiyonAdresiVar = 0;
	    int apiAdresiVar = 0;

	    try {
	        // exception.sites satırlarını oku
	        try (Scanner input = new Scanner(new File(fileName))) {
	            while (input.hasNextLine()) {
	                String gelen = input.nextLine();

	                if (gelen.equals(Islemler.API_URL_VERSIYON)) {
	                    versiyonAdresiVar = 1;
	                }
	                if (gelen.equals(Islemler.API_URL)) {
	                    apiAdresiVar = 1;
	                }
	            }
	        }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }

	    // Eksik satırları ekle
	    if (versiyonAdresiVar == 0) dosyaEkle(fileName, Islemler.API_URL_VERSIYON);
	    if (apiAdresiVar == 0) dosyaEkle(fileName, Islemler.API_URL);


	    // -------------------------------------------------------------
	    // BÖLÜM 2: Deployment.properties Ayarları
	    // -------------------------------------------------------------
	    Path pathPro = Paths.get(fileNamePro);

	    try {
	        // The properties file is only edited when it already exists; it is never created here.
	        if (!Files.exists(pathPro)) {
	            return;
	        }

	        List<String> lines = Files.readAllLines(pathPro, StandardCharsets.UTF_8);
	        boolean mixFound = false;        

	        // Mevcut satırları kontrol et ve güncelle
	        for (int i = 0; i < lines.size(); i++) {
	            String line = lines.get(i);

	            // Every line containing the key is replaced; the mixcode line is appended when
	            // none is found, while a missing revocation line is not added.
	            if (line.contains("deployment.security.mixcode")) {
	                lines.set(i, "deployment.security.mixcode=ENABLE");
	                mixFound = true;
	            }

	            if (line.contains("deployment.security.revocation.check")) {
	                // Herhangi bir değerse tüm zinciri denetle
	                lines.set(i, "deployment.security.revocation.check=ALL_CERTIFICATES");
	            }
	        }

	        // mixcode satırı yoksa listeye ekle
	        if (!mixFound) lines.add("deployment.security.mixcode=ENABLE");

	        // Değişiklikleri kaydet
	        Files.write(pathPro, lines, StandardCharsets.UTF_8);

	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}


	//Dosyaya satır ekle
	private static void dosyaEkle(String fileName, String lineToAdd) {
        // Reads the whole file, appends one line and writes it all back; any error is swallowed
        // and the file stays as it was.
        try {
            Path path = Paths.get(fileName);
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);

            lines.add(lineToAdd);

            Files.write(path, lines, StandardCharsets.UTF_8);
           
        } catch (Exception e) {
        }
    }

	// =========================
	// VERSİYON YARDIMCILARI
	// =========================

	public static int compareVersions(String v1, String v2) {
    if (v1 == null) v1 = "";
    if (v2 == null) v2 = "";

    String[] a = v1.trim().split("\\.");
    String[] b = v2.trim().split("\\.");

    int len = Math.max(a.length, b.length);
    for (int i = 0; i < len; i++) {
        int x = (i < a.length && !a[i].isEmpty()) ? parsePart(a[i]) : 0;
        int y = (i < b.length && !b[i].isEmpty()) ? parsePart(b[i]) : 0;

        if (x < y) return -1;
        if (x > y) return 1;
    }
    return 0;
	}

	private static int parsePart(String s) {
	    try {
	        return Integer.parseInt(s);
	    } catch (Exception e) {
	        return 0;
	    }
	}

	/**
	 * True only when remote is strictly greater; equal versions are not newer.
	 */
	public static boolean isNewer(String current, String remote) {
	    return compareVersions(remote, current) > 0;
	}

	 // İkon bulunursa img etiketi, yoksa yedek metin döner.
	private static String ikonImg(String ad, String metinFallback, int px) {
	    // Returns an HTML img tag sized px by px when an icon URL is found, otherwise the fallback
	    // text.
	    String u = Ikonlar.url(ad);
	    if (u != null) return "<img src='" + u + "' width='" + px + "' height='" + px + "'>";
	    return metinFallback;
	}

	/**
	 * Flipped on each GuncelleYazilar call to give the queue icon its blink phase.
	 */
	private static boolean sunucuYesil = true;

	/**
	 * A null document skips the two status lines but still refreshes the queue display. The
	 * counters are copied before invokeLater, so the icon shows a snapshot, while the tooltip
	 * reads toplamimzamiz again when the task runs. yazIslem here is subject to the 150 ms
	 * throttle.
	 */
	public static void GuncelleYazilar(BelgeData Belge) {

		//--LABEL-1 BİLGİ--//
	    if (Belge != null) {
	        yazIslem(Belge.YazilacakMetin, "yesil");
	        yazDurum("İmzalama Yapılıyor", "yesil");
	    }

	    //--LABEL-2 KUYRUK--//
	    sunucuYesil = !sunucuYesil;
	  
		boolean online = apiOnline;
	    boolean blink  = sunucuYesil;
        int bekleyen = Api_Bekleyen_imza;
        int imzaQ    = imzalanacakKuyruk.size();
        int gonderQ  = gonderilecekKuyruk.size();
        int imzalanan = toplamimzamiz;

        if (MotorAyarlari.isHeadlessModu()) {
        	log("[kuyruk] bekleyen=" + bekleyen + " imzalanacak=" + imzaQ + " gonderilecek=" + gonderQ + " imzalanan=" + toplamimzamiz, 1);
        } else SwingUtilities.invokeLater(() -> {
            if (AnaEkranUI.lblKuyruk == null) return;
	
            AnaEkranUI.lblKuyruk.setText("");
            AnaEkranUI.lblKuyruk.setIcon(AnaEkranUI.kuyrukIkonu(bekleyen, imzaQ, gonderQ, imzalanan, online, blink));
            AnaEkranUI.lblKuyruk.setToolTipText(
                "Bekleyen: "   + bekleyen +
                " | İmzalanacak: " + imzaQ +
                " | Gönderilecek: " + gonderQ +
                " | İmzalanan: "     + toplamimzamiz
			);
        });
		
	}
	
	//Pin Bellek butonu gösterme gizle
	public static void Pin_butonGosterGizle(int uzakImza, String pin) throws Exception {
	    if (uzakImza == 1) {
	        goster_pinkayitli = true;
	        if (AnaEkranUI.btnPinDurumu != null) {
	            AnaEkranUI.btnPinDurumu.setVisible(goster_pinkayitli);
	            AnaEkranUI.btnPinDurumu.revalidate();
	            AnaEkranUI.btnPinDurumu.repaint();
	        }
	        pin_sunucuya_kaydet = "1";
	        BELLEK_PIN = pin;
	    } else {
	        goster_pinkayitli = false;
	        if (AnaEkranUI.btnPinDurumu != null) {
	            AnaEkranUI.btnPinDurumu.setVisible(goster_pinkayitli);
	            AnaEkranUI.btnPinDurumu.revalidate();
	            AnaEkranUI.btnPinDurumu.repaint();
	        }
	        pin_sunucuya_kaydet = "0";
	    }
	}


	
	/**
	 * For each document, stores it under its parsed number and queues that number only if it is
	 * not already queued. A duplicate number replaces the stored data without a second queue
	 * entry. put() blocks while the queue holds 200 items. A non-numeric number ends the loop;
	 * items after it are skipped and the list is then not cleared.
	 */
	public static void belgeyiKuyrugaEkleTopluYeni(List<BelgeData> belgeler) {
	    try {
	        for (BelgeData belge : belgeler) {
	            int key = Integer.parseInt(belge.BelgeNo);
	            belgeImzalanacaklar.put(key, belge);

	            if (!imzalanacakKuyruk.contains(key)) {
	                imzalanacakKuyruk.put(key);
	                // Reset only when a new key was actually queued.
	                sayituru = 0; // Yeni veri geldi, sayacı sıfırla
	            }
	        }
	        belgeler.clear(); // listeyi temizle
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	
}

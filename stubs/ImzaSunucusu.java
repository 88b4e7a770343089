/*
 * Stand-in for the vendor's signing server, which cannot be had here. JDK only, 127.0.0.1 only:
 *   java stubs/ImzaSunucusu.java port=8088 belgeler=DIR anahtar=KEY [pin=PIN] [versiyon=1.0.0]
 *        [pooling=3000] [ayarlar=FILE] [duyuru_id=ID duyuru_baslik=.. duyuru_icerik=.. duyuru_link=..]
 * Each file in DIR is one document; a verified signature is written beside it as NAME.imza.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ImzaSunucusu {

    static final Map<String, String> ayar = new HashMap<>();
    static volatile String pin;
    static String url;
    static File klasor;

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            ayar.put(a.substring(0, i), a.substring(i + 1));
        }
        int port = Integer.parseInt(ayar.getOrDefault("port", "8088"));
        url = "http://127.0.0.1:" + port;
        klasor = new File(ayar.getOrDefault("belgeler", "."));
        pin = ayar.get("pin");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baglam(s, "/versiyon", g -> versiyon());
        baglam(s, "/belgeler", ImzaSunucusu::belgeler);
        baglam(s, "/imza", ImzaSunucusu::imza);
        baglam(s, "/oturum", ImzaSunucusu::oturum);
        s.start();
        System.out.println("ImzaSunucusu " + url + " hazir");
    }

    interface Islem { String calis(String govde) throws Exception; }

    static void baglam(HttpServer s, String yol, Islem islem) {
        s.createContext(yol, h -> {
            int kod = 200;
            String cevap;
            try {
                cevap = islem.calis(new String(h.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                kod = 500;
                cevap = "{\"hata\":\"" + kacis(String.valueOf(e)) + "\"}";
            }
            byte[] b = cevap.getBytes(StandardCharsets.UTF_8);
            h.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            h.sendResponseHeaders(kod, b.length);
            try (OutputStream os = h.getResponseBody()) {
                os.write(b);
            }
        });
    }

    static String versiyon() throws IOException {
        StringBuilder j = new StringBuilder("{\"versiyon\":\"" + ayar.getOrDefault("versiyon", "1.0.0")
                + "\",\"sunucu_imza\":\"" + url + "\",\"pooling_time\":\"" + ayar.getOrDefault("pooling", "3000")
                + "\",\"sunucu_guncelleme\":\"" + url + "/guncelleme\",\"uygulama_ismi\":\"telraro-imza.jar\"");
        if (ayar.containsKey("ayarlar")) {
            String a = new String(Files.readAllBytes(new File(ayar.get("ayarlar")).toPath()), StandardCharsets.UTF_8);
            j.append(",\"json_versiyon\":\"").append(alan(a, "json_versiyon"))
                    .append("\",\"json_ayarlar\":\"").append(kacis(a)).append('"');
        }
        if (ayar.containsKey("duyuru_id")) {
            j.append(",\"duyuru_id\":\"").append(kacis(ayar.get("duyuru_id"))).append("\",\"duyuru_tip\":\"1\"");
            for (String k : new String[]{"duyuru_baslik", "duyuru_icerik", "duyuru_link"}) {
                j.append(",\"").append(k).append("\":\"").append(kacis(ayar.getOrDefault(k, ""))).append('"');
            }
        }
        return j.append('}').toString();
    }

    /** Imzasi olmayan belgeler; BelgeNo, klasordeki sirasidir. */
    static String belgeler(String govde) throws Exception {
        String a = alan(govde, "adet");
        int adet = (a == null) ? 5 : Integer.parseInt(a);
        List<String> liste = new ArrayList<>();
        List<File> hepsi = belgeDosyalari();
        for (int i = 0; i < hepsi.size(); i++) {
            File f = hepsi.get(i);
            if (new File(klasor, f.getName() + ".imza").exists()) continue;
            String ad = kacis(f.getName());
            String p = pin;
            liste.add("{\"BelgeNo\":\"" + (i + 1) + "\",\"BelgeId\":\"" + ad + "\",\"fat_id\":\"F-" + (i + 1)
                    + "\",\"BelgeTipi\":\"" + ad.substring(ad.lastIndexOf('.') + 1) + "\",\"dosyaAdi\":\"" + ad
                    + "\",\"YazilacakMetin\":\"" + ad + " imzalanıyor\",\"uzak_imza\":\"" + (p == null ? "0" : "1")
                    + "\",\"pin_sifreli\":\"" + (p == null ? "" : sifrele(p)) + "\",\"hashBase64\":\""
                    + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())))
                    + "\"}");
        }
        return "{\"bekleyen\":\"" + liste.size() + "\",\"belgeler\":["
                + String.join(",", liste.subList(0, Math.min(adet, liste.size()))) + "]}";
    }

    /** Imzayi gonderilen sertifikayla ve belgenin kendisiyle dogrular; dogruysa yanina yazar. */
    static String imza(String govde) throws Exception {
        File f = new File(klasor, alan(govde, "BelgeId"));
        if (!belgeDosyalari().contains(f)) throw new IllegalArgumentException("belge yok");
        byte[] imza = Base64.getDecoder().decode(alan(govde, "imza"));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(alan(govde, "sertifika"))));
        boolean ec = "EC".equals(cert.getPublicKey().getAlgorithm());
        Signature s = Signature.getInstance(ec ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
        s.initVerify(cert);
        s.update(Files.readAllBytes(f.toPath()));
        boolean dogru;
        try {
            dogru = s.verify(imza);
        } catch (Exception e) {
            dogru = false;
        }
        if (dogru) Files.write(new File(klasor, f.getName() + ".imza").toPath(), Base64.getEncoder().encode(imza));
        System.out.println((dogru ? "İmza doğrulandı: " : "İmza doğrulanamadı: ") + f.getName()
                + " (" + cert.getSubjectX500Principal().getName() + ")");
        return "{\"durum\":\"" + (dogru ? "1" : "0") + "\"}";
    }

    static String oturum(String govde) {
        String olay = alan(govde, "olay");
        System.out.println("Oturum olayı: " + olay);
        if ("PIN_IPTAL".equals(olay)) pin = null;
        return "{\"durum\":\"1\"}";
    }

    static List<File> belgeDosyalari() {
        List<File> l = new ArrayList<>();
        File[] fs = klasor.listFiles();
        if (fs == null) return l;
        Arrays.sort(fs);
        for (File f : fs) if (f.isFile() && !f.getName().endsWith(".imza")) l.add(f);
        return l;
    }

    /** Uzak PIN: Base64(IV + AES/CBC), anahtar = SHA-256(lisans anahtari) ilk 16 bayt. */
    static String sifrele(String metin) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(ayar.get("anahtar").getBytes(StandardCharsets.UTF_8)), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(metin.getBytes(StandardCharsets.UTF_8));
        byte[] tum = Arrays.copyOf(iv, 16 + ct.length);
        System.arraycopy(ct, 0, tum, 16, ct.length);
        return Base64.getEncoder().encodeToString(tum);
    }

    static String alan(String json, String ad) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(ad) + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : null;
    }

    static String kacis(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}

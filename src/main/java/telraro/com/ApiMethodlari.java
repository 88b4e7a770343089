/*
 * Talks to the signing server through HTTP POSTs with hand-built JSON bodies. post wraps the
 * caller's fields with the client instance ID, the license owner and the selected card's ID
 * number, sends them through the shared HttpPool client, and returns the body only on status 200.
 * BelgeGetir turns the reply into BelgeData items with a small scanner over the belgeler array and
 * updates the pending count. ImzaGonder sends one signature with the selected certificate and
 * reports the server's durum flag. OturumOlduBildir ignores failures.
 */
package telraro.com;

import telraro.cfg.Akillikart.IslemDurumu;
import telraro.cfg.Akillikart.MotorAyarlari;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Imza sunucusu (Islemler.API_URL) cagrilari: belge getir, imza gonder, oturum bildir.
 */
public class ApiMethodlari {

    private ApiMethodlari() {
    }

    /** Oturum olayini (Kapat, PIN_IPTAL) bildirir; hata yok sayilir. */
    public static void OturumOlduBildir(String olay) {
        // Any exception is logged at level 2 and swallowed, so callers never see a failure.
        try {
            post("/oturum", "\"no\":\"Oturum\",\"olay\":\"" + olay + "\"");
        } catch (Exception e) {
            Islemler.log("Oturum bildirilemedi: " + e.getMessage(), 2);
        }
    }

    /** Bekleyen belgeleri getirir; Api_Bekleyen_imza sunucunun bildirdigi sayi olur. */
    public static List<Islemler.BelgeData> BelgeGetir() throws Exception {
        // The requested count, Islemler.Verigetirmesayisi, is inserted unquoted as a JSON number.
        String json = post("/belgeler", "\"no\":\"BelgeGetir\",\"adet\":" + Islemler.Verigetirmesayisi);
        String bekleyen = Islemler.extractJsonValue(json, "bekleyen");
        // A missing bekleyen counts as 0. A non-numeric value throws NumberFormatException to the
        // caller.
        Islemler.Api_Bekleyen_imza = (bekleyen == null) ? 0 : Integer.parseInt(bekleyen.trim());

        List<Islemler.BelgeData> liste = new ArrayList<>();
        int i = json.indexOf("\"belgeler\":[");
        // A reply without a belgeler array gives an empty list, but the pending count above has
        // already been updated.
        if (i == -1) return liste;
        // Dizideki her {...} bir belge; tirnak icindeki parantezler sayilmaz.
        int derinlik = 0, bas = -1;
        boolean tirnak = false, kacis = false;
        for (int p = i; p < json.length(); p++) {
            char c = json.charAt(p);
            if (kacis) { kacis = false; continue; }
            if (c == '\\') { kacis = true; continue; }
            if (c == '"') { tirnak = !tirnak; continue; }
            if (tirnak) continue;
            if (c == '{' && derinlik++ == 0) bas = p;
            else if (c == '}' && --derinlik == 0) liste.add(belge(json.substring(bas, p + 1)));
            else if (c == ']' && derinlik == 0) break;
        }
        return liste;
    }

    private static Islemler.BelgeData belge(String o) {
        // uzak_imza becomes 1 only when it reads exactly 1. dosyaAdi and YazilacakMetin are
        // extracted whole and unescaped, while the other fields are taken as extractJsonValue
        // returns them.
        String uzak = Islemler.extractJsonValue(o, "uzak_imza");
        return new Islemler.BelgeData(null, null,
                Islemler.jsonUnescape(Islemler.extractJsonStringFieldFull(o, "dosyaAdi")), null,
                Islemler.extractJsonValue(o, "BelgeNo"),
                Islemler.jsonUnescape(Islemler.extractJsonStringFieldFull(o, "YazilacakMetin")), 0L, 0L,
                Islemler.extractJsonValue(o, "BelgeTipi"), Islemler.extractJsonValue(o, "fat_id"),
                Islemler.extractJsonValue(o, "BelgeId"), "1".equals(uzak) ? 1 : 0,
                Islemler.extractJsonValue(o, "pin_sifreli"), Islemler.extractJsonValue(o, "hashBase64"));
    }

    /** Imzayi (Belgebyte) sertifikayla gonderir; sunucu aldiysa true. */
    public static boolean ImzaGonder(Islemler.BelgeData belge) throws Exception {
        // Field values are inserted between quotes as they are. The certificate sent is whatever
        // card is selected at send time, so a selected card entry is required.
        String json = post("/imza", "\"no\":\"ImzaGonder\",\"BelgeNo\":\"" + belge.BelgeNo + "\",\"BelgeId\":\"" + belge.BelgeId
                + "\",\"fat_id\":\"" + belge.fat_id + "\",\"imza\":\"" + Base64.getEncoder().encodeToString(belge.Belgebyte)
                + "\",\"sertifika\":\"" + Base64.getEncoder().encodeToString(Islemler.getSeciliKartNesnesi().getSertifika().getEncoded()) + "\"");
        // The signature counts as received only when durum reads back as exactly 1.
        return "1".equals(Islemler.extractJsonValue(json, "durum"));
    }

    private static String post(String yol, String alanlar) throws Exception {
        IslemDurumu kart = Islemler.getSeciliKartNesnesi();
        String govde = "{" + alanlar + ",\"client\":\"" + Islemler.CLIENT_INSTANCE_ID + "\",\"Kullanici\":{\"Firma_id\":\""
                + MotorAyarlari.getLisansSahibi() + "\",\"tcno\":\"" + (kart == null ? "--" : kart.getKimlikNo()) + "\"}}";
        HttpPost istek = new HttpPost(Islemler.API_URL.trim() + yol);
        istek.setEntity(new StringEntity(govde, ContentType.APPLICATION_JSON));
        // try-with-resources closes the response, which returns its connection to the pooled
        // client.
        try (CloseableHttpResponse cevap = HttpPool.CLIENT.execute(istek)) {
            String metin = EntityUtils.toString(cevap.getEntity(), "UTF-8");
            // The body is read before the status check and is discarded when the status is not
            // 200. The exception carries only the code and the path.
            if (cevap.getStatusLine().getStatusCode() != 200) {
                throw new Exception("HTTP " + cevap.getStatusLine().getStatusCode() + " " + yol);
            }
            return metin;
        }
    }
}

/*
 * Mutable holder for one signing source: its certificate, and either a slot ID with the loaded
 * PKCS#11 library (card) or an in-memory private key (PFX). It also holds display fields filled
 * from the certificate subject. Imzalayici signs in software whenever ozelAnahtar is non-null, so
 * card entries must leave it null. Fields have no synchronisation. They are written while an entry
 * is built, as PfxYukleyici does, and read afterwards by the signing and API code.
 */
package telraro.cfg.Akillikart;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Bir kartin (ya da PFX'in) imza sertifikasi ve onu okuyan surucu.
 */
public class IslemDurumu {

    /**
     * BASARILI is the only status value.
     */
    public enum DurumKodu { BASARILI }

    /**
     * Slot ID passed to C_OpenSession. It is only meaningful together with aktifKutuphane.
     */
    private long slotID;
    private IPkcs11 aktifKutuphane;
    /**
     * driverPath, durum and mesaj have setters but no getters in this class.
     */
    private String driverPath;
    private String kullanilanDll;
    private X509Certificate sertifika;
    private PrivateKey ozelAnahtar; // yalniz PFX
    private DurumKodu durum;
    private String mesaj;
    private String kartTipi;
    private String adSoyad;
    private String kimlikNo;

    public long getSlotID() { return slotID; }
    public void setSlotID(long slotID) { this.slotID = slotID; }

    public IPkcs11 getAktifKutuphane() { return aktifKutuphane; }
    public void setAktifKutuphane(IPkcs11 aktifKutuphane) { this.aktifKutuphane = aktifKutuphane; }

    public void setDriverPath(String driverPath) { this.driverPath = driverPath; }

    public String getKullanilanDll() { return kullanilanDll; }
    public void setKullanilanDll(String kullanilanDll) { this.kullanilanDll = kullanilanDll; }

    public X509Certificate getSertifika() { return sertifika; }
    public void setSertifika(X509Certificate sertifika) { this.sertifika = sertifika; }

    public PrivateKey getOzelAnahtar() { return ozelAnahtar; }
    public void setOzelAnahtar(PrivateKey ozelAnahtar) { this.ozelAnahtar = ozelAnahtar; }

    public void setDurum(DurumKodu durum) { this.durum = durum; }

    public void setMesaj(String mesaj) { this.mesaj = mesaj; }

    public String getKartTipi() { return kartTipi; }
    public void setKartTipi(String kartTipi) { this.kartTipi = kartTipi; }

    public String getAdSoyad() { return adSoyad; }
    public void setAdSoyad(String adSoyad) { this.adSoyad = adSoyad; }

    public String getKimlikNo() { return kimlikNo; }
    public void setKimlikNo(String kimlikNo) { this.kimlikNo = kimlikNo; }
}

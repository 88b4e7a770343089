/*
 * Discovers smart cards through PKCS#11 driver libraries and turns each usable signing certificate
 * found on them into an IslemDurumu record. tumKartlariListele walks the driver paths from
 * KartSurucuListesi and calls tara for each one. tara loads the library with JNA, opens a session
 * on every slot that holds a token and passes it to sertifikalariGetir. One serial-number set is
 * shared by all drivers in a scan, so the same certificate is reported once. sertifikalariGetir
 * filters certificates by validity and key usage, labels them, and fills the holder's name and ID
 * through parseSubject. kartTakiliMi and kartTakipEt rely on the full scan, while tokenVarMi only
 * rechecks that a slot still holds a token.
 */
package telraro.cfg.Akillikart;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class KartYoneticisi {

    /**
     * Standard PKCS#11 codes: the certificate object class, the class attribute, and the value
     * attribute that holds a certificate's DER bytes.
     */
    static final long CKO_CERTIFICATE = 1;
    static final long CKA_CLASS = 0;
    static final long CKA_VALUE = 0x00000011;

    /**
     * These are matched as text against the certificate in this order, and the first match decides
     * the card type label in sertifikalariGetir.
     */
    private static final String OID_MALIMUHUR = "2.16.792.1.2.1.1.5.7.4.1";
    private static final String OID_NES = "2.16.792.1.2.1.1.5.7.1.1";

    /**
     * Runs a complete scan that opens sessions and parses certificates, so it costs as much as
     * tumKartlariListele.
     */
    public static boolean kartTakiliMi() {
        return !tumKartlariListele().isEmpty();
    }

    /**
     * Returns the first accepted certificate in driver-list order, or null when nothing is found;
     * every call rescans all drivers.
     */
    public static IslemDurumu kartTakipEt() {
        List<IslemDurumu> bulunanlar = tumKartlariListele();
        if (bulunanlar.isEmpty()) {
            return null;
        }
        return bulunanlar.get(0);
    }

    /**
     * Any decryption failure is replaced by an exception with a fixed message, and the original
     * exception is not attached as its cause.
     */
    public static String PinCoz(String Pingelen) throws Exception {
        try{
            return AESSifreleme.coz(Pingelen);
        }catch(Exception e){
            throw new Exception("Lisans anahtari gecersiz! (Algoritma Hatasi)");
        } 
    }
    
    public static List<IslemDurumu> tumKartlariListele() {

        List<IslemDurumu> bulunanKartlar = new ArrayList<>();
        List<String> suruculer = KartSurucuListesi.getSuruculer();

        // Shared by every tara call in this scan, so a certificate reachable through two drivers
        // is listed only under the first driver in the list.
        Set<String> eklenenSeriNolar = new HashSet<>();

        if (suruculer.isEmpty()) {
            return bulunanKartlar;
        }

        if (MotorAyarlari.isDebugModu()) {
            System.out.println("\n[KART YÖNETİCİSİ] Kartlar taranıyor...");
        }

        for (String dllYolu : suruculer) {
            bulunanKartlar.addAll(tara(dllYolu, eklenenSeriNolar));
        }

        return bulunanKartlar;
    }

    /**
     * Never throws. Any Throwable, including a library that fails to load, ends the scan of this
     * driver and returns whatever was collected up to that point.
     */
    public static List<IslemDurumu> tara(String dllYolu, Set<String> eklenenSeriNolar) {
        List<IslemDurumu> bulunanKartlar = new ArrayList<>();
        IPkcs11 pkcs11 = null;

        try {
            // A pointer size of 8 means a 64-bit JVM. Full paths into the Windows system folder of
            // the other bitness are skipped, because a library of the wrong width cannot load into
            // this process; for example, a 64-bit JVM skips any path containing SysWOW64.
            boolean is64 = (Native.POINTER_SIZE == 8);
            if (dllYolu.contains("/") || dllYolu.contains("\\")) {

                if (is64 && dllYolu.contains("SysWOW64")) {
                    return bulunanKartlar;
                }
                if (!is64 && dllYolu.contains("System32")) {
                    return bulunanKartlar;
                }
            }

            pkcs11 = Native.load(dllYolu, IPkcs11.class);

            // Only thrown exceptions are ignored and the return code is not examined, so a library
            // already initialised by an earlier scan still goes on to slot listing.
            try {
                pkcs11.C_Initialize(Pointer.NULL);
            } catch (Exception e) {

            }

            NativeLongByReference pCount = new NativeLongByReference();

            // With a null buffer, the first call only reports how many slots currently hold a
            // token; the second call fills an array of that size.
            NativeLong err = pkcs11.C_GetSlotList(true, (Pointer) null, pCount);

            if (err.longValue() != 0 || pCount.getValue().intValue() <= 0) {

                return bulunanKartlar;
            }

            NativeLong[] slots = new NativeLong[pCount.getValue().intValue()];
            pkcs11.C_GetSlotList(true, slots, pCount);

            for (NativeLong slotID : slots) {
                NativeLongByReference pSession = new NativeLongByReference();

                // 4 = CKF_SERIAL_SESSION
                NativeLong rv = pkcs11.C_OpenSession(slotID, new NativeLong(4L), null, null, pSession);
                // Slots whose session fails to open are skipped silently. The finally block closes
                // every opened session, even when reading certificates throws.
                if (rv.longValue() == 0) {
                    NativeLong hSession = pSession.getValue();
                    try {

                        bulunanKartlar.addAll(sertifikalariGetir(pkcs11, hSession, slotID.longValue(), dllYolu, eklenenSeriNolar));
                    } finally {
                        pkcs11.C_CloseSession(hSession);
                    }
                }
            }

        } catch (Throwable e) {

        }

        return bulunanKartlar;
    }

    private static List<IslemDurumu> sertifikalariGetir(IPkcs11 lib, NativeLong hSession, long slotID, String driverPath, Set<String> eklenenSeriNolar) {
        List<IslemDurumu> liste = new ArrayList<>();

        try {

            // The search template has one attribute: class equals certificate. It is written as a
            // CK_ULONG whose width follows NativeLong, which is 8 bytes when NativeLong is 64-bit
            // and 4 bytes otherwise.
            IPkcs11.CK_ATTRIBUTE[] template = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(1);
            template[0].type = new NativeLong(CKA_CLASS);
            template[0].pValue = new Memory(NativeLong.SIZE);

            if (NativeLong.SIZE == 8) {
                template[0].pValue.setLong(0, CKO_CERTIFICATE);
            } else {
                template[0].pValue.setInt(0, (int) CKO_CERTIFICATE);
            }
            template[0].ulValueLen = new NativeLong(NativeLong.SIZE);

            lib.C_FindObjectsInit(hSession, template, new NativeLong(1));

            // A single C_FindObjects call has room for 10 handles, so at most 10 certificates per
            // session are examined.
            NativeLong[] handles = new NativeLong[10];
            NativeLongByReference pulCount = new NativeLongByReference();

            lib.C_FindObjects(hSession, handles, new NativeLong(10), pulCount);
            lib.C_FindObjectsFinal(hSession);

            int count = pulCount.getValue().intValue();

            for (int i = 0; i < count; i++) {
                NativeLong hCert = handles[i];

                IPkcs11.CK_ATTRIBUTE[] attr = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(1);
                attr[0].type = new NativeLong(CKA_VALUE);
                attr[0].pValue = null; // Boyutu öğren
                attr[0].ulValueLen = new NativeLong(0);

                // The read takes two steps. With pValue null, the first call only sets ulValueLen
                // to the certificate length; a buffer of that length is then allocated and the
                // call repeated to fetch the DER bytes.
                if (lib.C_GetAttributeValue(hSession, hCert, attr, new NativeLong(1)).longValue() == 0) {
                    int dataLen = attr[0].ulValueLen.intValue();
                    attr[0].pValue = new Memory(dataLen);

                    if (lib.C_GetAttributeValue(hSession, hCert, attr, new NativeLong(1)).longValue() == 0) {
                        byte[] certData = attr[0].pValue.getByteArray(0, dataLen);

                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certData));

                        try {
                            // Certificates that are expired or not yet valid at the current time
                            // are skipped before they reach the serial-number set.
                            cert.checkValidity();
                        } catch (CertificateException gecersizSure) {
                            if (MotorAyarlari.isDebugModu()) {
                                System.out.println("   -> [İPTAL] Süresi geçersiz sertifika atlandı: " + cert.getSerialNumber() + " (notAfter=" + cert.getNotAfter() + ")");
                            }
                            continue;
                        }

                        // In X.509 key usage, bits 2 and 3 are keyEncipherment and
                        // dataEncipherment. A certificate with either bit is treated as an
                        // encryption certificate and dropped, and the length checks guard against
                        // shorter arrays. When the extension is absent, getKeyUsage returns null
                        // and both filters are bypassed.
                        boolean[] ku = cert.getKeyUsage();
                        if (ku != null) {
                            if ((ku.length > 2 && ku[2]) || (ku.length > 3 && ku[3])) {

                                if (MotorAyarlari.isDebugModu()) {
                                    System.out.println("   -> [İPTAL] Şifreleme sertifikası atlandı: " + cert.getSerialNumber());
                                }
                                continue;
                            }

                            // İmza (digitalSignature / nonRepudiation) yetkisi yoksa atla
                            if (!((ku.length > 0 && ku[0]) || (ku.length > 1 && ku[1]))) {
                                continue;
                            }

                        }

                        // The decimal serial number is the deduplication key. It is recorded only
                        // after every filter passes, and a null set turns deduplication off.
                        String seriNo = cert.getSerialNumber().toString();

                        if (eklenenSeriNolar != null) {
                            if (eklenenSeriNolar.contains(seriNo)) {

                                continue;
                            }
                            eklenenSeriNolar.add(seriNo);
                        }
                        IslemDurumu kart = new IslemDurumu();
                        kart.setSlotID(slotID);
                        kart.setAktifKutuphane(lib);
                        kart.setDriverPath(driverPath);
                        kart.setSertifika(cert);
                        kart.setDurum(IslemDurumu.DurumKodu.BASARILI);
                        kart.setMesaj("Kart Hazır");
                        kart.setKullanilanDll(driverPath);

                        // The label comes from the policy OIDs first. When neither OID matches,
                        // the public key algorithm decides: EC gives the mali mühür label and any
                        // other algorithm gives the RSA label.
                        if (checkOID(cert, OID_MALIMUHUR)) {
                            kart.setKartTipi("KURUMSAL MALİ MÜHÜR");
                        } else if (checkOID(cert, OID_NES)) {
                            kart.setKartTipi("NİTELİKLİ E-İMZA");
                        } else {

                            String algo = cert.getPublicKey().getAlgorithm();
                            kart.setKartTipi("EC".equals(algo) ? "Mali Mühür (EC)" : "E-İmza (RSA)");
                        }

                        parseSubject(cert, kart);
                        if (MotorAyarlari.isDebugModu()) {
                            System.out.println("   -> [KAZANAN] Listeye Alındı: " + seriNo + " (" + kart.getKartTipi() + ")");
                        }

                        liste.add(kart);

                    }
                }
            }

        } catch (Exception e) {
            // Any exception, such as a certificate parse failure, stops the remaining handles of
            // this session but keeps the records already added to the list.
            e.printStackTrace();
        }
        return liste;
    }

    static void parseSubject(X509Certificate cert, IslemDurumu rapor) {
        try {
            // The RFC1779 form uses keywords such as CN and SERIALNUMBER, and each comma-separated
            // part is matched case-insensitively. For example, "CN=Test User, SERIALNUMBER=123"
            // sets the name to Test User and the ID to 123. The offsets 13 and 12 cut off exactly
            // "SERIALNUMBER=" and "OID.2.5.4.5=", and a later matching part overwrites an earlier
            // one.
            String dn = cert.getSubjectX500Principal().getName("RFC1779");
            for (String p : dn.split(",")) {
                String t = p.trim();
                String upper = t.toUpperCase(Locale.ENGLISH);
                if (upper.startsWith("CN=")) {
                    rapor.setAdSoyad(t.substring(3).replace("\"", ""));
                } else if (upper.startsWith("SERIALNUMBER=")) {
                    rapor.setKimlikNo(t.substring(13));
                } else if (upper.startsWith("OID.2.5.4.5=")) {
                    rapor.setKimlikNo(t.substring(12));
                }
            }

            // Falls back to the whole DN string when no CN part set a name.
            if (rapor.getAdSoyad() == null) {
                rapor.setAdSoyad(dn);
            }
        } catch (Exception e) {
            rapor.setAdSoyad("Okunamadı");
        }
    }

    private static boolean checkOID(X509Certificate cert, String targetOID) {
        try {
            // Looks for the OID as plain text inside the output of cert.toString(); any exception
            // counts as no match.
            return cert.toString().contains(targetOID);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Verilen DLL'de verilen slotta takılı bir token olup olmadığını
     * kontrol eder; sertifika okumaz.
     */
    public static boolean tokenVarMi(String dllYolu, long slotId) {
        // Repeats the two-call slot listing with tokenPresent true and returns true only if slotId
        // is among the listed slots. A blank path, a negative ID or any failure gives false.
        if (dllYolu == null || dllYolu.trim().isEmpty()) return false;
        if (slotId < 0) return false;

        IPkcs11 pkcs11 = null;
        try {
            pkcs11 = Native.load(dllYolu, IPkcs11.class);
            try {
                pkcs11.C_Initialize(Pointer.NULL);
            } catch (Exception ignored) {
            }

            NativeLongByReference pCount = new NativeLongByReference();
            if (pkcs11.C_GetSlotList(true, (Pointer) null, pCount).longValue() != 0) return false;
            if (pCount.getValue().intValue() <= 0) return false;

            NativeLong[] slots = new NativeLong[pCount.getValue().intValue()];
            if (pkcs11.C_GetSlotList(true, slots, pCount).longValue() != 0) return false;

            for (NativeLong s : slots) {
                if (s.longValue() == slotId) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Uses the kullanilanDll path, which sertifikalariGetir sets to the same driver path, together
     * with the recorded slot.
     */
    public static boolean tokenVarMi(IslemDurumu secili) {
        if (secili == null) return false;
        return tokenVarMi(secili.getKullanilanDll(), secili.getSlotID());
    }
}

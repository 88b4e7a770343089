/*
 * Produces a signature over a SHA-256 digest, either in software with a PFX private key or on a
 * token through PKCS#11. imzala prepares the input bytes (a DigestInfo for RSA, the raw digest for
 * EC) and picks the path. kartlaImzala opens a session, logs in, finds the key through anahtarBul,
 * ilkNesne and sablon, signs, and logs out and closes the session in finally blocks. kontrol turns
 * non-zero return codes into exceptions, and PIN rejections are raised separately as PinHatali so
 * callers can drop a stored PIN.
 */
package telraro.cfg.Akillikart;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;

/**
 * Belgenin SHA-256 ozetini secili kartin (PKCS#11) ya da PFX'in anahtariyla imzalar. RSA: PKCS#1
 * v1.5, SHA256withRSA ile dogrulanir; EC: ham r||s.
 */
public class Imzalayici {

    /**
     * Values of the matching PKCS#11 constants, passed to the driver as CK_ULONG.
     */
    private static final long CKO_PRIVATE_KEY = 3;
    private static final long CKA_ID = 0x102;
    private static final long CKM_RSA_PKCS = 1;
    private static final long CKM_ECDSA = 0x1041;
    private static final long CKU_USER = 1;
    private static final long CKR_USER_ALREADY_LOGGED_IN = 0x100;

    // SHA-256 DigestInfo on eki (RFC 8017)
    private static final byte[] SHA256_ONEK = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    /** Surucu PIN'i reddetti (hatali, gecersiz, kilitli). */
    public static class PinHatali extends Exception {
        PinHatali(String mesaj) {
            super(mesaj);
        }
    }

    private Imzalayici() {
    }

    public static byte[] imzala(IslemDurumu kart, String pin, byte[] ozet) throws Exception {
        // Any algorithm other than "EC" takes the RSA path.
        boolean ec = "EC".equals(kart.getSertifika().getPublicKey().getAlgorithm());
        byte[] veri = ozet;
        if (!ec) {
            // For a 32-byte digest, this builds 19 prefix bytes plus 32 digest bytes, 51 in total.
            // The raw RSA PKCS#1 mechanism pads and signs these bytes, so the result verifies as
            // SHA256withRSA.
            veri = Arrays.copyOf(SHA256_ONEK, SHA256_ONEK.length + ozet.length);
            System.arraycopy(ozet, 0, veri, SHA256_ONEK.length, ozet.length);
        }
        // A non-null private key marks a PFX entry, and the PIN is unused there. The NONEwith
        // algorithms sign the prepared bytes without hashing them again. The P1363 format gives
        // r||s, which is the same shape CKM_ECDSA returns.
        if (kart.getOzelAnahtar() != null) {
            Signature s = Signature.getInstance(ec ? "NONEwithECDSAinP1363Format" : "NONEwithRSA");
            s.initSign(kart.getOzelAnahtar());
            s.update(veri);
            return s.sign();
        }
        return kartlaImzala(kart, pin, veri, ec);
    }

    private static byte[] kartlaImzala(IslemDurumu kart, String pin, byte[] veri, boolean ec) throws Exception {
        IPkcs11 lib = kart.getAktifKutuphane();
        NativeLongByReference pSession = new NativeLongByReference();
        // 6 = CKF_SERIAL_SESSION | CKF_RW_SESSION
        kontrol(lib.C_OpenSession(new NativeLong(kart.getSlotID()), new NativeLong(6), null, null, pSession), "C_OpenSession");
        NativeLong h = pSession.getValue();
        try {
            // The PIN is sent as UTF-8 bytes with an explicit length and no terminator.
            byte[] p = pin.getBytes(StandardCharsets.UTF_8);
            long rv = lib.C_Login(h, new NativeLong(CKU_USER), p, new NativeLong(p.length)).longValue();
            // 0xA0-0xA4: CKR_PIN_INCORRECT, _INVALID, _LEN_RANGE, _EXPIRED, _LOCKED
            if (rv >= 0xA0 && rv <= 0xA4) {
                throw new PinHatali("PIN hatalı! (0x" + Long.toHexString(rv) + ")");
            }
            // An already logged-in session counts as success. Any other non-zero code throws
            // through kontrol.
            if (rv != CKR_USER_ALREADY_LOGGED_IN) kontrol(new NativeLong(rv), "C_Login");
            try {
                NativeLong anahtar = anahtarBul(lib, h, kart.getSertifika().getEncoded());
                IPkcs11.CK_MECHANISM m = new IPkcs11.CK_MECHANISM();
                m.mechanism = new NativeLong(ec ? CKM_ECDSA : CKM_RSA_PKCS);
                kontrol(lib.C_SignInit(h, m, anahtar), "C_SignInit");
                // uzunluk carries the 1024-byte capacity in and the real signature length out. The
                // copy trims the buffer to that length, and a driver that needs more room fails
                // C_Sign, which kontrol turns into an exception.
                byte[] imza = new byte[1024];
                NativeLongByReference uzunluk = new NativeLongByReference(new NativeLong(imza.length));
                kontrol(lib.C_Sign(h, veri, new NativeLong(veri.length), imza, uzunluk), "C_Sign");
                return Arrays.copyOf(imza, uzunluk.getValue().intValue());
            } finally {
                // This finally block is reached only after a successful login. The outer one
                // closes the session whenever C_OpenSession succeeded.
                lib.C_Logout(h);
            }
        } finally {
            lib.C_CloseSession(h);
        }
    }

    /** Sertifikayla ayni CKA_ID'li ozel anahtar; bulunamazsa kartin ilk ozel anahtari. */
    private static NativeLong anahtarBul(IPkcs11 lib, NativeLong h, byte[] der) throws Exception {
        // Looks for the certificate object whose CKA_VALUE matches the DER encoding of the
        // selected certificate.
        NativeLong sertifika = ilkNesne(lib, h, sablon(KartYoneticisi.CKA_CLASS, ulong(KartYoneticisi.CKO_CERTIFICATE), KartYoneticisi.CKA_VALUE, der));
        NativeLong anahtar = null;
        if (sertifika != null) {
            // Reads CKA_ID in two steps. The byte[1] only makes sablon create an entry of type
            // CKA_ID. With pValue set to null, the first call reports the length, then n bytes are
            // allocated and the second call fills them.
            IPkcs11.CK_ATTRIBUTE[] a = sablon(CKA_ID, new byte[1]);
            a[0].pValue = null;
            if (lib.C_GetAttributeValue(h, sertifika, a, new NativeLong(1)).longValue() == 0
                    && a[0].ulValueLen.intValue() > 0) {
                int n = a[0].ulValueLen.intValue();
                a[0].pValue = new Memory(n);
                if (lib.C_GetAttributeValue(h, sertifika, a, new NativeLong(1)).longValue() == 0) {
                    anahtar = ilkNesne(lib, h, sablon(KartYoneticisi.CKA_CLASS, ulong(CKO_PRIVATE_KEY), CKA_ID, a[0].pValue.getByteArray(0, n)));
                }
            }
        }
        // Falls back to the first private key the search returns. If there is none, the method
        // throws.
        if (anahtar == null) anahtar = ilkNesne(lib, h, sablon(KartYoneticisi.CKA_CLASS, ulong(CKO_PRIVATE_KEY)));
        if (anahtar == null) throw new Exception("Kartta özel anahtar bulunamadı");
        return anahtar;
    }

    private static NativeLong ilkNesne(IPkcs11 lib, NativeLong h, IPkcs11.CK_ATTRIBUTE[] t) {
        // Returns at most one handle, or null if the search fails to start or finds nothing.
        // C_FindObjectsFinal is always called after the search starts, so the session is free for
        // the next search.
        if (lib.C_FindObjectsInit(h, t, new NativeLong(t.length)).longValue() != 0) return null;
        NativeLong[] bulunan = new NativeLong[1];
        NativeLongByReference adet = new NativeLongByReference();
        lib.C_FindObjects(h, bulunan, new NativeLong(1), adet);
        lib.C_FindObjectsFinal(h);
        return adet.getValue().intValue() > 0 ? bulunan[0] : null;
    }

    /** (tip, deger) ciftlerinden bir arama sablonu. */
    private static IPkcs11.CK_ATTRIBUTE[] sablon(Object... ciftler) {
        // toArray allocates the structures contiguously, as a C array requires. Arguments come in
        // pairs: each type must be a boxed Long and each value a byte[], otherwise the casts
        // throw. With an odd argument count, the last argument is ignored.
        IPkcs11.CK_ATTRIBUTE[] t = (IPkcs11.CK_ATTRIBUTE[]) new IPkcs11.CK_ATTRIBUTE().toArray(ciftler.length / 2);
        for (int i = 0; i < t.length; i++) {
            byte[] d = (byte[]) ciftler[2 * i + 1];
            t[i].type = new NativeLong((Long) ciftler[2 * i]);
            // Each value is copied into its own native Memory block, which the structure field
            // keeps referenced.
            t[i].pValue = new Memory(d.length);
            t[i].pValue.write(0, d, 0, d.length);
            t[i].ulValueLen = new NativeLong(d.length);
        }
        return t;
    }

    // CK_ULONG degeri, platformun NativeLong genisliginde
    private static byte[] ulong(long deger) {
        // Encodes the value at the width and byte order of C long. For example, 3 becomes 8 bytes
        // on 64-bit Linux and 4 bytes on Windows, matching what the driver compares CKA_CLASS
        // against.
        Memory m = new Memory(NativeLong.SIZE);
        m.setNativeLong(0, new NativeLong(deger));
        return m.getByteArray(0, NativeLong.SIZE);
    }

    private static void kontrol(NativeLong rv, String islem) throws Exception {
        // Any non-zero CK_RV becomes an exception naming the call and the code in hex.
        if (rv.longValue() != 0) {
            throw new Exception(islem + " hatası: 0x" + Long.toHexString(rv.longValue()));
        }
    }
}

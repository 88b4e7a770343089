/*
 * Decrypts a string sent by the server, using a key derived from the license key stored in
 * MotorAyarlari, so SistemBaslatici must have stored that key first. Its only method, coz, splits
 * the decoded Base64 payload into an IV and ciphertext and returns the plaintext as UTF-8.
 */
package telraro.cfg.Akillikart;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sunucunun gonderdigi sifreli metni (Base64: 16 bayt IV + sifreli metin) lisans anahtariyla
 * cozer: anahtar = SHA-256(anahtar) ilk 16 bayt, AES/CBC/PKCS5Padding.
 */
public class AESSifreleme {

    private AESSifreleme() {
    }

    public static String coz(String metin) throws Exception {
        byte[] veri = Base64.getDecoder().decode(metin.trim());
        // There must be at least one ciphertext byte after the 16-byte IV, so payloads of 16 bytes
        // or fewer are rejected before any cryptographic work.
        if (veri.length <= 16) {
            throw new IllegalArgumentException("Şifreli metin kısa");
        }
        byte[] ozet = MessageDigest.getInstance("SHA-256")
                .digest(MotorAyarlari.getLisansAnahtari().getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES-128 key is the first 16 bytes of the SHA-256 digest, and the IV is the first 16
        // bytes of the decoded data.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(ozet, 16), "AES"),
                new IvParameterSpec(Arrays.copyOf(veri, 16)));
        // Decrypts from offset 16 to the end. A wrong key or corrupt data makes doFinal throw,
        // usually as a padding failure.
        return new String(c.doFinal(veri, 16, veri.length - 16), StandardCharsets.UTF_8);
    }
}

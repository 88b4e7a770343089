/*
 * Builds the ordered list of PKCS#11 libraries to try: entries from the kart_suruculeri setting
 * first, then the built-in names. LinkedHashSet keeps first-seen order and drops duplicates, so a
 * configured entry equal to a built-in one appears once, at its configured position.
 */
package telraro.cfg.Akillikart;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Taranacak PKCS#11 surucu kutuphaneleri: once ayarlardaki kart_suruculeri (virgulle ayrilmis),
 * sonra yaygin akilli kart suruculeri.
 */
public class KartSurucuListesi {

    /**
     * A mix of bare library names and absolute Windows paths.
     */
    private static final String[] BILINENLER = {
            "akisp11", "eTPKCS11", "asepkcs", "opensc-pkcs11",
            "C:\\Windows\\System32\\akisp11.dll", "C:\\Windows\\SysWOW64\\akisp11.dll",
            "C:\\Windows\\System32\\eTPKCS11.dll", "C:\\Windows\\SysWOW64\\eTPKCS11.dll",
    };

    private KartSurucuListesi() {
    }

    public static List<String> getSuruculer() {
        Set<String> liste = new LinkedHashSet<>();
        String ayar = MotorAyarlari.getKartSuruculeri();
        // A null setting is skipped. Blank items are dropped, so "a, ,b" yields a and then b.
        if (ayar != null) {
            for (String s : ayar.split(",")) {
                if (!s.trim().isEmpty()) liste.add(s.trim());
            }
        }
        for (String s : BILINENLER) liste.add(s);
        return new ArrayList<>(liste);
    }
}

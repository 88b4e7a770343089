package telraro.com;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Testlerin ortak isleri: stubs/ImzaSunucusu'nu baslatmak, keytool ile PFX yapmak, beklemek. */
final class TestYardimci {

    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /** Calisan bir ImzaSunucusu; ciktisi satir satir toplanir. */
    static final class Sunucu implements AutoCloseable {
        final String url;
        final List<String> cikti = new ArrayList<>();
        private final Process p;

        Sunucu(String... ayarlar) throws Exception {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            url = "http://127.0.0.1:" + port;
            List<String> komut = new ArrayList<>(Arrays.asList(JAVA, System.getProperty("stubs") + "/ImzaSunucusu.java", "port=" + port));
            komut.addAll(Arrays.asList(ayarlar));
            p = new ProcessBuilder(komut).redirectErrorStream(true).start();
            Thread t = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) synchronized (cikti) { cikti.add(l); }
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            bekle(30000, () -> ciktiVar("hazir"));
        }

        boolean ciktiVar(String parca) {
            synchronized (cikti) {
                return cikti.stream().anyMatch(l -> l.contains(parca));
            }
        }

        @Override
        public void close() {
            p.destroyForcibly();
        }
    }

    /** keytool ile RSA anahtarli PKCS#12; ek: ornegin "-ext", "KeyUsage=keyEncipherment". */
    static File pfx(File klasor, String ad, String pin, String cn, String... ek) throws Exception {
        File f = new File(klasor, ad + ".p12");
        List<String> komut = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", pin, "-keypass", pin, "-alias", ad,
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn + ", SERIALNUMBER=12345678901, C=TR"));
        komut.addAll(Arrays.asList(ek.length > 0 ? ek : new String[]{"-ext", "KeyUsage=digitalSignature"}));
        calistir(komut.toArray(new String[0]));
        return f;
    }

    static String calistir(String... komut) throws Exception {
        Process p = new ProcessBuilder(komut).redirectErrorStream(true).start();
        String cikti = new String(readAll(p), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", komut) + "\n" + cikti);
        return cikti;
    }

    private static byte[] readAll(Process p) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        for (int n; (n = p.getInputStream().read(tampon)) > 0; ) b.write(tampon, 0, n);
        return b.toByteArray();
    }

    static File klasor(String ad) throws Exception {
        File f = new File(ad).getAbsoluteFile();
        if (f.exists()) Files.walk(f.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(x -> x.toFile().delete());
        f.mkdirs();
        return f;
    }

    static void bekle(long ms, Callable<Boolean> kosul) throws Exception {
        long son = System.currentTimeMillis() + ms;
        while (!kosul.call()) {
            if (System.currentTimeMillis() > son) throw new AssertionError("Beklenen durum gelmedi");
            Thread.sleep(100);
        }
    }

    private TestYardimci() {
    }
}

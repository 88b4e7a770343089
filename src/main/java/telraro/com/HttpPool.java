/*
 * Builds one shared Apache HttpClient and its pooled connection manager when the class is first
 * loaded, and exposes both as public static fields. HTTPS is limited to TLSv1.2 with default trust
 * material and hostname checking. Idle and expired connections are evicted in the background, and
 * failed requests are not retried automatically. Any setup failure is rethrown unchecked, so class
 * initialization fails.
 */
package telraro.com;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;

public class HttpPool {

    public static PoolingHttpClientConnectionManager CM;
    public static CloseableHttpClient CLIENT;

    static {
        try { 
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments select the installed provider's default key managers, trust managers
            // and random source.
            sslContext.init(null, null, null);

            SSLConnectionSocketFactory sslSF = new SSLConnectionSocketFactory(
                    sslContext,
                    new String[]{"TLSv1.2"},
                    null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier()
            );

            Registry<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslSF)
                    .build();

            // Allows up to 200 open connections overall and 50 to any one route. A pooled
            // connection idle for more than 1 second is checked before it is reused.
            CM = new PoolingHttpClientConnectionManager(reg);
            CM.setMaxTotal(200);
            CM.setDefaultMaxPerRoute(50);
            CM.setValidateAfterInactivity(1000); 

            // Connecting and waiting for a free pooled connection each time out after 5 seconds,
            // and a read waits up to 60 seconds for data.
            RequestConfig rc = RequestConfig.custom()
                    .setConnectTimeout(5000)
                    .setConnectionRequestTimeout(5000)
                    .setSocketTimeout(60000)
                    .setExpectContinueEnabled(false)
                    .build();

            // Honours a server's Keep-Alive timeout given in seconds; for example, "timeout=15"
            // keeps the connection for 15000 ms. A missing or non-numeric value falls back to 60
            // seconds.
            ConnectionKeepAliveStrategy kas = (response, context) -> {
                HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
                while (it.hasNext()) {
                    HeaderElement he = it.nextElement();
                    if ("timeout".equalsIgnoreCase(he.getName()) && he.getValue() != null) {
                        try {
                            return Long.parseLong(he.getValue()) * 1000L;
                        } catch (Exception ignore) {
                        }
                    }
                }
                 return 60 * 1000L;
            };

            CLIENT = HttpClients.custom()
                    .setConnectionManager(CM)
                    .setDefaultRequestConfig(rc)
                    .setKeepAliveStrategy(kas)
                    .evictExpiredConnections()
                    .evictIdleConnections(30, TimeUnit.SECONDS)
                    .disableAutomaticRetries()
                    .build();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

package com.pellerio.gptimage2;

import java.net.URL;
import java.net.URLStreamHandler;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Host set-up for Robolectric: java.net.URL uses Android's own HTTP stack (com.android.okhttp from
 * android-all), so the app's HttpURLConnection behaves as on a device (PATCH included). Once per JVM:
 * the first sandbox's handlers serve the later ones too.
 */
final class AndroidUrlStack {
    private static boolean installed;

    private AndroidUrlStack() {}

    static synchronized void install() {
        if (installed) return;
        try {
            // Conscrypt TLS as on a device; the default trust manager still reads -Djavax.net.ssl.trustStore.
            SSLContext tls = SSLContext.getInstance("TLS", new org.conscrypt.OpenSSLProvider());
            tls.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName()
                .equals("javax.net.ssl.HttpsURLConnection$DefaultHostnameVerifier")) {
            HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> {
                if (protocol.equals("http")) return new com.android.okhttp.HttpHandler();
                if (protocol.equals("https")) return new com.android.okhttp.HttpsHandler();
                return (URLStreamHandler) null;
            });
        } catch (Error alreadySet) {
            // An earlier sandbox of this JVM installed it; its handlers keep serving.
        }
        installed = true;
    }
}

/*
 * Stand-in for the FeliCa SDK's FSC service (the server-driven chip session), which only the phone
 * has. Written from this app's callers (WebServiceCall, App); not the SDK. start() fetches the
 * session url from the server on another thread, applies the block writes it answers (card image
 * lines, see Felica) to the Felica stand-in's card, then reports finished or an error id.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FSC extends Service {

    public static final int ERROR_SESSION = 9001;

    public interface FSCEventListener {
        void finished(int status);

        void errorOccurred(int id, String message);
    }

    private FSCEventListener listener;

    public class LocalBinder extends Binder {
        public FSC getInstance() {
            return FSC.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void setFSCEventListener(FSCEventListener listener) {
        this.listener = listener;
    }

    /** Runs the session at url; param (may be null) is posted as the expected IC info. */
    public void start(final String url, final byte[] param) {
        final FSCEventListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    if (param != null) {
                        con.setDoOutput(true);
                        try (OutputStream out = con.getOutputStream()) {
                            out.write(param);
                        }
                    }
                    if (con.getResponseCode() != 200) {
                        l.errorOccurred(ERROR_SESSION, "HTTP " + con.getResponseCode());
                        return;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = con.getInputStream()) {
                        in.transferTo(body);
                    }
                    Felica.applyCard(new String(body.toByteArray(), StandardCharsets.UTF_8));
                    l.finished(0);
                } catch (Exception e) {
                    l.errorOccurred(ERROR_SESSION, String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }
}

/*
 * Stand-in for the FeliCa SDK's Felica service (the phone's IC chip), which only the phone has.
 * Written from this app's callers (AppState, App); not the SDK. Its card is a set of 16-byte
 * blocks per service, loaded from a plain text card image:
 *   idm <hex>, iccode <hex>, container <hex>, block <service hex> <index> <32 hex digits>,
 *   remove <service hex> (drops that service's blocks); '#' starts a comment.
 * The FSC stand-in applies the server's block writes in the same format. A second card image can
 * be held to the phone (holdCard) for readHeldCard.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

public class Felica extends Service {

    private static byte[] idm;
    private static byte[] icCode;
    private static byte[] container;
    private static final Map<Integer, Map<Integer, byte[]>> services = new TreeMap<>();

    private static Map<Integer, Map<Integer, byte[]>> held = null;

    private boolean activated;
    private boolean opened;

    public class LocalBinder extends Binder {
        public Felica getInstance() {
            return Felica.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /** Loads the card image at path; it replaces the card held before. */
    public static void loadCard(String path) throws IOException {
        synchronized (services) {
            idm = icCode = container = null;
            services.clear();
            applyCard(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        }
    }

    /** Applies card image lines (the server's block writes) to the card held. */
    public static void applyCard(String text) {
        synchronized (services) {
            for (String line : text.split("\n")) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                switch (f[0]) {
                    case "idm": idm = hex(f[1]); break;
                    case "iccode": icCode = hex(f[1]); break;
                    case "container": container = hex(f[1]); break;
                    case "remove": services.remove(Integer.parseInt(f[1], 16)); break;
                    case "block":
                        services.computeIfAbsent(Integer.parseInt(f[1], 16), k -> new TreeMap<>())
                                .put(Integer.parseInt(f[2]), hex(f[3]));
                        break;
                    default:
                        throw new IllegalArgumentException("card image: " + line);
                }
            }
        }
    }

    /** Holds the card image at path to the phone, or takes the held card away (null). */
    public static void holdCard(String path) throws IOException {
        Map<Integer, Map<Integer, byte[]>> own = new TreeMap<>();
        synchronized (services) {
            own.putAll(services);
            byte[][] ids = { idm, icCode, container };
            try {
                if (path != null) {
                    loadCard(path);
                }
                held = path == null ? null : new TreeMap<>(services);
            } finally {
                services.clear();
                services.putAll(own);
                idm = ids[0];
                icCode = ids[1];
                container = ids[2];
            }
        }
    }

    /** Reads blocks of a service from the card held to the phone. */
    public byte[][] readHeldCard(int serviceCode, int start, int count) throws FelicaException {
        synchronized (services) {
            if (held == null) {
                throw new FelicaException(FelicaException.ID_NO_CARD, "no card held");
            }
            return readBlocks(held, serviceCode, start, count);
        }
    }

    public void activateFelica(String[] permits) throws FelicaException {
        if (permits == null || permits.length == 0) {
            throw new FelicaException(FelicaException.ID_NOT_ACTIVATED, "no permit");
        }
        activated = true;
    }

    public void inactivateFelica() throws FelicaException {
        activated = false;
        opened = false;
    }

    public void open() throws FelicaException {
        if (!activated) {
            throw new FelicaException(FelicaException.ID_NOT_ACTIVATED, "not activated");
        }
        if (idm == null) {
            throw new FelicaException(FelicaException.ID_NO_CARD, "no card");
        }
        opened = true;
    }

    public void close() throws FelicaException {
        opened = false;
    }

    public void select(int systemCode) throws FelicaException {
        checkOpen();
    }

    public byte[] getIDm() throws FelicaException {
        checkOpen();
        return idm.clone();
    }

    public byte[] getICCode() throws FelicaException {
        checkOpen();
        return icCode.clone();
    }

    public byte[] getContainerIssueInformation() throws FelicaException {
        checkOpen();
        return container.clone();
    }

    /** Reads count blocks of a service from start; blocks never written read as zeros. */
    public byte[][] read(int serviceCode, int start, int count) throws FelicaException {
        checkOpen();
        synchronized (services) {
            return readBlocks(services, serviceCode, start, count);
        }
    }

    private static byte[][] readBlocks(Map<Integer, Map<Integer, byte[]>> card, int serviceCode,
            int start, int count) throws FelicaException {
        {
            Map<Integer, byte[]> blocks = card.get(serviceCode);
            if (blocks == null) {
                throw new FelicaException(FelicaException.ID_NO_AREA, "no such service");
            }
            byte[][] out = new byte[count][];
            for (int i = 0; i < count; i++) {
                byte[] b = blocks.get(start + i);
                out[i] = b == null ? new byte[16] : b.clone();
            }
            return out;
        }
    }

    private void checkOpen() throws FelicaException {
        if (!opened) {
            throw new FelicaException(FelicaException.ID_NOT_ACTIVATED, "not open");
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}

/*
 * Stand-in for the FeliCa SDK (com.felicanetworks.mfc), which only the phone has: the error that
 * the Felica stand-in throws. Written from this app's callers; not the SDK.
 */
package com.felicanetworks.mfc;

public class FelicaException extends Exception {

    public static final int ID_NOT_ACTIVATED = 1;
    public static final int ID_NO_CARD = 2;
    public static final int ID_NO_AREA = 3;

    private final int id;

    public FelicaException(int id, String message) {
        super(message);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}

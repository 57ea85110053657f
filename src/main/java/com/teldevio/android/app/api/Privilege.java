package com.teldevio.android.app.api;

import com.teldevio.android.app.helpers.RemoteLogger;

/**
 * Privilege jako typ wyliczeniowy.
 */
public enum Privilege {
    none("none", 0),
    user("user", 1),
    admin("admin", 2),
    root("root", 3),
    owner("owner", 4);

    private int level;

    Privilege(String n, int lvl) {
        level = lvl;
    }

    /**
     * Zwraca jeden z elementów wyliczenia o zadanym poziomie. None jeśli nie znaleziono
     */
    public static Privilege fromLevel(int inLevel) {
        for (Privilege u : values()) {
            if (u.level == inLevel)
                return u;
        }
        return none;
    }

    /**
     * Zwraca jeden z elementów wyliczenia o zadanym kodzie. None jeśli nie znaleziono
     */
    public static Privilege fromCode(int docode) {
        if (docode == 0)
            return Privilege.root;
        else if (docode == 1)
            return Privilege.admin;
        else if (docode == 2)
            return Privilege.user;
        else if (docode == 3)
            return Privilege.none;
        else {
            RemoteLogger.logDebug("", "BeroPrivileges: Nieznana wartość: " + docode);
            return Privilege.none;
        }
    }

    /**
     * Zwraca jeden z elementów wyliczenia o zadanym kodzie w postaci tekstu. None jeśli nie znaleziono
     */
    public static Privilege fromName(String docode) {
        if (docode.equals("0"))
            return Privilege.root;
        else if (docode.equals("1"))
            return Privilege.admin;
        else if (docode.equals("2"))
            return Privilege.user;
        else if (docode.equals("3"))
            return Privilege.none;
        else {
            RemoteLogger.logDebug("", "BeroPrivileges: Nieznana wartość: " + docode);
            return Privilege.none;
        }
    }

    public int getLevel() {
        return level;
    }

}

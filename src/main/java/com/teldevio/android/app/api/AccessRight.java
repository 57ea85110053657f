/*
 * Maps one-character permission symbols to access levels, and picks the symbol for a role out of a
 * privilege string by its position.
 */
package com.teldevio.android.app.api;

public enum AccessRight {
    none(""),
    read("r"),
    write("w"),
    execute("x");

    private String symbol;

    AccessRight(String s) {
        symbol = s;
    }

    /**
     * A null string, or a string that matches no symbol, yields none. The empty string matches
     * none's own symbol.
     */
    public static AccessRight fromSymbol(String s) {
        if (s == null) {
            return none;
        }
        for (AccessRight ar : AccessRight.values()) {
            if (ar.symbol.equals(s)) {
                return ar;
            }
        }
        return none;
    }

    public static AccessRight forRole(String prvByte, Privilege prvLevel) {
        if (prvLevel == Privilege.none) {
            return none;
        }
        String accStr = "";
        // Root and owner share position 0, admin uses 1 and user uses 2. For example, "rw--" with
        // user gives "-", which matches no symbol and falls back to none. prvByte must reach the
        // chosen position or substring throws.
        switch (prvLevel) {
            case root:
            case owner:
                accStr = prvByte.substring(0, 1);
                break;
            case admin:
                accStr = prvByte.substring(1, 2);
                break;
            case user:
                accStr = prvByte.substring(2, 3);
                break;
            case none:
                accStr = prvByte.substring(3, 4);
                break;
        }
        return AccessRight.fromSymbol(accStr);
    }
}

/*
 * Stores an int, two e2 values and a boolean, tracking which were set as bits of zza. The static
 * setters write a field and raise its bit; A, D and F test bits 1, 4 and 8, and C and E return
 * e2.L() for an unset e2.
 */
package com.google.android.gms.internal.measurement;

public final class l1 extends d6<l1, k1> implements g7 {
    static final l1 zzi;
    /**
     * Bits 1, 2, 4 and 8 mark zze, zzf, zzg and zzh as set.
     */
    int zza;
    boolean zzh;
    int zze;
    e2 zzf;
    e2 zzg;

    static {
        zzi = new l1();
        d6.x(l1.class, zzi);
    }

    private l1() {
    }

    public static k1 H() {
        return (k1) l1.zzi.s();
    }

    static void access$000(l1 message, e2 value) {
        // Throws NullPointerException for a null value before anything is stored.
        value.getClass();
        message.zzf = value;
        message.zza |= 2;
    }

    public final e2 C() {
        if (this.zzf == null) {
            return e2.L();
        }
        return this.zzf;
    }

    public final e2 E() {
        if (this.zzg == null) {
            return e2.L();
        }
        return this.zzg;
    }

    @Override
    protected final Object z(int i, Object first, Object second) {
        // With i of 1 this yields the byte 1, 4 a new l1, 5 a new k1 and 6 the shared zzi;
        // unlisted values give null.
        switch(i - 1) {
            case 0: {
                return Byte.valueOf(((byte)1));
            }
            case 2: {
                return d6.y(l1.zzi, "", new Object[]{"", "", "", "", ""});
            }
            case 3: {
                return new l1();
            }
            case 4: {
                return new k1(null);
            }
            case 5: {
                return l1.zzi;
            }
            default: {
                return null;
            }
        }
    }

    static void access$200(l1 message, int value) {
        message.zza |= 1;
        message.zze = value;
    }

    static void access$300(l1 message, e2 value) {
        message.zzg = value;
        message.zza |= 4;
    }

    static void access$400(l1 message, boolean value) {
        message.zza |= 8;
        message.zzh = value;
    }

    public final boolean A() {
        return (this.zza & 1) != 0;
    }

    public final int B() {
        return this.zze;
    }

    public final boolean D() {
        return (this.zza & 4) != 0;
    }

    public final boolean F() {
        return (this.zza & 8) != 0;
    }

    public final boolean G() {
        return this.zzh;
    }
}

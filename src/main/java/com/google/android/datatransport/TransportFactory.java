/*
 * Declares one generic method that takes a name, a Class, a b_2 and an e_2 from T to byte[], and
 * returns an f_2<T>.
 */
package com.google.android.datatransport;

public interface TransportFactory {

    <T> f_2<T> getTransport(String name, Class<T> type, b_2 encoding, e_2<T, byte[]> transformer);
}

/*
 * An empty final class that declares no fields, constructors or methods.
 */
package kotlin.n.c;

public final class d_2 {}

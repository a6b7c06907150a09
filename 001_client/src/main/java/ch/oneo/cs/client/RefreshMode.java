/*
 * Lists three refresh modes as constants: manual, lazy and timer-based.
 */
package ch.oneo.cs.client;

public enum RefreshMode {

    MANUAL,

    LAZY,

    TIMER;
}

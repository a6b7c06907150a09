/*
 * Lists three initialization modes as constants: eager, eager asynchronous and lazy.
 */
package ch.oneo.cs.client;

public enum InitializationMode {

    EAGER,

    EAGER_ASYNC,

    LAZY;
}

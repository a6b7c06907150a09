/*
 * Declares an empty class with no fields, methods or explicit supertype.
 */
package ch.oneo.cs.client;

public class HttpNotFoundException {
}

/*
 * Kinds of configuration value; STRING is the only one.
 */
package ch.oneo.cs.shared.model;

public enum ConfigurationValueType {
    STRING
}

/* Stand-in for the host IDE (CDT managed build), see README. */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
    String getName();

    String getBaseId();

    /** A value of the project's settings file: "<configuration>.<key>", else "<key>"; null when unset. */
    String getSetting(String key);
}

/* Stand-in for the host IDE (CDT managed build), see README. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {
    IConfiguration[] getConfigurations();
}

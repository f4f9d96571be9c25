/* Stand-in for the host IDE (CDT managed build), see README. */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacroProvider {
    int CONTEXT_CONFIGURATION = 3;

    String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
            Object contextData) throws BuildMacroException;
}

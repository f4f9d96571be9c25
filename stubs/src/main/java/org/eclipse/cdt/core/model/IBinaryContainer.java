/* Stand-in for the host IDE (CDT C model), see README. */
package org.eclipse.cdt.core.model;

public interface IBinaryContainer {
    IBinary[] getBinaries() throws CModelException;
}

/* Stand-in for the host IDE (CDT C model), see README. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {
    IProject getProject();

    IBinaryContainer getBinaryContainer() throws CModelException;

    IArchiveContainer getArchiveContainer() throws CModelException;
}

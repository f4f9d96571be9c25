/* Stand-in for the host IDE (CDT C model), see README. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

public interface ICElement {
    IResource getResource();

    ICProject getCProject();
}

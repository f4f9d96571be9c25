/* Stand-in for the host IDE (CDT C model), see README. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.CoreException;

public class CModelException extends CoreException {
    private static final long serialVersionUID = 1L;

    public CModelException(CoreException e) {
        super(e.getStatus());
    }
}

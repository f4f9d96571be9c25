/* Stand-in for the host IDE (CDT C model), see README. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IFile;

public interface ITranslationUnit extends ICElement {
    IFile getFile();
}

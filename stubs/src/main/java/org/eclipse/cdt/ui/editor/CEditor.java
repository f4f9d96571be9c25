/* Stand-in for the host IDE (CDT's C editor), see README. */
package org.eclipse.cdt.ui.editor;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITranslationUnitHolder;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.editors.text.TextEditor;

/** A plain text editor for .c and .h files whose translation unit is its file. */
public class CEditor extends TextEditor implements ITranslationUnitHolder {

    public static final String ID = "org.eclipse.cdt.ui.editor.CEditor";

    @Override
    public ITranslationUnit getTranslationUnit() {
        IFile file = getEditorInput() == null ? null : getEditorInput().getAdapter(IFile.class);
        return file == null ? null
                : new CoreModel.CElement(file, CoreModel.getDefault().getCModel().getCProject(file.getProject().getName()));
    }
}

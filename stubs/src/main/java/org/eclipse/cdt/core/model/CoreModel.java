/* Stand-in for the host IDE (CDT C model), see README. */
package org.eclipse.cdt.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The C model of the workspace: a C project is an open project with the C nature, its binaries are
 * its .elf files and its archives its .a files.
 */
public class CoreModel {

    public static final String C_NATURE = "org.eclipse.cdt.core.cnature";

    private static final CoreModel DEFAULT = new CoreModel();

    public static CoreModel getDefault() {
        return DEFAULT;
    }

    /** The model root: here the model itself answers for it. */
    public CoreModel getCModel() {
        return this;
    }

    /**
     * Unlike CDT, whose model returns a C project handle whatever the project's state, this stub
     * returns null for a missing, closed or non-C project.
     */
    public ICProject getCProject(String name) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        try {
            return project.isOpen() && project.hasNature(C_NATURE) ? new CProject(project) : null;
        } catch (CoreException e) {
            return null;
        }
    }

    /** A C element: a resource of a C project. */
    public static class CElement implements ITranslationUnit {
        private final IResource resource;
        private final ICProject cProject;

        public CElement(IResource resource, ICProject cProject) {
            this.resource = resource;
            this.cProject = cProject;
        }

        @Override
        public IResource getResource() {
            return resource;
        }

        @Override
        public ICProject getCProject() {
            return cProject;
        }

        @Override
        public IFile getFile() {
            return resource instanceof IFile ? (IFile) resource : null;
        }
    }

    static class Binary extends CElement implements IBinary {
        Binary(IResource resource, ICProject cProject) {
            super(resource, cProject);
        }
    }

    static class Archive extends CElement implements IArchive {
        Archive(IResource resource, ICProject cProject) {
            super(resource, cProject);
        }
    }

    static class CProject extends CElement implements ICProject {
        CProject(IProject project) {
            super(project, null);
        }

        @Override
        public ICProject getCProject() {
            return this;
        }

        @Override
        public IProject getProject() {
            return (IProject) getResource();
        }

        @Override
        public IBinaryContainer getBinaryContainer() throws CModelException {
            List<CElement> binaries = elements("elf");
            return () -> binaries.toArray(new IBinary[0]);
        }

        @Override
        public IArchiveContainer getArchiveContainer() throws CModelException {
            List<CElement> archives = elements("a");
            return () -> archives.toArray(new IArchive[0]);
        }

        /**
         * Unlike CDT, which finds binaries with the project's binary parsers, this stub takes
         * every file ending in .elf or .a, whatever its contents.
         */
        private List<CElement> elements(String extension) throws CModelException {
            List<CElement> elements = new ArrayList<>();
            try {
                getProject().accept(resource -> {
                    if (resource instanceof IFile && extension.equalsIgnoreCase(resource.getFileExtension())) {
                        elements.add(extension.equals("a") ? new Archive(resource, this) : new Binary(resource, this));
                    }
                    return true;
                });
            } catch (CoreException e) {
                throw new CModelException(e);
            }
            return elements;
        }
    }
}

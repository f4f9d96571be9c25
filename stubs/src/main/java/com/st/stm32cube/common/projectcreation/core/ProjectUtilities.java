/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.common.projectcreation.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/** Project facts read from the project's natures. */
public class ProjectUtilities {

    public static final String CC_NATURE = "org.eclipse.cdt.core.ccnature";

    public static boolean hasProjectNature(IProject project, String natureId) throws CoreException {
        return project.hasNature(natureId);
    }

    /** C++ when the project has the C++ nature, C when it has the C nature, else null. */
    public static ProjectLanguageEnum getProjectLanguage(IProject project) throws CoreException {
        return project.hasNature(CC_NATURE) ? ProjectLanguageEnum.CPP
                : project.hasNature(CoreModel.C_NATURE) ? ProjectLanguageEnum.C : null;
    }

    /** The run class of the natures that the stand-in bundle declares; it configures nothing. */
    public static class Nature implements IProjectNature {
        private IProject project;

        @Override
        public void configure() {
        }

        @Override
        public void deconfigure() {
        }

        @Override
        public IProject getProject() {
            return project;
        }

        @Override
        public void setProject(IProject project) {
            this.project = project;
        }
    }
}

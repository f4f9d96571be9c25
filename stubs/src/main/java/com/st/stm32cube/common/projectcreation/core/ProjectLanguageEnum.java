/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.common.projectcreation.core;

public enum ProjectLanguageEnum {
    C, CPP
}

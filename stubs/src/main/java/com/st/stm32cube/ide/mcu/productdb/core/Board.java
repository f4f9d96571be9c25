/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Board implements ITargetObject {
    private final String name;
    private final boolean generic;

    public Board(String name, boolean generic) {
        this.name = name;
        this.generic = generic;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isGeneric() {
        return generic;
    }
}

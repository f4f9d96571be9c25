/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.mcu.productdb.core;

/** A board or an MCU. */
public interface ITargetObject {
    String getName();
}

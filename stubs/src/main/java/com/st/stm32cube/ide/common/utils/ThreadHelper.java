/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class ThreadHelper {

    public static void runInUiThreadAsync(Runnable runnable) {
        Display display = Display.getDefault();
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    public static void runInBackground(Runnable runnable) {
        Job.createSystem("Background task", (ICoreRunnable) monitor -> runnable.run()).schedule();
    }
}

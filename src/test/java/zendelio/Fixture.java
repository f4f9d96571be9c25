/*
 * Creates test projects in the workspace that hold a small C program, a linker script and a
 * settings file, compiles them with the arm-none-eabi-gcc found on the PATH, and runs the SWT
 * event loop while tests wait on a view. Call project first: gcc and run work in that project's
 * folder on disk, then refresh it so the workspace sees the new .elf and .map files. waitFor
 * checks its condition on the UI thread and dispatches events between checks; waitForShown and
 * pump are built on it, and field reads private fields by reflection so tests can inspect a view's
 * widgets.
 */
package zendelio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.*;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/** Test input: projects whose builds are made from a small C file and linker script with arm-none-eabi-gcc. */
final class Fixture {

    static final String MCU_NATURE = "com.st.stm32cube.ide.mcu.MCUProjectNature";
    static final String C_NATURE = "org.eclipse.cdt.core.cnature";
    /**
     * The BIG block compiles only when gcc gets -DBIG as a flag, so that build adds 256 four-byte
     * ints, 1024 bytes of .rodata, which link.ld places in FLASH.
     */
    static final String MAIN_C = "int counter = 5;\nint buffer[16];\nconst int table[4] = {1, 2, 3, 4};\n#ifdef BIG\nconst int big[256] = {1};\n#endif\nint main(void) {\n    counter += table[1];\n    buffer[0] = counter;\n    return 0;\n}\n";
    /**
     * The 1-based line of int main(void) in MAIN_C; it must change if lines are added above it.
     */
    static final int MAIN_LINE = 7;
    /**
     * FLASH holds code and read-only data; .data runs in RAM but is stored in FLASH, so counter
     * uses both regions, while buffer in .bss (or COMMON) takes 64 bytes of RAM only.
     */
    static final String LINK_LD = "MEMORY\n{\n  FLASH (rx) : ORIGIN = 0x08000000, LENGTH = 64K\n  RAM (rwx) : ORIGIN = 0x20000000, LENGTH = 8K\n}\nENTRY(main)\nSECTIONS\n{\n  .text : { *(.text*) *(.rodata*) } > FLASH\n  .data : { *(.data*) } > RAM AT> FLASH\n  .bss : { *(.bss*) *(COMMON) } > RAM\n}\n";

    /** A new project with main.c, link.ld, the settings file and the natures; automatic building is off. */
    static IProject project(String name, String settings, String... natures) throws Exception {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription description = workspace.getDescription();
        // With automatic building off, writing files starts no build; builds happen only when a
        // test calls build().
        description.setAutoBuilding(false);
        workspace.setDescription(description);
        IProject project = workspace.getRoot().getProject(name);
        project.create(null);
        project.open(null);
        IProjectDescription projectDescription = project.getDescription();
        projectDescription.setNatureIds(natures);
        project.setDescription(projectDescription, null);
        write(project.getFile("main.c"), MAIN_C);
        write(project.getFile("link.ld"), LINK_LD);
        // ManagedBuildManager reads this file name for its configurations.
        write(project.getFile("mcu-build.properties"), settings);
        return project;
    }

    static IFile write(IFile file, String text) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        // Rewriting an existing path replaces its contents with force on and no local history, so
        // a test can write the same file twice.
        if (file.exists()) {
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
        return file;
    }

    /** Builds folder/base.elf and folder/base.map with arm-none-eabi-gcc -g. */
    static IFile gcc(IProject project, String folder, String base, String... flags) throws Exception {
        // The folder is made on disk because gcc does not create a missing output folder for -o;
        // the refresh in run then adds it to the workspace.
        new File(project.getLocation().toFile(), folder).mkdirs();
        String out = folder + "/" + base;
        // The paths are relative to the project folder, which run uses as the working directory;
        // -Map writes the linker map next to the .elf.
        List<String> command = new ArrayList<>(Arrays.asList("arm-none-eabi-gcc", "-mcpu=cortex-m4", "-mthumb", "-g",
                "-nostdlib", "-T", "link.ld", "main.c", "-o", out + ".elf", "-Wl,-Map=" + out + ".map"));
        // Extra flags such as -DBIG come after the defaults.
        command.addAll(Arrays.asList(flags));
        run(project, command.toArray(new String[0]));
        return project.getFile(out + ".elf");
    }

    static void run(IProject project, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(project.getLocation().toFile()).inheritIO().start();
        // Blocks until the process exits; a non-zero exit code fails the test and names the
        // command.
        assertEquals(0, process.waitFor(), command[0] + " failed");
        // Without this refresh the workspace would not know the new files, and
        // getFile(...).exists() on the output would be false.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    static void build() throws Exception {
        ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    }

    /** Runs the UI event loop until the condition holds, failing after 30 s. */
    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for: " + what);
            // Display.getCurrent() is null off the UI thread, so callers must be on it; when no
            // event is pending, the 20 ms sleep keeps the loop from spinning.
            if (!Display.getCurrent().readAndDispatch()) {
                Thread.sleep(20);
            }
        }
    }

    /** Waits until the view's label shows the build of that path. */
    static void waitForShown(ElfAnalyzerView view, String path) throws Exception {
        // Matching the path followed by two spaces and a bracket means a path that is only a
        // prefix, such as Debug/a for Debug/ab, does not match.
        waitFor(() -> Fixture.<Label>field(view, "pathLabel").getText().contains(path + "  ("), path);
    }

    static void pump(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The time limit in waitFor still applies, so asking for more than 30 000 ms fails the
        // test.
        waitFor(() -> System.currentTimeMillis() > end, "");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // For a Class owner the field is read as static with a null receiver, otherwise from
            // the instance; getDeclaredField finds only fields declared on that exact class, not
            // inherited ones.
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // A misspelled name gives NoSuchFieldException, which is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}

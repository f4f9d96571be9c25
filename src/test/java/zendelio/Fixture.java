package zendelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;

/** Test input: projects whose builds are made from a small C file and linker script with arm-none-eabi-gcc. */
final class Fixture {

    static final String MCU_NATURE = "com.st.stm32cube.ide.mcu.MCUProjectNature";
    static final String C_NATURE = "org.eclipse.cdt.core.cnature";

    static final String MAIN_C = "int counter = 5;\nint buffer[16];\nconst int table[4] = {1, 2, 3, 4};\n#ifdef BIG\nconst int big[256] = {1};\n#endif\nint main(void) {\n    counter += table[1];\n    buffer[0] = counter;\n    return 0;\n}\n";
    static final int MAIN_LINE = 7;
    static final String LINK_LD = "MEMORY\n{\n  FLASH (rx) : ORIGIN = 0x08000000, LENGTH = 64K\n  RAM (rwx) : ORIGIN = 0x20000000, LENGTH = 8K\n}\nENTRY(main)\nSECTIONS\n{\n  .text : { *(.text*) *(.rodata*) } > FLASH\n  .data : { *(.data*) } > RAM AT> FLASH\n  .bss : { *(.bss*) *(COMMON) } > RAM\n}\n";

    private Fixture() {
    }

    /** A new open project with main.c, link.ld, the given settings file text and natures. */
    static IProject project(String name, String settings, String... natures) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists()) {
            project.delete(true, null);
        }
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        description.setNatureIds(natures);
        project.setDescription(description, null);
        write(project.getFile("main.c"), MAIN_C);
        write(project.getFile("link.ld"), LINK_LD);
        if (settings != null) {
            write(project.getFile("mcu-build.properties"), settings);
        }
        return project;
    }

    static IFile write(IFile file, String text) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
        return file;
    }

    /** Builds folder/base.elf and folder/base.map of the project with arm-none-eabi-gcc -g, extra flags added. */
    static IFile gcc(IProject project, String folder, String base, String... flags) throws Exception {
        new File(project.getLocation().toFile(), folder).mkdirs();
        String out = folder + "/" + base;
        List<String> command = new ArrayList<>(Arrays.asList("arm-none-eabi-gcc", "-mcpu=cortex-m4", "-mthumb", "-g",
                "-nostdlib", "-T", "link.ld", "main.c", "-o", out + ".elf", "-Wl,-Map=" + out + ".map"));
        command.addAll(Arrays.asList(flags));
        run(project, command.toArray(new String[0]));
        return project.getFile(out + ".elf");
    }

    /** Runs a command in the project's folder, then refreshes the project. */
    static void run(IProject project, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(project.getLocation().toFile()).inheritIO().start();
        assertEquals(0, process.waitFor(), command[0] + " failed");
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    /** Turns the workspace's automatic build off, so that only the tests' builds run. */
    static void noAutoBuild() throws Exception {
        IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
        description.setAutoBuilding(false);
        ResourcesPlugin.getWorkspace().setDescription(description);
    }

    static void build() throws Exception {
        ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    }

    /** Runs the UI event loop until the condition holds; fails after 30 s. */
    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        Display display = Display.getCurrent();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for: " + what);
            if (!display.readAndDispatch()) {
                Thread.sleep(20);
            }
        }
    }

    /** Runs the UI event loop for the given time. */
    static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!Display.getCurrent().readAndDispatch()) {
                Thread.sleep(20);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner instanceof Class ? null : owner);
    }
}

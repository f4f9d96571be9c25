/*
 * Checks the analytics reports that builds produce by collecting every log message that starts
 * with "Analytics data". The setup waits until the BuildAnalytics instance exists before it starts
 * listening. Each test then clears the collected list and builds through Fixture, and assertReport
 * requires exactly one report and consumes it. The settings text describes two configurations, a
 * Debug executable and a Release static library, and the expected entries echo its values.
 */
package zendelio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.*;

import com.st.stm32cube.ide.mcu.buildanalyzer.BuildAnalytics;

class BuildAnalyticsTest {

    /**
     * Copy-on-write because the listener adds from the log's thread while the test thread reads
     * and clears the list.
     */
    static final List<String> reports = new CopyOnWriteArrayList<>();
    static final ILogListener listener = (status, plugin) -> {
        // Only analytics reports are kept, so unrelated log entries cannot disturb the counts.
        if (status.getMessage().startsWith("Analytics data")) {
            reports.add(status.getMessage());
        }
    };

    static String settings(String name) {
        // The name fills both artifactName keys, so Debug builds <name>.elf and Release builds
        // lib<name>.a; the expected targetDevice is the mcu for Debug, whose board is generic, and
        // the board name for Release.
        return "configurations=Debug,Release\ntoolchain.name=GNU Tools\ntoolchain.version=13.3\n"
                + "toolchain.exeDebugId=exe.debug\ntoolchain.exeReleaseId=exe.release\ntoolchain.libDebugId=lib.debug\n"
                + "toolchain.libReleaseId=lib.release\noptimization=option.optimization.level.o0\ndialect=option.std.gnu11\n"
                + "mcu=MCU-M4\nDebug.baseId=exe.debug\nDebug.artifactName=" + name + "\nDebug.artifactExtension=elf\n"
                + "Debug.parallelBuild=true\nDebug.board=Any board\nDebug.boardGeneric=true\nRelease.baseId=lib.release\n"
                + "Release.artifactPrefix=lib\nRelease.artifactName=" + name + "\nRelease.artifactExtension=a\n"
                + "Release.board=EVAL-BOARD\n";
    }

    @BeforeAll
    static void startedByTheWorkbench() throws Exception {
        // Reads the static instance field reflectively, so listening starts only once the
        // analytics object exists.
        Fixture.waitFor(() -> Fixture.field(BuildAnalytics.class, "instance") != null, "earlyStartup");
        Platform.addLogListener(listener);
    }

    @AfterAll
    static void stopListening() {
        Platform.removeLogListener(listener);
    }

    /** Waits for the one report, checks its entries and returns it. */
    String assertReport(String project, String... entries) throws Exception {
        Fixture.waitFor(() -> !reports.isEmpty(), "a report"); // the log hands entries on asynchronously
        // After the first report arrives, a further pause gives a duplicate time to appear, so the
        // size check can catch it.
        Fixture.pump(500);
        assertEquals(1, reports.size(), reports.toString());
        assertTrue(reports.get(0).startsWith("Analytics data " + project + ": {CubeIDE_buildDialect=gnu11, "), reports.get(0));
        for (String entry : entries) {
            assertTrue(reports.get(0).contains(entry), entry + " in " + reports.get(0));
        }
        // Removing the report leaves the list empty for any later expectation in the same test.
        return reports.remove(0);
    }

    @Test
    void aBuildReportsTheNewArtifactOnce() throws Exception {
        reports.clear();
        IProject project = Fixture.project("mcu", settings("mcu"), Fixture.MCU_NATURE, Fixture.C_NATURE);
        Fixture.gcc(project, "Debug", "mcu");
        Fixture.build();
        assertReport("mcu", "CubeIDE_build_duration=0, CubeIDE_build_duration_range=0-1 minutes",
                "CubeIDE_build_config=debug", "CubeIDE_build_optimizationLevel=o0", "CubeIDE_build_artifactType=executable",
                "CubeIDE_build_toolchainName=GNU Tools", "CubeIDE_build_toolchainVersion=GNU Tools / 13.3",
                "CubeIDE_build_language=c", "CubeIDE_buildParallelEnabled=null", "CubeIDE_targetDevice=MCU-M4");
        // A second build with nothing changed must log no report.
        Fixture.build();
        Fixture.pump(500);
        assertEquals(0, reports.size(), "nothing changed");
    }

    @Test
    void onlyMcuProjectsReportAndALibraryReleaseSaysSo() throws Exception {
        IProject library = Fixture.project("mculib", settings("mculib"), Fixture.MCU_NATURE, Fixture.C_NATURE);
        // Three C projects without the MCU nature are rebuilt in the same batch as the library and
        // must add no reports of their own.
        String[] plain = { "plain1", "plain2", "plain3" };
        for (String name : plain) {
            Fixture.gcc(Fixture.project(name, settings(name), Fixture.C_NATURE), "Debug", name);
        }
        // Waits for the auto-builds started by creating the projects, then drops their reports so
        // only the batch below is counted.
        Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
        reports.clear();
        // one build event for the new library and the plain projects
        ResourcesPlugin.getWorkspace().run((IWorkspaceRunnable) monitor -> {
            library.getFolder("Release").create(true, true, null);
            // The content is only the ar archive header line, which is enough to create a new .a
            // artifact.
            library.getFile("Release/libmculib.a").create(new ByteArrayInputStream("!<arch>\n".getBytes()), true, null);
            for (String name : plain) {
                ResourcesPlugin.getWorkspace().getRoot().getProject(name).touch(null);
            }
        }, null);
        Fixture.build();
        String report = assertReport("mculib", "CubeIDE_build_config=release", "CubeIDE_build_artifactType=staticlibrary",
                "CubeIDE_build_language=c", "CubeIDE_targetDevice=EVAL-BOARD");
        // No parallel-build entry appears for Release, whose settings have no parallelBuild key.
        assertFalse(report.contains("ParallelEnabled"));
    }
}

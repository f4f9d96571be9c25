package zendelio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.*;

import com.st.stm32cube.ide.mcu.buildanalyzer.BuildAnalytics;

class BuildAnalyticsTest {

    static final List<String> reports = new CopyOnWriteArrayList<>();
    static final ILogListener listener = (status, plugin) -> {
        if (status.getMessage().startsWith("Analytics data")) {
            reports.add(status.getMessage());
        }
    };

    static String settings(String name) {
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
        Fixture.waitFor(() -> Fixture.field(BuildAnalytics.class, "instance") != null, "earlyStartup");
        Platform.addLogListener(listener);
    }

    @AfterAll
    static void stopListening() {
        Platform.removeLogListener(listener);
    }

    void assertReport(String project, String... entries) {
        assertEquals(1, reports.size(), reports.toString());
        assertTrue(reports.get(0).startsWith("Analytics data " + project + ": {CubeIDE_buildDialect=gnu11, "), reports.get(0));
        for (String entry : entries) {
            assertTrue(reports.get(0).contains(entry), entry + " in " + reports.get(0));
        }
        reports.clear();
    }

    @Test
    void aBuildReportsTheNewArtifactOnce() throws Exception {
        IProject project = Fixture.project("mcu", settings("mcu"), Fixture.MCU_NATURE, Fixture.C_NATURE);
        Fixture.gcc(project, "Debug", "mcu");
        reports.clear();
        Fixture.build();
        assertReport("mcu", "CubeIDE_build_duration=0, CubeIDE_build_duration_range=0-1 minutes",
                "CubeIDE_build_config=debug", "CubeIDE_build_optimizationLevel=o0", "CubeIDE_build_artifactType=executable",
                "CubeIDE_build_toolchainName=GNU Tools", "CubeIDE_build_toolchainVersion=GNU Tools / 13.3",
                "CubeIDE_build_language=c", "CubeIDE_buildParallelEnabled=null", "CubeIDE_targetDevice=MCU-M4");
        Fixture.build();
        assertEquals(0, reports.size(), "nothing changed");
    }

    @Test
    void onlyMcuProjectsReportAndALibraryReleaseSaysSo() throws Exception {
        IProject library = Fixture.project("mculib", settings("mculib"), Fixture.MCU_NATURE, Fixture.C_NATURE);
        library.getFolder("Release").create(true, true, null);
        Fixture.write(library.getFolder("Release").getFile("libmculib.a"), "!<arch>\n");
        for (String name : new String[] { "plain1", "plain2", "plain3" }) {
            Fixture.gcc(Fixture.project(name, settings(name), Fixture.C_NATURE), "Debug", name);
        }
        reports.clear();
        Fixture.build();
        assertReport("mculib", "CubeIDE_build_config=release", "CubeIDE_build_artifactType=staticlibrary",
                "CubeIDE_build_language=c", "CubeIDE_targetDevice=EVAL-BOARD");
        assertFalse(reports.toString().contains("ParallelEnabled"));
    }
}

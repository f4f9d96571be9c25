/*
 * Exercises the ELF analyzer view end to end in a running workbench. Two projects, alpha and beta,
 * are built once, and each test drives the view through Project Explorer selections, builds, the
 * pin and the size menu, then reads the resulting widgets through private fields. The helpers
 * select an element and wait for an expected path, read a Memory Regions cell by region name, and
 * expand the Memory Details tree before returning it. The last three tests use the data model
 * directly: ByteFormatter output, used-byte accounting with hand-made regions and sections, and
 * BuildData's change detection.
 */
package zendelio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.jface.action.*;
import org.eclipse.jface.viewers.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.*;

import zendelio.ElfAnalyzerView.ByteFormatter;
import zendelio.datamodel.*;

class ElfAnalyzerViewTest {

    static final String VIEW_ID = "zendelio.ElfAnalyzerView";
    static IProject alpha;
    static IProject beta;
    IWorkbenchPage page;
    IViewPart explorer;
    ElfAnalyzerView view;

    static String settings(String artifact) {
        // A single Debug configuration whose artifact is <artifact>.elf, so alpha builds
        // Debug/alpha.elf.
        return "configurations=Debug\nDebug.artifactName=" + artifact + "\nDebug.artifactExtension=elf\n";
    }

    @BeforeAll
    static void builds() throws Exception {
        alpha = Fixture.project("alpha", settings("alpha"), Fixture.C_NATURE);
        Fixture.gcc(alpha, "Debug", "alpha");
        beta = Fixture.project("beta", settings("beta"), Fixture.C_NATURE);
        Fixture.gcc(beta, "Debug", "beta");
    }

    @BeforeEach
    void openViews() throws Exception {
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        view = (ElfAnalyzerView) page.showView(VIEW_ID);
        explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER);
    }

    void select(Object element) {
        ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(element));
    }

    void select(Object element, String shownPath) throws Exception {
        select(element);
        Fixture.waitForShown(view, shownPath);
    }

    String label() {
        return Fixture.<Label>field(view, "pathLabel").getText();
    }

    Table table() {
        // The table is the first child of the tab's composite, because MemUsageComposite creates
        // only the viewer's table inside it.
        return (Table) Fixture.<Composite>field(view, "memUsageComp").getChildren()[0];
    }

    Tree tree() {
        Composite details = Fixture.field(view, "memDetailsComp");
        // Expands every level first so that section and symbol items exist when the test reads
        // them.
        Fixture.<TreeViewer>field(details, "viewer").expandAll();
        return (Tree) details.getChildren()[0];
    }

    String cell(String region, int column) {
        // Finds the row whose first column is the region name; a missing region makes get throw.
        return Arrays.stream(table().getItems()).filter(i -> i.getText().equals(region)).findFirst().get().getText(column);
    }

    IAction pin() {
        // The pin is taken to be the first item on the view's toolbar.
        return ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().getItems()[0]).getAction();
    }

    @Test
    void pluginStartsWithItsBundledTools() throws Exception {
        assertNotNull(Activator.getDefault());
        assertTrue(BuildDataProviderElf.runTool(Activator.getObjdumpPath(), "--version").get(0).contains("objdump"));
        assertTrue(BuildDataProviderElf.runTool(Activator.getAddr2LinePath(), "--version").get(0).contains("addr2line"));
    }

    @Test
    void showViewOpensTabsAndPinAndTellsAnalytics() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        ILogListener listener = (status, plugin) -> log.add(status.getMessage());
        Platform.addLogListener(listener);
        // The view is closed and reopened while the listener is attached, so its opening event is
        // logged where the test can see it.
        Fixture.pump(500);
        page.hideView(view);
        view = (ElfAnalyzerView) page.showView(VIEW_ID);
        Fixture.waitFor(() -> log.contains("Analytics event CubeIDE_viewBuildAnalyzer"), "the view-opened event");
        Platform.removeLogListener(listener);
        // The table sits in its tab composite, which sits in the tab folder, hence the two
        // getParent calls.
        TabFolder tabs = (TabFolder) table().getParent().getParent();
        assertEquals("Memory Regions", tabs.getItem(0).getText());
        assertEquals("Memory Details", tabs.getItem(1).getText());
        assertTrue(pin() instanceof IgnoreSelectionChangedAction);
    }

    @Test
    void selectingAProjectFolderOrFileShowsTheProjectsBuild() throws Exception {
        select(alpha, "/alpha/Debug/alpha.elf");
        // FLASH with origin 0x08000000 and length 0x10000 shows end 0x0800ffff and size 64 KB.
        assertEquals("0x08000000 0x0800ffff 64 KB", cell("FLASH", 1) + " " + cell("FLASH", 2) + " " + cell("FLASH", 3));
        assertEquals("68 B", cell("RAM", 5)); // counter (.data) and buffer (.bss)
        TreeItem text = tree().getItem(0).getItem(0);
        assertEquals("FLASH .text", tree().getItem(0).getText() + " " + text.getText());
        assertTrue(Arrays.stream(text.getItems()).anyMatch(symbol -> symbol.getText().equals("main")));
        // A folder or a source file of a project also leads to that project's Debug artifact.
        select(beta.getFolder("Debug"), "/beta/Debug/beta.elf");
        select(alpha.getFile("main.c"), "/alpha/Debug/alpha.elf");
    }

    @Test
    void selectingAnElfOrMapFileShowsThatBuild() throws Exception {
        // Builds a second elf and map pair in another folder, so the selected files differ from
        // the project's Debug artifact.
        Fixture.gcc(alpha, "other", "alt");
        select(alpha.getFile("other/alt.map"), "/alpha/other/alt.map");
        assertEquals("68 B", cell("RAM", 5)); // regions of the map, sections of alt.elf beside it
        select(alpha.getFile("other/alt.elf"), "/alpha/other/alt.elf");
    }

    @Test
    void pinnedViewIgnoresSelections() throws Exception {
        select(alpha, "/alpha/Debug/alpha.elf");
        // setChecked does not call run, so the test calls run itself to stop the view handling
        // selections.
        pin().setChecked(true);
        pin().run();
        select(beta);
        // Waits long enough for a handled selection to have replaced alpha's path.
        Fixture.pump(1000);
        pin().setChecked(false);
        pin().run();
        // After unpinning, the label still shows alpha, so beta's selection was neither applied
        // nor replayed.
        assertTrue(label().contains("/alpha/Debug/alpha.elf"));
    }

    @Test
    void aBuildReloadsTheChangedArtifact() throws Exception {
        select(alpha, "/alpha/Debug/alpha.elf");
        String used = cell("FLASH", 5);
        // Recompiles with BIG defined and expects a different FLASH used value once the build
        // makes the view reload.
        Fixture.gcc(alpha, "Debug", "alpha", "-DBIG");
        Fixture.build();
        Fixture.waitFor(() -> !used.equals(cell("FLASH", 5)), "reload after the build");
    }

    @Test
    void aBrokenFileClearsTheViewAndABuildFillsItAgain() throws Exception {
        // A .elf and a .map that hold only text: objdump exits with an error on the first, and the
        // second has no Memory Configuration heading, so both loads throw.
        for (IFile broken : new IFile[] { Fixture.write(beta.getFile("x.elf"), "text"), Fixture.write(beta.getFile("y.map"), "text") }) {
            select(alpha, "/alpha/Debug/alpha.elf");
            select(broken);
            // A failed load empties the path label and both tabs rather than keeping alpha's data.
            Fixture.waitFor(() -> label().isEmpty(), "cleared view");
            assertEquals(0, table().getItemCount() + tree().getItemCount());
            // Deleting the file keeps it from affecting the next case and the final build.
            broken.delete(true, null);
        }
        // Changing beta's source and building must bring beta's artifact into the emptied view
        // without any new selection.
        Fixture.write(beta.getFile("main.c"), Fixture.MAIN_C + "\n");
        Fixture.build();
        Fixture.waitFor(() -> label().contains("/beta/Debug/beta.elf"), "the built project's artifact in the empty view");
    }

    @Test
    void sizeFormatMenuChangesEverySize() throws Exception {
        select(alpha, "/alpha/Debug/alpha.elf");
        Menu menu = table().getMenu();
        // The Show event makes the MenuManager create its items, which do not exist before the
        // menu is shown.
        menu.notifyListeners(SWT.Show, new Event());
        for (String[] format : new String[][] { { "Hex", "0x10000" }, { "Bytes", "65536" }, { "Human", "64 KB" } }) {
            Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(format[0])).findFirst().get()
                    .notifyListeners(SWT.Selection, new Event());
            // The table and the tree's FLASH row both change, because the two tabs share one
            // formatter.
            assertEquals(format[1], cell("FLASH", 3));
            assertEquals(format[1], tree().getItem(0).getText(3));
        }
    }

    @Test
    void byteFormatterBoundAndNegativeHex() {
        ByteFormatter formatter = new ByteFormatter();
        // Below 1024 the value stays in bytes with its sign kept; at 1024 the unit becomes KB, and
        // 1536 = 1.5 × 1024 gives 1.5 KB.
        assertEquals("1023 B -1023 B 1 KB 1.5 KB", formatter.format(1023) + " " + formatter.format(-1023) + " "
                + formatter.format(1024) + " " + formatter.format(1536));
        formatter.setShowState(ByteFormatter.ShowState.HEX);
        // Hex puts the sign before the 0x prefix rather than printing a two's complement.
        assertEquals("-0x10 0x10", formatter.format(-16) + " " + formatter.format(16));
    }

    @Test
    void usedBytesCountInitialisedDataStoredInFlash() throws Exception {
        BuildData data = new BuildData(alpha.getFile("none.elf"));
        // The providers are lambdas that fill the lists directly, so compute runs without reading
        // any files.
        data.addProvider(d -> d.getDataModel().addAll(Arrays.asList(new MemoryRegion("FLASH", 0x08000000, 0x10000),
                new MemoryRegion("RAM", 0x20000000, 0x2000))));
        data.addProvider(d -> d.getSections().addAll(Arrays.asList(
                new Section(".text", 0x08000000, 0x08000000, 0x100, "CONTENTS, ALLOC, LOAD, READONLY, CODE"),
                new Section(".data", 0x20000000, 0x08000100, 0x10, "CONTENTS, ALLOC, LOAD, DATA"),
                new Section(".bss", 0x20000010, 0x08000110, 0x40, "ALLOC"),
                new Section(".debug_info", 0, 0, 0x500, "CONTENTS, READONLY, DEBUGGING, OCTETS"))));
        // Trace: FLASH holds .text (0x100) by run address and .data (0x10) by load address, while
        // .bss is not LOAD and .debug_info is not ALLOC, so FLASH uses 0x110 and lists only .text;
        // RAM holds .data and .bss by run address, 0x10 + 0x40 = 0x50.
        data.compute();
        MemoryRegion flash = data.getDataModel().get(0);
        assertEquals(0x110, flash.getUsed());
        assertEquals(0x10000 - 0x110, flash.getFree());
        assertEquals(1, flash.getSections().size());
        assertEquals(0x50, data.getDataModel().get(1).getUsed());
    }

    @Test
    void buildDataIsEqualOnlyForTheSameUnchangedFile() throws Exception {
        IFile file = Fixture.write(alpha.getFile("same.elf"), "one");
        BuildData data = new BuildData(file);
        assertTrue(data.isEqual(file));
        // A different file is unequal even though it exists.
        assertFalse(data.isEqual(alpha.getFile("Debug/alpha.elf")));
        // Rewriting the file changes its modification stamp, so the same IFile no longer counts as
        // equal.
        Fixture.write(file, "rebuilt");
        assertFalse(data.isEqual(file));
    }
}

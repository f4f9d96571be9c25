package zendelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zendelio.ElfAnalyzerView.ByteFormatter;
import zendelio.datamodel.BuildData;
import zendelio.datamodel.BuildDataProviderElf;
import zendelio.datamodel.MemoryRegion;
import zendelio.datamodel.Section;

/** The Build Analyzer view in the workbench, driven through the Project Explorer. */
class ElfAnalyzerViewTest {

    static final String VIEW_ID = "zendelio.ElfAnalyzerView";

    private static IProject alpha;
    private static IProject beta;

    private IWorkbenchPage page;
    private IViewPart explorer;
    private ElfAnalyzerView view;

    static String settings(String artifact) {
        return "configurations=Debug\nDebug.artifactName=" + artifact + "\nDebug.artifactExtension=elf\n";
    }

    @BeforeAll
    static void builds() throws Exception {
        Fixture.noAutoBuild();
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

    private void select(Object element, String shownPath) throws Exception {
        ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(element));
        Fixture.waitFor(() -> label().contains(shownPath + "  ("), shownPath);
    }

    private String label() {
        try {
            return Fixture.<Label>field(view, "pathLabel").getText();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Table table() throws Exception {
        return (Table) Fixture.<Composite>field(view, "memUsageComp").getChildren()[0];
    }

    private Tree tree() throws Exception {
        Composite details = Fixture.field(view, "memDetailsComp");
        Fixture.<TreeViewer>field(details, "viewer").expandAll();
        return (Tree) details.getChildren()[0];
    }

    private String cell(String region, int column) throws Exception {
        for (TableItem item : table().getItems()) {
            if (item.getText(0).equals(region)) {
                return item.getText(column);
            }
        }
        return null;
    }

    private IAction pin() {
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
        Fixture.pump(500);
        page.hideView(view);
        view = (ElfAnalyzerView) page.showView(VIEW_ID);
        Platform.removeLogListener(listener);
        TabFolder tabs = (TabFolder) table().getParent().getParent();
        assertEquals("Memory Regions", tabs.getItem(0).getText());
        assertEquals("Memory Details", tabs.getItem(1).getText());
        assertTrue(pin() instanceof IgnoreSelectionChangedAction);
        assertTrue(log.contains("Analytics event CubeIDE_viewBuildAnalyzer"), log.toString());
    }

    @Test
    void selectingAProjectFolderOrFileShowsTheProjectsBuild() throws Exception {
        select(alpha, "/alpha/Debug/alpha.elf");
        assertEquals(Arrays.asList("FLASH", "0x08000000", "0x0800ffff", "64 KB"),
                Arrays.asList(cell("FLASH", 0), cell("FLASH", 1), cell("FLASH", 2), cell("FLASH", 3)));
        // counter (.data) and buffer (.bss)
        assertEquals("68 B", cell("RAM", 5));
        TreeItem flash = tree().getItem(0);
        assertEquals("FLASH", flash.getText());
        assertEquals(".text", flash.getItem(0).getText());
        assertTrue(Arrays.stream(flash.getItem(0).getItems()).anyMatch(symbol -> symbol.getText().equals("main")));
        select(beta.getFolder("Debug"), "/beta/Debug/beta.elf");
        select(alpha.getFile("main.c"), "/alpha/Debug/alpha.elf");
    }

    @Test
    void selectingAnElfOrMapFileShowsThatBuild() throws Exception {
        Fixture.gcc(alpha, "other", "alt");
        select(alpha.getFile("other/alt.map"), "/alpha/other/alt.map");
        // the regions come from the map, the sections from alt.elf beside it
        assertEquals("68 B", cell("RAM", 5));
        select(alpha.getFile("other/alt.elf"), "/alpha/other/alt.elf");
    }

    @Test
    void pinnedViewIgnoresSelectionsAndBuilds() throws Exception {
        select(alpha, "/alpha/Debug/alpha.elf");
        String used = cell("FLASH", 5);
        pin().setChecked(true);
        pin().run();
        try {
            ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(beta));
            Fixture.gcc(alpha, "Debug", "alpha", "-DBIG");
            Fixture.build();
            Fixture.pump(1000);
            assertTrue(label().contains("/alpha/Debug/alpha.elf"));
            assertEquals(used, cell("FLASH", 5));
        } finally {
            pin().setChecked(false);
            pin().run();
            Fixture.gcc(alpha, "Debug", "alpha");
        }
    }

    @Test
    void aBuildReloadsTheChangedArtifact() throws Exception {
        select(alpha, "/alpha/Debug/alpha.elf");
        String used = cell("FLASH", 5);
        try {
            Fixture.gcc(alpha, "Debug", "alpha", "-DBIG");
            Fixture.build();
            Fixture.waitFor(() -> {
                try {
                    return !used.equals(cell("FLASH", 5));
                } catch (Exception e) {
                    return false;
                }
            }, "reload after the build");
        } finally {
            Fixture.gcc(alpha, "Debug", "alpha");
        }
    }

    @Test
    void aBrokenFileClearsTheViewAndABuildFillsItAgain() throws Exception {
        IFile elf = Fixture.write(beta.getFile("x.elf"), "not an ELF file");
        IFile map = Fixture.write(beta.getFile("y.map"), "not a linker map");
        try {
            for (IFile broken : new IFile[] { elf, map }) {
                select(alpha, "/alpha/Debug/alpha.elf");
                ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(broken));
                Fixture.waitFor(() -> label().isEmpty(), "cleared view");
                assertEquals(0, table().getItemCount());
                assertEquals(0, tree().getItemCount());
            }
            // an empty view loads the artifact of the project that was built
            Fixture.write(beta.getFile("main.c"), Fixture.MAIN_C + "\n");
            Fixture.build();
            Fixture.waitFor(() -> label().contains("/beta/Debug/beta.elf"), "beta loaded by the build");
        } finally {
            elf.delete(true, null);
            map.delete(true, null);
        }
    }

    @Test
    void sizeFormatMenuChangesEverySize() throws Exception {
        select(alpha, "/alpha/Debug/alpha.elf");
        Menu menu = table().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        for (String[] format : new String[][] { { "Hex", "0x10000" }, { "Bytes", "65536" }, { "Human", "64 KB" } }) {
            MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(format[0])).findFirst().get();
            item.notifyListeners(SWT.Selection, new Event());
            assertEquals(format[1], cell("FLASH", 3));
            assertEquals(format[1], tree().getItem(0).getText(3));
        }
        menu.notifyListeners(SWT.Hide, new Event());
    }

    @Test
    void byteFormatterBoundAndNegativeHex() {
        ByteFormatter formatter = new ByteFormatter();
        assertEquals("1023 B", formatter.format(1023));
        assertEquals("-1023 B", formatter.format(-1023));
        assertEquals("1 KB", formatter.format(1024));
        assertEquals("1.5 KB", formatter.format(1536));
        formatter.setShowState(ByteFormatter.ShowState.HEX);
        assertEquals("-0x10", formatter.format(-16));
        assertEquals("0x10", formatter.format(16));
    }

    @Test
    void usedBytesCountInitialisedDataStoredInFlash() throws Exception {
        BuildData data = new BuildData(alpha.getFile("none.elf"));
        data.addProvider(d -> d.getDataModel().addAll(Arrays.asList(new MemoryRegion("FLASH", 0x08000000, 0x10000),
                new MemoryRegion("RAM", 0x20000000, 0x2000))));
        data.addProvider(d -> d.getSections().addAll(Arrays.asList(
                new Section(".text", 0x08000000, 0x08000000, 0x100, "CONTENTS, ALLOC, LOAD, READONLY, CODE"),
                new Section(".data", 0x20000000, 0x08000100, 0x10, "CONTENTS, ALLOC, LOAD, DATA"),
                new Section(".bss", 0x20000010, 0x08000110, 0x40, "ALLOC"),
                new Section(".debug_info", 0, 0, 0x500, "CONTENTS, READONLY, DEBUGGING, OCTETS"))));
        data.compute();
        MemoryRegion flash = data.getDataModel().get(0);
        MemoryRegion ram = data.getDataModel().get(1);
        assertEquals(0x110, flash.getUsed());
        assertEquals(0x10000 - 0x110, flash.getFree());
        assertEquals(1, flash.getSections().size());
        assertEquals(0x50, ram.getUsed());
        assertEquals(2, ram.getSections().size());
    }

    @Test
    void buildDataIsEqualOnlyForTheSameUnchangedFile() throws Exception {
        IFile file = Fixture.write(alpha.getFile("same.elf"), "one");
        BuildData data = new BuildData(file);
        assertTrue(data.isEqual(file));
        assertFalse(data.isEqual(alpha.getFile("Debug/alpha.elf")));
        Fixture.write(file, "rebuilt");
        assertFalse(data.isEqual(file));
        file.delete(true, null);
    }
}

/*
 * Checks that the view follows CDT's C model and C editors to a project's build artifact, and that
 * a symbol in the Memory Details tree opens its source line. Two projects are built once: gamma
 * gets an executable and also a static library holding its main.o, and delta gets only an
 * executable, so switching between them always changes the shown path. show passes a selection
 * straight to the view's selectionChanged and waits until the expected path is displayed.
 */
package zendelio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.eclipse.cdt.core.model.*;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.*;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.*;

class CSourceAndModelTest {

    static IProject gamma;
    static IProject delta;
    IWorkbenchPage page;
    ElfAnalyzerView view;

    @BeforeAll
    static void builds() throws Exception {
        gamma = Fixture.project("gamma", ElfAnalyzerViewTest.settings("gamma"), Fixture.C_NATURE);
        Fixture.gcc(gamma, "Debug", "gamma");
        // main.o is compiled for Thumb and archived into libgamma.a, which gives the project's
        // archive container an entry.
        Fixture.run(gamma, "arm-none-eabi-gcc", "-mthumb", "-c", "main.c", "-o", "Debug/main.o");
        Fixture.run(gamma, "arm-none-eabi-ar", "rcs", "Debug/libgamma.a", "Debug/main.o");
        delta = Fixture.project("delta", ElfAnalyzerViewTest.settings("delta"), Fixture.C_NATURE);
        Fixture.gcc(delta, "Debug", "delta");
    }

    @BeforeEach
    void openView() throws Exception {
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        view = (ElfAnalyzerView) page.showView(ElfAnalyzerViewTest.VIEW_ID);
    }

    void show(Object element, String path) throws Exception {
        view.selectionChanged(page.showView(IPageLayout.ID_PROJECT_EXPLORER), new TreeSelection(new TreePath(new Object[] { element })));
        Fixture.waitForShown(view, path);
    }

    @Test
    void workingInACSourceShowsItsProjectsBuild() throws Exception {
        show(delta, "/delta/Debug/delta.elf");
        ITextEditor editor = (ITextEditor) IDE.openEditor(page, gamma.getFile("main.c"));
        // Selecting text in gamma's main.c while delta is shown must switch the view to gamma's
        // ELF.
        editor.selectAndReveal(20, 5);
        Fixture.waitForShown(view, "/gamma/Debug/gamma.elf");
    }

    @Test
    void cModelElementsLeadToTheirArtifact() throws Exception {
        ICProject project = CoreModel.getDefault().getCModel().getCProject("gamma");
        String elf = "/gamma/Debug/gamma.elf";
        String library = "/gamma/Debug/libgamma.a";
        // Each pair holds a selected element and the artifact expected for it: the project, its
        // binaries and a source element lead to the ELF, and the archives lead to the library.
        Object[][] cases = { { project, elf }, { project.getBinaryContainer().getBinaries()[0], elf },
                { project.getBinaryContainer(), elf }, { project.getArchiveContainer().getArchives()[0], library },
                { project.getArchiveContainer(), library }, { new CoreModel.CElement(gamma.getFile("main.c"), project), elf } };
        for (Object[] selected : cases) {
            // Showing delta first turns every case into a change, so waitForShown cannot pass on a
            // path that was already displayed.
            show(delta, "/delta/Debug/delta.elf");
            show(selected[0], (String) selected[1]);
        }
    }

    @Test
    void doubleClickingASymbolOpensItsSourceLine() throws Exception {
        show(gamma, "/gamma/Debug/gamma.elf");
        // Reaches the private viewer inside the memDetailsComp field to get at the tree items.
        TreeViewer viewer = Fixture.field(Fixture.field(view, "memDetailsComp"), "viewer");
        viewer.expandAll();
        Event doubleClick = new Event();
        // Picks the main symbol under the first region's first section.
        doubleClick.item = Arrays.stream(viewer.getTree().getItem(0).getItem(0).getItems())
                .filter(symbol -> symbol.getText().equals("main")).findFirst().get();
        // A DefaultSelection event on the tree is how SWT reports a double-click, and the
        // TreeViewer turns it into its double-click event.
        viewer.getTree().notifyListeners(SWT.DefaultSelection, doubleClick);
        ITextEditor editor = (ITextEditor) page.getActiveEditor();
        assertEquals("main.c", editor.getEditorInput().getName());
        // Editor lines count from zero, hence MAIN_LINE - 1.
        assertEquals(Fixture.MAIN_LINE - 1, ((ITextSelection) editor.getSelectionProvider().getSelection()).getStartLine());
    }
}

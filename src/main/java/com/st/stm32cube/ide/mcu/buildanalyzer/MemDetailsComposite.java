/*
 * Shows a build's memory as a three-level tree. The content provider takes the BuildData's regions
 * as roots, each region's sections as their children and each section's symbols below those, and a
 * ColumnTexts subclass fills name, run address, load address and size for each row. setInput keeps
 * the BuildData as well as passing it to the viewer, because the double-click handler needs it
 * later: it finds the ELF of that build, runs addr2line on the clicked symbol's address and opens
 * the reported workspace file at that line through a short-lived text marker.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.ide.IDE;

import zendelio.Activator;
import zendelio.ElfAnalyzerView.ByteFormatter;
import zendelio.datamodel.BuildData;
import zendelio.datamodel.BuildDataProviderElf;
import zendelio.datamodel.MemoryRegion;
import zendelio.datamodel.Section;
import zendelio.datamodel.Symbol;

/**
 * The "Memory Details" tab: the tree region > section > symbol. Double-clicking a symbol opens its
 * source line.
 */
public class MemDetailsComposite extends Composite {

    private static final String[] COLUMNS = { "Name", "Run address", "Load address", "Size" };

    private final TreeViewer viewer;
    private final IViewSite site;
    private BuildData buildData;

    public MemDetailsComposite(Composite parent, int style, Display display, IViewSite site, ByteFormatter formatter) {
        super(parent, style);
        this.site = site;
        setLayout(new FillLayout());
        viewer = new TreeViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
        Tree tree = viewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        for (String name : COLUMNS) {
            TreeColumn column = new TreeColumn(tree, SWT.LEFT);
            column.setText(name);
            column.setWidth(name.equals("Name") ? 250 : 120);
        }
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // Any other input, null included, gives an empty tree rather than an error.
                return input instanceof BuildData ? ((BuildData) input).getDataModel().toArray() : new Object[0];
            }

            @Override
            public Object[] getChildren(Object element) {
                if (element instanceof MemoryRegion) {
                    return ((MemoryRegion) element).getSections().toArray();
                }
                return element instanceof Section ? ((Section) element).getSymbols().toArray() : new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                // Parents are not tracked; the tree is only built downwards from getElements.
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Builds the child array just to count it, so a region without sections or a
                // section without symbols shows no expand arrow.
                return getChildren(element).length > 0;
            }
        });
        viewer.setLabelProvider(new ColumnTexts(formatter) {
            @Override
            String[] texts(Object element) {
                if (element instanceof MemoryRegion) {
                    MemoryRegion region = (MemoryRegion) element;
                    // A region has no load address, so that cell stays blank; sizes go through the
                    // shared formatter, so a change of size format reaches both tabs.
                    return new String[] { region.getName(), hex(region.getStart()), "", formatter.format(region.getSize()) };
                }
                if (element instanceof Section) {
                    Section section = (Section) element;
                    // Run and load address differ for initialised data, e.g. .data runs at
                    // 0x20000000 but is stored at 0x08000100.
                    return new String[] { section.getName(), hex(section.getAddress()), hex(section.getLoadAddress()), formatter.format(section.getSize()) };
                }
                // Anything that is neither a region nor a section is taken to be a Symbol, the
                // only other type getChildren returns.
                Symbol symbol = (Symbol) element;
                return new String[] { symbol.getName(), hex(symbol.getAddress()), "", formatter.format(symbol.getSize()) };
            }
        });
        viewer.addDoubleClickListener(event -> {
            Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            if (element instanceof Symbol) {
                openSource((Symbol) element);
            }
        });
    }

    public void setInput(BuildData data) {
        // Kept for openSource, which needs the ELF file of the build being shown.
        buildData = data;
        viewer.setInput(data);
    }

    public void refresh() {
        viewer.refresh();
    }

    /**
     * Opens the source line that addr2line gives for the symbol's address. A symbol without line
     * information ("??:0", "??:?") opens nothing.
     */
    private void openSource(Symbol symbol) {
        try {
            // The address goes to addr2line as bare hex without 0x, e.g. 8000000 for 0x08000000,
            // and the ELF is the one of the same base name, so this also works when a .map was
            // selected.
            List<String> lines = BuildDataProviderElf.runTool(Activator.getAddr2LinePath(), "-e",
                    buildData.getFile("elf").getLocation().toOSString(), Long.toHexString(symbol.getAddress()));
            // Only the first output line is read; it has the form path:line.
            String location = lines.get(0);
            // lastIndexOf leaves any earlier colon, such as a Windows drive letter, in the path
            // part.
            int colon = location.lastIndexOf(':');
            // "main.c:12 (discriminator 1)" carries the line before the blank
            int line = Integer.parseInt(location.substring(colon + 1).split(" ")[0]);
            // Maps the absolute path to a workspace file, or to null when no project contains it.
            IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(location.substring(0, colon)));
            if (file == null || line <= 0) {
                return;
            }
            // The marker carries the line so openEditor reveals it, and it is deleted straight
            // after so no marker stays on the file.
            IMarker marker = file.createMarker(IMarker.TEXT);
            marker.setAttribute(IMarker.LINE_NUMBER, line);
            IDE.openEditor(site.getPage(), marker);
            marker.delete();
        } catch (Exception e) {
            // No line information, or the source is not in the workspace: nothing to open.
        }
    }
}

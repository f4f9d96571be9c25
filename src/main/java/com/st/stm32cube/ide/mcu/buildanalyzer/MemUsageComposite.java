/*
 * Lists one table row per memory region with its start, last address, size, free and used bytes
 * and usage percentage, the sizes formatted by the ByteFormatter shared with the Memory Details
 * tab. A context menu offers the three size formats and hands the choice to the view's
 * setShowState; refresh makes the viewer ask for the cell texts again, so the rows show the
 * formatter's current state.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import zendelio.ElfAnalyzerView;
import zendelio.ElfAnalyzerView.ByteFormatter;
import zendelio.ElfAnalyzerView.ByteFormatter.ShowState;
import zendelio.datamodel.MemoryRegion;

/**
 * The "Memory Regions" tab: a row per memory region, with a context menu for the size format.
 */
public class MemUsageComposite extends Composite {

    private static final String[] COLUMNS = { "Region", "Start address", "End address", "Size", "Free", "Used", "Usage (%)" };

    private final TableViewer viewer;

    public MemUsageComposite(Composite parent, int style, ElfAnalyzerView view, ByteFormatter formatter) {
        super(parent, style);
        setLayout(new FillLayout());
        viewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        for (String name : COLUMNS) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(name);
            column.setWidth(110);
        }
        // ArrayContentProvider takes the List passed to setInput and makes one row per element.
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new ColumnTexts(formatter) {
            @Override
            String[] texts(Object element) {
                MemoryRegion region = (MemoryRegion) element;
                // End is the last address: start 0x08000000 with size 0x10000 shows 0x0800ffff.
                // Usage has two decimals, so 0x110 used of 0x10000 shows 0.42 %.
                return new String[] { region.getName(), hex(region.getStart()), hex(region.getEnd()),
                        formatter.format(region.getSize()), formatter.format(region.getFree()),
                        formatter.format(region.getUsed()), String.format("%.2f %%", region.getUsage()) };
            }
        });

        MenuManager menu = new MenuManager();
        for (ShowState state : new ShowState[] { ShowState.HUMAN, ShowState.BYTES, ShowState.HEX }) {
            // The label is the enum name in title case: HUMAN gives Human, BYTES gives Bytes and
            // HEX gives Hex.
            menu.add(new Action(state.name().charAt(0) + state.name().substring(1).toLowerCase()) {
                @Override
                public void run() {
                    view.setShowState(state);
                }
            });
        }
        // The menu is attached to this table only; the Memory Details tree has no size menu of its
        // own.
        table.setMenu(menu.createContextMenu(table));
    }

    public void setInput(List<MemoryRegion> regions) {
        viewer.setInput(regions);
    }

    public void refresh() {
        viewer.refresh();
    }
}

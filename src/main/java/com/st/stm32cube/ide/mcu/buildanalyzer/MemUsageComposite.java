package com.st.stm32cube.ide.mcu.buildanalyzer;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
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
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new RegionLabelProvider(formatter));

        MenuManager menu = new MenuManager();
        for (ShowState state : new ShowState[] { ShowState.HUMAN, ShowState.BYTES, ShowState.HEX }) {
            menu.add(new Action(state.name().charAt(0) + state.name().substring(1).toLowerCase()) {
                @Override
                public void run() {
                    view.setShowState(state);
                }
            });
        }
        table.setMenu(menu.createContextMenu(table));
    }

    public void setInput(List<MemoryRegion> regions) {
        viewer.setInput(regions);
    }

    public void refresh() {
        viewer.refresh();
    }

    private static class RegionLabelProvider extends LabelProvider implements ITableLabelProvider {
        private final ByteFormatter formatter;

        RegionLabelProvider(ByteFormatter formatter) {
            this.formatter = formatter;
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            MemoryRegion region = (MemoryRegion) element;
            String[] texts = { region.getName(), String.format("0x%08x", region.getStart()),
                    String.format("0x%08x", region.getEnd()), formatter.format(region.getSize()),
                    formatter.format(region.getFree()), formatter.format(region.getUsed()),
                    String.format("%.2f %%", region.getUsage()) };
            return texts[columnIndex];
        }
    }
}

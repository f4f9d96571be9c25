/*
 * Supplies table and tree cells one row at a time: getColumnText asks the subclass's texts for the
 * whole row and returns the requested column, and no column has an image.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import zendelio.ElfAnalyzerView.ByteFormatter;

/**
 * The column texts of a row of either tab, its sizes through the view's shared ByteFormatter.
 */
abstract class ColumnTexts extends LabelProvider implements ITableLabelProvider {

    final ByteFormatter formatter;

    ColumnTexts(ByteFormatter formatter) {
        this.formatter = formatter;
    }

    abstract String[] texts(Object element);

    static String hex(long address) {
        // Pads to eight hex digits, so 0x8000000 shows as 0x08000000; a wider value prints in
        // full.
        return String.format("0x%08x", address);
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        return texts(element)[columnIndex];
    }
}

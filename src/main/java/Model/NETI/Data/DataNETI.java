/*
 * Gives the NETI model its own data type on top of DataTableAffy. Every override shown passes its
 * arguments unchanged to the superclass and returns its result, so opening, closing, row
 * selection, deletion, merging, filtering and cell values and colours all behave as in the parent
 * table.
 */
package Model.NETI.Data;

import Data.DataTableAffy;

import java.awt.Color;

public class DataNETI extends DataTableAffy {
	
	public void openData() {
		super.openData();
	}

    public void closeData() {
    	super.closeData();
    }    
    
    protected void RowSelected(int row) {
    	super.RowSelected(row);
    }
    
    protected void RowsDeleted(boolean[] bSelected) {
    	super.RowsDeleted(bSelected);
    }

    protected void RowsMerged(boolean[] bSelected) {
    	super.RowsMerged(bSelected);
    }

    public void ApplyFilterOnRows(boolean[] bSelected) {
    	super.ApplyFilterOnRows(bSelected);
    }

    public Object CellValue(int row, int column) {
    	return super.CellValue(row, column);
    }
    
    public Color CellColor(int row, int column, Color defaultColor) {
    	return super.CellColor(row, column, defaultColor);
    }
    
    public String CellColour(int row, int column) {
    	return super.CellColour(row, column);
    }
}

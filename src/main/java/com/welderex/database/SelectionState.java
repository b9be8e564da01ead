package com.welderex.database;

/**
 * Generic class to show selection action
 */
public class SelectionState {

    /**
     * For the case the element is not selected
     */
    public static final Integer INVALID_ID = -1;

    /**
     * Zero value
     */
    public static final Integer ZERO_ID = 0;
    /**
     * One value
     */
    public static final Integer ONE_ID = 1;

    /**
     * If an element is selected
     */
    private boolean selected;

    /**
     * selected position for the element
     */
    private int selectedPosition;


    /**
     * Id for the selected element
     */
    private Integer selectedId;


    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }



    public void setSelectedId(Integer selectedId) {
        this.selectedId = selectedId;
    }

    /**
     * This changes only the flag. Position and id are left as they were, so callers keep all three
     * consistent.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    /**
     * Returns null until setSelectedId is called. Compare with INVALID_ID, ZERO_ID or ONE_ID using
     * equals, since all of them are boxed Integers.
     */
    public Integer getSelectedId() {
        return selectedId;
    }


    public boolean isSelected() {
        return selected;
    }
}

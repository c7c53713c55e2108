/*
 * Callback asking its receiver to show the tab at tabIndex.
 */
package ir.velvirex.galritro_GUI.Listenter;

public interface OnChangeTab {
    void setTab(int tabIndex);
}

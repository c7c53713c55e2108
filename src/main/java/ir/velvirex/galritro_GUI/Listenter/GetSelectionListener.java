package ir.velvirex.galritro_GUI.Listenter;

import java.util.List;

import ir.velvirex.galritro_Model.DateModel;

/**
 * Receives the days picked on the calendar, from the start day to the end day inclusive. A single
 * day gives a one-element list.
 */
public interface GetSelectionListener {
    void OnDateSelectListener(List<DateModel> dateModels);
}

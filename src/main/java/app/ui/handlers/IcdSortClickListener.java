package app.ui.handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.RadioButton;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.ui.screen.SearchICDScreen;
import com.renvorio.mdcoder.util.CodeListUtil;

/**
 * Handler for the sort dialog confirm button on the ICD search screen.
 * <p>
 * When {@code useSavedOrder} is set, the sort type comes from the saved
 * setting instead of the dialog radio buttons.
 */
public class IcdSortClickListener implements DialogInterface.OnClickListener {

    private final SearchICDScreen screen;
    private final boolean useSavedOrder;

    public IcdSortClickListener(SearchICDScreen screen, boolean useSavedOrder) {
        this.screen = screen;
        this.useSavedOrder = useSavedOrder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Dialog sortDialog = (Dialog) dialog;

        // Starts from the saved type, so with useSavedOrder set only the direction is read from
        // the dialog.
        int sortCodesBy = screen.settingsManager.getOrderCodesType();

        if (!useSavedOrder) {
            // Checking "by code" gives type 1; any other choice gives 0.
            sortCodesBy = ((RadioButton)sortDialog.findViewById(R.id.radio_sort_by_code)).isChecked() ? 1 : 0;
        }

        boolean sortAsc = !((RadioButton)sortDialog.findViewById(R.id.radio_sort_descending)).isChecked();

        screen.settingsManager.setOrderCodesType(sortCodesBy);
        screen.settingsManager.setOrderCodesAsc(sortAsc);
        screen.settingsManager.savePersistantState();

        // The selection is always saved before any reordering.
        screen.saveCurrentScreenSelection();

        // In imo mode, the settings are still saved and the list refreshed, but
        // codeResults keeps its order.
        if (!screen.imoEnabled) {
            // Three-argument form; the favorites screens also pass useCategories.
            CodeListUtil.sortCodes(screen.codeResults, sortCodesBy, sortAsc);
        }

        screen.refreshCheckboxes();
        screen.refreshListViewData();
    }
}

/*
 * Shows eight colour filter presets and keeps exactly one selected, starting with the first
 * ("Normal"). Each FilterCell ties a preset's icon, label and button to three per-channel levels.
 * A click moves the selection, swaps the icons and colours, and sends the three gamma values to
 * the listener. filterLevelToValue turns each level into a value. The getters return the same
 * values for the current selection, so a caller can read the initial state, which the constructor
 * never emits.
 */
package com.obrorex.app.omiStudio.ui.moment.preview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ColorFilterSelectView  extends RelativeLayout {
    Context context;

    /**
     * One preset: the views that show it, the r/g/b levels given to filterLevelToValue, and the
     * drawables for its unselected and selected states.
     */
    class FilterCell {
        FilterCell(String nameArg, ImageView imgArg, TextView textArg, Button btnArg, int rLevelArg, int gLevelArg, int bLevelArg, int unselectedResArg, int selectedResArg) {
            name = nameArg;
            imageView = imgArg;
            textView = textArg;
            button = btnArg;
            rLevel = rLevelArg;
            gLevel = gLevelArg;
            bLevel = bLevelArg;
            resUnselect = unselectedResArg;
            resSelected = selectedResArg;
        }

        /**
         * Swaps both the icon drawable and the label colour, so the two always change together.
         */
        void setSelected(boolean selected) {
            if (selected) {
                imageView.setImageResource(resSelected);
                textView.setTextColor(Color.parseColor("#F5AA2D"));
            } else {
                imageView.setImageResource(resUnselect);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        ImageView imageView;
        TextView textView;
        Button button;
        int rLevel;
        int gLevel;
        int bLevel;
        int resUnselect;
        int resSelected;

        String name;
    }

    /**
     * Order of addition here sets the index; index 0 is the default selection.
     */
    ArrayList<FilterCell> filterCells;
    /**
     * Never null after construction; the click handler and the getters read it without checks.
     */
    FilterCell selectedCell;

    ColorFilterSelectListener listener;

    interface ColorFilterSelectListener {
        void colorFilterChanged(double rGamma, double gGamma, double bGamma);
    }

    public ColorFilterSelectView(Context c, ColorFilterSelectListener l) {
        super(c);
        context = c;
        listener = l;

        inflate(context, R.layout.view_color_filter_select, this);

        filterCells = new ArrayList<>();

        // Levels 0, 0, 0 map to -1.0 on every channel.
        FilterCell cell = new FilterCell("Normal", (ImageView) findViewById(R.id.imgFilterNormal),
                                                   (TextView) findViewById(R.id.tvFilterNormal),
                                                   (Button) findViewById(R.id.btnFilterNormal), 0, 0, 0, R.drawable.ic_normal, R.drawable.ic_normal_select);
        filterCells.add(cell);
        cell.button.setOnClickListener(onFilterClicked);

        cell = new FilterCell("Ivory", (ImageView) findViewById(R.id.imgFilterIvory),
                                       (TextView) findViewById(R.id.tvFilterIvory),
                                       (Button) findViewById(R.id.btnFilterIvory), 1, 1, 1, R.drawable.ic_ivory, R.drawable.ic_ivory_select);
        filterCells.add(cell);
        cell.button.setOnClickListener(onFilterClicked);

        cell = new FilterCell("Bright", (ImageView) findViewById(R.id.imgFilterBright),
                                       (TextView) findViewById(R.id.tvFilterBright),
                                       (Button) findViewById(R.id.btnFilterBright), 2, 2, 2, R.drawable.ic_bright, R.drawable.ic_bright_select);
        filterCells.add(cell);
        cell.button.setOnClickListener(onFilterClicked);

        cell = new FilterCell("Warm", (ImageView) findViewById(R.id.imgFilterWarm),
                                       (TextView) findViewById(R.id.tvFilterWarm),
                                       (Button) findViewById(R.id.btnFilterWarm), 2, 1, 0, R.drawable.ic_warm, R.drawable.ic_warm_select);
        filterCells.add(cell);
        cell.button.setOnClickListener(onFilterClicked);

        cell = new FilterCell("Magenta", (ImageView) findViewById(R.id.imgFilterMagenta),
                                            (TextView) findViewById(R.id.tvFilterMagenta),
                                            (Button) findViewById(R.id.btnFilterMagenta), 2, 0, 0, R.drawable.ic_magenta, R.drawable.ic_magenta_select);
        filterCells.add(cell);
        cell.button.setOnClickListener(onFilterClicked);

        cell = new FilterCell("Navy", (ImageView) findViewById(R.id.imgFilterNavy),
                                            (TextView) findViewById(R.id.tvFilterNavy),
                                            (Button) findViewById(R.id.btnFilterNavy), 0, 1, 2, R.drawable.ic_navy, R.drawable.ic_navy_select);
        filterCells.add(cell);
        cell.button.setOnClickListener(onFilterClicked);

        cell = new FilterCell("Orchid", (ImageView) findViewById(R.id.imgFilterOrchid),
                                            (TextView) findViewById(R.id.tvFilterOrchid),
                                            (Button) findViewById(R.id.btnFilterOrchid), 2, 0, 2, R.drawable.ic_orchid, R.drawable.ic_orchid_select);
        filterCells.add(cell);
        cell.button.setOnClickListener(onFilterClicked);

        cell = new FilterCell("Sapphire", (ImageView) findViewById(R.id.imgFilterSapphire),
                                    (TextView) findViewById(R.id.tvFilterSapphire),
                                    (Button) findViewById(R.id.btnFilterSapphire), 0, 0, 2, R.drawable.ic_sapphire, R.drawable.ic_sapphire_select);
        filterCells.add(cell);
        cell.button.setOnClickListener(onFilterClicked);

        // Marks the first preset as selected without calling the listener.
        selectedCell = filterCells.get(0);
        selectedCell.setSelected(true);
    }

    /**
     * Drops the listener; clicks then still move the selection, but emitFilterValueChanged returns
     * early.
     */
    void releaseResource() {
        listener = null;
    }

    void updateUi() {

    }

    View.OnClickListener onFilterClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is matched against each cell's button by equals to find its cell.
            FilterCell clickedCell = null;
            for (FilterCell cell : filterCells) {
                if (cell.button.equals(v)) {
                    clickedCell = cell;
                    break;
                }
            }
            // Re-clicking the selected preset does nothing: no analytics event and no callback.
            if (clickedCell.equals(selectedCell) == true)
                return;
            // Analytics failures are swallowed so they never block the selection change.
            try {
                AppSystem.getMixpanel().track("Moment customize page", (new JSONObject()).put("Action", "filter")
                        .put("name", selectedCell.name));
            } catch (Exception e) {
            }
            // The old cell is cleared before the new one is marked, so only one cell shows as
            // selected.
            selectedCell.setSelected(false);
            selectedCell = clickedCell;
            selectedCell.setSelected(true);
            emitFilterValueChanged();
        }
    };

    /**
     * Each getter maps the current cell's level through filterLevelToValue, giving the same value
     * the listener last received.
     */
    public double getRGamma() { return filterLevelToValue(selectedCell.rLevel); }
    public double getGGamma() { return filterLevelToValue(selectedCell.gLevel); }
    public double getBGamma() { return filterLevelToValue(selectedCell.bLevel); }

    /**
     * Sends all three channel values together; Sapphire (0, 0, 2), for example, sends -1.0, -1.0
     * and 0.6.
     */
    void emitFilterValueChanged() {
        if (null == listener)
            return;
        double rGamma = filterLevelToValue(selectedCell.rLevel);
        double gGamma = filterLevelToValue(selectedCell.gLevel);
        double bGamma = filterLevelToValue(selectedCell.bLevel);
        listener.colorFilterChanged(rGamma, gGamma, bGamma);
    }

    /**
     * Level 0 gives -1.0 and level 1 gives 0.75. Every other level, including 2 and any negative,
     * gives 0.6.
     */
    double filterLevelToValue(int level) {
        double value;
        if (level == 0) {
            value = -1.0;
        } else if (level == 1) {
            value = 0.75;
        } else {
            value = 0.6;
        }
        return value;
    }
}

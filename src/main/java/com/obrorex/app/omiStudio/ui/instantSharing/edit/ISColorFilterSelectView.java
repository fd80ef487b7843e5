/*
 * Eight-cell color filter picker that turns each named preset into three per-channel gamma values.
 * Every FilterCell holds r, g and b levels from 0 to 2; filterLevelToValue maps a level to a
 * gamma, and valueToFilterLevel maps a gamma back to a level. The owner first calls setCurrentRGB
 * to record the starting gammas and setSelectedCell to highlight the preset that matches them.
 * Until a cell is selected, taps are ignored. A tap on a different cell moves the highlight,
 * tracks an analytics event and passes the new cell's three gammas to the listener.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.edit;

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

public class ISColorFilterSelectView extends RelativeLayout {

    Context context;

    /**
     * Filled once in the constructor, in display order; each cell's button is what identifies the
     * cell on click.
     */
    ArrayList<FilterCell> filterCells;
    /**
     * Null until setSelectedCell finds a match; the gamma getters and emitFilterValueChanged read
     * it without a check, so it must be set before they are called.
     */
    FilterCell selectedCell;
    ColorFilterSelectListener listener;

    // 初始化时，系统的原始滤镜是没有的，但两个滤镜改变时，应该返回改变前的系统原始滤镜值来恢复滤镜画面
    int initRLevel, initGLevel, initBLevel;

    interface ColorFilterSelectListener {
        void colorFilterChanged(double rGamma, double gGamma, double bGamma);
    }

    /**
     * One preset: its views, its channel levels, and the image resources for its unselected and
     * selected states.
     */
    class FilterCell {
        String name;
        ImageView imageView;
        TextView textView;
        Button button;

        // r,g,b: 0 = level2, 大 -1 gamma
        // 1 = level1, 中 0.75 gamma
        // 2 = level0, 小 0.6 gamma
        int rLevel;
        int gLevel;
        int bLevel;

        int resUnselect;
        int resSelected;

        FilterCell(String name, ImageView imageView, TextView textView, Button button, int rLevel, int gLevel, int bLevel, int unselect, int selected) {
            this.name = name;
            this.imageView = imageView;
            this.textView = textView;
            this.button = button;
            this.rLevel = rLevel;
            this.gLevel = gLevel;
            this.bLevel = bLevel;
            this.resUnselect = unselect;
            this.resSelected = selected;
        }

        /**
         * Only repaints the cell; the caller must keep selectedCell in step.
         */
        void setSelected(boolean selected) {
            if (selected) {
                imageView.setImageResource(resSelected);
                textView.setTextColor(Color.parseColor("#F5AA2D"));
            } else {
                imageView.setImageResource(resUnselect);
                textView.setTextColor(Color.WHITE);
            }
        }
    }

    public ISColorFilterSelectView(Context context, final ColorFilterSelectListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        View.inflate(context, R.layout.view_instant_sharing_color_filter, this);

        // The level triples are all distinct, so at most one cell matches any r, g, b combination;
        // for example, Warm is 2,1,0 and Navy is 0,1,2.
        filterCells = new ArrayList<>();
        FilterCell filterCell = new FilterCell("Normal", (ImageView)findViewById(R.id.imgFilterNormal), (TextView)findViewById(R.id.tvFilterNormal), (Button) findViewById(R.id.btnFilterNormal), 0, 0, 0, R.drawable.ic_normal, R.drawable.ic_normal_select);
        filterCells.add(filterCell);
        filterCell.button.setOnClickListener(onFilterClicked);

        filterCell = new FilterCell("Ivory", (ImageView)findViewById(R.id.imgFilterIvory), (TextView)findViewById(R.id.tvFilterIvory), (Button) findViewById(R.id.btnFilterIvory), 1, 1, 1, R.drawable.ic_ivory, R.drawable.ic_ivory_select);
        filterCells.add(filterCell);
        filterCell.button.setOnClickListener(onFilterClicked);

        filterCell = new FilterCell("Bright", (ImageView)findViewById(R.id.imgFilterBright), (TextView)findViewById(R.id.tvFilterBright), (Button) findViewById(R.id.btnFilterBright), 2, 2, 2, R.drawable.ic_bright, R.drawable.ic_bright_select);
        filterCells.add(filterCell);
        filterCell.button.setOnClickListener(onFilterClicked);

        filterCell = new FilterCell("Warm", (ImageView)findViewById(R.id.imgFilterWarm), (TextView)findViewById(R.id.tvFilterWarm), (Button) findViewById(R.id.btnFilterWarm), 2, 1, 0, R.drawable.ic_warm, R.drawable.ic_warm_select);
        filterCells.add(filterCell);
        filterCell.button.setOnClickListener(onFilterClicked);

        filterCell = new FilterCell("Magenta", (ImageView)findViewById(R.id.imgFilterMagenta), (TextView)findViewById(R.id.tvFilterMagenta), (Button) findViewById(R.id.btnFilterMagenta), 2, 0, 0, R.drawable.ic_magenta, R.drawable.ic_magenta_select);
        filterCells.add(filterCell);
        filterCell.button.setOnClickListener(onFilterClicked);

        filterCell = new FilterCell("Navy", (ImageView)findViewById(R.id.imgFilterNavy), (TextView)findViewById(R.id.tvFilterNavy), (Button) findViewById(R.id.btnFilterNavy), 0, 1, 2, R.drawable.ic_navy, R.drawable.ic_navy_select);
        filterCells.add(filterCell);
        filterCell.button.setOnClickListener(onFilterClicked);

        filterCell = new FilterCell("Orchid", (ImageView)findViewById(R.id.imgFilterOrchid), (TextView)findViewById(R.id.tvFilterOrchid), (Button) findViewById(R.id.btnFilterOrchid), 2, 0, 2, R.drawable.ic_orchid, R.drawable.ic_orchid_select);
        filterCells.add(filterCell);
        filterCell.button.setOnClickListener(onFilterClicked);

        filterCell = new FilterCell("Sapphire", (ImageView)findViewById(R.id.imgFilterSapphire), (TextView)findViewById(R.id.tvFilterSapphire), (Button) findViewById(R.id.btnFilterSapphire), 0, 0, 2, R.drawable.ic_sapphire, R.drawable.ic_sapphire_select);
        filterCells.add(filterCell);
        filterCell.button.setOnClickListener(onFilterClicked);
    }

    void releaseResource() {
        listener = null;
    }

    void updateUi() {
    }

    View.OnClickListener onFilterClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FilterCell cell = null;
            // Finds the tapped cell by comparing each cell's button with the clicked view.
            for (FilterCell c : filterCells) {
                if (c.button.equals(view)) {
                    cell = c;
                    break;
                }
            }

            // Taps before setSelectedCell, while the editor is still preparing, are ignored.
            if (selectedCell == null || cell.equals(selectedCell))
                return;

            try {
                // Any exception from building or sending the analytics event is ignored, so the
                // filter change still goes ahead.
                AppSystem.getMixpanel().track("Instant Sharing customize page", new JSONObject().put("Action", "filter").put("name", selectedCell.name));
            } catch (Exception e) {
            }

            // The old cell is unhighlighted before the reference is replaced; otherwise it would
            // stay highlighted.
            selectedCell.setSelected(false);
            selectedCell = cell;
            selectedCell.setSelected(true);

            emitFilterValueChanged();
        }
    };

    /**
     * Gammas of the current preset; Warm, for instance, gives 0.6, 0.75 and -1.
     */
    public double getRGamma() {
        return filterLevelToValue(selectedCell.rLevel);
    }

    public double getGGamma() {
        return filterLevelToValue(selectedCell.gLevel);
    }

    public double getBGamma() {
        return filterLevelToValue(selectedCell.bLevel);
    }

    /**
     * Starting values pass through the level mapping, so they come back rounded to the three known
     * gammas: a start value of 0.5 is stored as level 2 and returned as 0.6.
     */
    public double getInitRGamma() {
        return filterLevelToValue(initRLevel);
    }

    public double getInitGGamma() {
        return filterLevelToValue(initGLevel);
    }

    public double getInitBGamma() {
        return filterLevelToValue(initBLevel);
    }

    /**
     * Only stores the starting gammas as levels; no cell or listener is touched.
     */
    public void setCurrentRGB(double r, double g, double b) {
        initRLevel = valueToFilterLevel(r);
        initGLevel = valueToFilterLevel(g);
        initBLevel = valueToFilterLevel(b);
    }

    /**
     * Highlights the cell whose levels equal the converted values; if none matches, selectedCell
     * keeps its old value, and a previous highlight is never cleared here.
     */
    public void setSelectedCell(double r, double g, double b) {
        for (FilterCell fc : filterCells) {
            if (fc.rLevel == valueToFilterLevel(r) && fc.gLevel == valueToFilterLevel(g) && fc.bLevel == valueToFilterLevel(b)) {
                selectedCell = fc;
                selectedCell.setSelected(true);
            }
        }
    }

    /**
     * Does nothing after releaseResource has dropped the listener.
     */
    void emitFilterValueChanged() {
        if (listener == null)
            return;
        double r = filterLevelToValue(selectedCell.rLevel);
        double g = filterLevelToValue(selectedCell.gLevel);
        double b = filterLevelToValue(selectedCell.bLevel);
        listener.colorFilterChanged(r, g, b);
    }

    /**
     * Any level other than 0 or 1 yields 0.6, so out-of-range levels act like level 2.
     */
    double filterLevelToValue(int level) {
        if (level == 0)
            return -1;
        else if (level == 1)
            return 0.75;
        else
            return 0.6;
    }

    /**
     * Uses exact double equality: only -1 and 0.75 map to levels 0 and 1, and every other value,
     * such as 0.6, 0.7 or NaN, becomes level 2.
     */
    int valueToFilterLevel(double value) {
        if (value == -1)
            return 0;
        else if (value == 0.75)
            return 1;
        else
            return 2;
    }
}

/*
 * Replaces the Spinner's dropdown with a searchable dialog. performClick builds a search box, a
 * category spinner filled from each model's category metadata, a count label and a scrolling list.
 * A refresh runnable rebuilds the list whenever the category or the query changes, and tapping a
 * row calls setSelection and closes the dialog. The models map supplies names, categories and
 * price text for the adapter's item ids; items without a spec are still shown, filed under
 * "other".
 */
package com.pellerio.gptimage2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

final class ModelPickerSpinner extends Spinner {
    /**
     * Keyed by model id, which must equal String.valueOf of the adapter items for a lookup to find
     * a spec.
     */
    final LinkedHashMap<String, ApiConfig.ModelSpec> models;

    ModelPickerSpinner(Context context, LinkedHashMap<String, ApiConfig.ModelSpec> models) {
        super(context);
        this.models = models;
        setMinimumHeight(dpToPixels(48));
        setContentDescription("选择模型，可按分类和名称查找");
    }

    /**
     * Example at density 2.0: 48 dp gives 96.5, which is truncated to 96 px. Adding 0.5 makes the
     * cast round to the nearest pixel.
     */
    private int dpToPixels(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Returns true without calling super, so the platform dropdown never opens. A new dialog and
     * new views are built on every tap.
     */
    @Override public boolean performClick() {
        android.widget.LinearLayout container = new android.widget.LinearLayout(getContext());
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        container.setPadding(dpToPixels(12), dpToPixels(8), dpToPixels(12), dpToPixels(12));
        container.setBackgroundColor(Color.rgb(12, 24, 17));
        EditText query = new EditText(getContext());
        query.setSingleLine(true);
        query.setTextSize(16);
        query.setTextColor(Color.rgb(233, 244, 237));
        query.setHintTextColor(Color.rgb(158, 181, 167));
        query.setHint("搜索模型名称");
        query.setMinimumHeight(dpToPixels(48));
        query.setPadding(dpToPixels(12), dpToPixels(10), dpToPixels(12), dpToPixels(10));
        query.setBackground(InteractionEffects.createFocusBackground(getContext(), Color.rgb(17, 33, 24), Color.rgb(41, 68, 52), Color.rgb(0, 230, 118)));
        container.addView(query);
        Spinner categorySpinner = new Spinner(getContext());
        // The "" key stands for all categories. The linked map keeps the order in which categories
        // are first seen and merges repeats; for a repeated id the label from the last model put
        // overwrites earlier ones.
        LinkedHashMap<String, String> categories = new LinkedHashMap<String, String>();
        categories.put("", "全部分类");
        for (int index = 0; index < getCount(); index++) {
            ApiConfig.ModelSpec spec = models.get(String.valueOf(getItemAtPosition(index)));
            if (spec != null) categories.put(spec.json.optString("category", "other"), spec.json.optString("categoryLabel", "其他系列"));
        }
        // These ids line up with the adapter labels, so one spinner position indexes both.
        String[] categoryIds = categories.keySet().toArray(new String[0]);
        categorySpinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>(categories.values())) {
            private View styleItem(View view) {
                TextView item = (TextView) view;
                item.setTextColor(0xffe9f4ed);
                item.setBackgroundColor(0xff112118);
                item.setTextSize(14);
                item.setMinimumHeight(dpToPixels(48));
                item.setPadding(dpToPixels(12), dpToPixels(8), dpToPixels(12), dpToPixels(8));
                return view;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) { return styleItem(super.getDropDownView(position, convertView, parent)); }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return styleItem(super.getView(position, convertView, parent)); }
        });
        categorySpinner.setContentDescription("模型分类，点击选择");
        container.addView(categorySpinner, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(52)));
        TextView countLabel = createLabel("", 12, Color.rgb(158, 181, 167));
        container.addView(countLabel);
        ScrollView scrollView = new ScrollView(getContext());
        android.widget.LinearLayout modelList = new android.widget.LinearLayout(getContext());
        modelList.setOrientation(android.widget.LinearLayout.VERTICAL);
        scrollView.addView(modelList);
        // The list height clamps screenHeightDp minus 260 into 120 to 340 dp. A 640 dp screen
        // gives 340, a 500 dp screen gives 240, and a 300 dp screen gives 120.
        container.addView(scrollView, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(Math.max(120, Math.min(340, getResources().getConfiguration().screenHeightDp - 260)))));
        AlertDialog dialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("选择创作模型")
                .setView(container)
                .setNegativeButton("关闭", null)
                .create();
        // Rebuilds the model list from the selected category and the search text.
        Runnable refresh = () -> {
            modelList.removeAllViews();
            // Math.max guards against INVALID_POSITION (-1) before anything is selected, and falls
            // back to the all-categories entry.
            String categoryId = categoryIds[Math.max(0, categorySpinner.getSelectedItemPosition())];
            String normalized = query.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
            int visibleCount = 0;
            for (int index = 0; index < getCount(); index++) {
                String id = String.valueOf(getItemAtPosition(index));
                ApiConfig.ModelSpec spec = models.get(id);
                String name = spec == null ? id : spec.displayName;
                String category = spec == null ? "other" : spec.json.optString("category", "other");
                // The category filter runs first. Then a case-insensitive substring match on name
                // or id is applied; an empty query matches every model.
                if (!categoryId.isEmpty() && !categoryId.equals(category)) continue;
                if (!name.toLowerCase(java.util.Locale.ROOT).contains(normalized) && !id.toLowerCase(java.util.Locale.ROOT).contains(normalized)) continue;
                android.widget.LinearLayout row = new android.widget.LinearLayout(getContext());
                row.setOrientation(android.widget.LinearLayout.VERTICAL);
                row.setPadding(dpToPixels(4), dpToPixels(4), dpToPixels(4), dpToPixels(4));
                row.setMinimumHeight(dpToPixels(72));
                row.addView(createLabel(name, 16, Color.rgb(233, 244, 237)));
                // Models whose controls have durationPoints show the resolution-and-duration
                // pricing text, and the others show their fixed points. The suffix is "/秒" for
                // per_second billing and "/次" otherwise; for example, 30 points billed per_second
                // reads "30 积分/秒" after the category label. Models without a spec get an empty
                // line.
                String rule = spec == null ? "" : spec.json.optString("categoryLabel", "其他系列") + " · "
                        + (spec.json.optJSONObject("controls") != null && spec.json.optJSONObject("controls").has("durationPoints")
                        ? "按分辨率与时长计价" : spec.points + " 积分") + ("per_second".equals(spec.billingMode) ? "/秒" : "/次");
                row.addView(createLabel(rule, 12, Color.rgb(164, 243, 188)));
                // The row matching the spinner's current selection gets the highlighted background
                // and border.
                boolean selected = index == getSelectedItemPosition();
                row.setBackground(InteractionEffects.createRippleBackground(getContext(), selected ? 0xff1c3b29 : 0xff112118, selected ? 0xff00e676 : Color.TRANSPARENT, 0xff00e676, 12));
                row.setSelected(selected);
                // The index is copied into a local so the click lambda captures this row's
                // position.
                int position = index;
                row.setOnClickListener(view -> {
                    setSelection(position);
                    dialog.dismiss();
                });
                InteractionEffects.applyPressAnimator(row);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemParams.bottomMargin = dpToPixels(8);
                modelList.addView(row, itemParams);
                visibleCount++;
            }
            countLabel.setText(visibleCount == 0 ? "没有匹配模型，请调整分类或搜索词" : visibleCount + " 个可用模型");
        };
        categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { refresh.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // Window styling and the button color are applied on show, because the dialog's buttons
        // exist only once it is shown.
        dialog.setOnShowListener(d -> {
            android.view.Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(InteractionEffects.createRoundedShape(getContext(), 0xff0c1811, 0xff294434, 16));
                window.setWindowAnimations(0);
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xff00e676);
            InteractionEffects.animateScaleIn(container);
        });
        // Resets the container after the scale-in animation so it does not keep a changed state.
        dialog.setOnDismissListener(d -> InteractionEffects.resetView(container));
        // Fills the list once before showing; after that, the listeners keep it current.
        refresh.run();
        dialog.show();
        return true;
    }

    private TextView createLabel(String text, int size, int color) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setPadding(dpToPixels(12), dpToPixels(8), dpToPixels(12), dpToPixels(8));
        return label;
    }
}

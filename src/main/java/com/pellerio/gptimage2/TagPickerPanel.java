/*
 * Builds a picker dialog whose content depends on the mode string: static text pages for "presets"
 * and "help", and searchable, clickable lists for "language", "templates" and "vocabulary".
 * build() assembles the views and opens the dialog through the injected factory. renderItems()
 * then rebuilds the whole list from the catalog JSON whenever the search text, category or family
 * changes. Clicks write into the shared params object and call onChanged so the owner can refresh.
 * Language and template picks close the dialog, while vocabulary picks toggle in place and redraw.
 */
package com.pellerio.gptimage2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TagPickerPanel {
    /**
     * Lets the caller decide how the title and body become a shown dialog; build() keeps the
     * returned dialog only for the three list modes.
     */
    interface DialogFactory { Dialog createDialog(String title, LinearLayout body); }
    interface IndexListener { void onSelected(int position); }

    private final DialogBuilder ui; private final JSONObject catalog; private final JSONObject params; private final JSONObject modelInfo; private final String mode; private final Runnable onChanged; private final DialogFactory dialogFactory;
    /**
     * currentGroup and currentFamily select which catalog slice renderItems shows. visibleLimit is
     * the number of rows drawn, growing in steps of 40.
     */
    private Dialog dialog; private LinearLayout listLayout; private EditText searchInput; private Spinner categorySpinner; private Spinner familySpinner; private TextView statusText; private String currentGroup = "genre"; private String currentFamily = "常用"; private int visibleLimit = 40; private LinearLayout rootLayout;

    TagPickerPanel(DialogBuilder ui, JSONObject catalog, JSONObject params, JSONObject modelInfo, String mode, Runnable onChanged, DialogFactory dialogFactory) { this.ui = ui; this.catalog = catalog; this.params = params; this.modelInfo = modelInfo; this.mode = mode; this.onChanged = onChanged; this.dialogFactory = dialogFactory; }

    /**
     * True as soon as any category in the picks object holds at least one entry. It decides
     * whether applying a template needs confirmation first.
     */
    private boolean hasSelectedTags() { JSONObject picks = StylePicks.getOrCreatePicks(params); for (String key : StylePicks.CATEGORY_KEYS) if (picks.optJSONArray(key).length() > 0) return true; return false; }
    /**
     * The gender starts from the template and defaults to "auto". It becomes "duet" when the
     * prompt contains "male and female duet" in any letter case and the model lists "auto" among
     * its audioVocalGenders; for example, a template with gender "female" and the prompt "Pop,
     * Male and Female Duet" yields "duet". The value goes to both gender keys, and the picks are
     * then reinitialised with the same call clearStyles uses.
     */
    private void applyTemplate(JSONObject template) { StylePicks.putUnchecked(params, "prompt", template.optString("prompt")); StylePicks.putUnchecked(params, "instrumental", template.optBoolean("instrumental")); String gender = template.optString("gender", "auto"); if (template.optString("prompt").toLowerCase(Locale.ROOT).contains("male and female duet") && StylePicks.containsString(modelInfo.optJSONArray("audioVocalGenders"), "auto")) gender = "duet"; StylePicks.putUnchecked(params, "gender", gender); StylePicks.putUnchecked(params, "vocalGender", gender); StylePicks.initPicks(params); onChanged.run(); dialog.dismiss(); }
    /**
     * Any exception from the three branches is shown in statusText instead of escaping the click
     * handler. A template replaces the current prompt only after confirmation when a non-blank
     * prompt or any picked tag exists; the negative button does nothing.
     */
    private void onItemClicked(String id, JSONObject item, View ignored) { try { if (mode.equals("language")) { StylePicks.putUnchecked(params, "singingLanguage", id); onChanged.run(); dialog.dismiss(); } else if (mode.equals("templates")) { Runnable action = ()->applyTemplate(item); if (!params.optString("prompt").trim().isEmpty() || hasSelectedTags()) new AlertDialog.Builder(ui.activity).setTitle("应用曲风模板？").setMessage("替换当前风格和标签，主题与歌词保留。").setNegativeButton("保留", null).setPositiveButton("应用", (d,w)->action.run()).show(); else action.run(); } else { StylePicks.togglePick(params, catalog, currentGroup, id, modelInfo); onChanged.run(); renderItems(); } } catch (Exception error) { statusText.setText(error.getMessage()); } }
    private void showMore(View ignored) { visibleLimit += 40; renderItems(); }
    private void clearStyles(View ignored) { StylePicks.initPicks(params); onChanged.run(); renderItems(); }

    /**
     * The spinner position indexes CATEGORY_KEYS directly, so the label order in build() must
     * match that array. Clearing the search fires the TextWatcher, which renders once before
     * populateFamilies renders again.
     */
    private void onCategoryChanged(int position) { currentGroup = StylePicks.CATEGORY_KEYS[position]; currentFamily = "常用"; searchInput.setText(""); populateFamilies(); }
    /**
     * Reads the label rather than the position because the family options are rebuilt for each
     * group.
     */
    private void onFamilyChanged(int position) { currentFamily = String.valueOf(familySpinner.getSelectedItem()); visibleLimit = 40; renderItems(); }
    private void renderItems() {
        if (listLayout == null) return; listLayout.removeAllViews(); String query = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        // The item array depends on the mode. selected is read for currentGroup even outside
        // vocabulary mode, where it only feeds the counter text.
        JSONArray items = mode.equals("language") ? catalog.optJSONArray("languages") : mode.equals("templates") ? catalog.optJSONArray("templates") : catalog.optJSONObject("groups").optJSONArray(currentGroup); JSONArray selected = StylePicks.getOrCreatePicks(params).optJSONArray(currentGroup); boolean instrumental = params.optBoolean("instrumental");
        // The counter shows a maximum of 3 for vocal and instrument and 2 for the other groups,
        // for example "已选 1 / 2". This method only displays that limit.
        statusText.setText(mode.equals("language") ? "语种与方言作为演唱提示；歌词请使用对应文字，生成后试听确认。" : mode.equals("templates") ? "应用后保留主题和歌词，可继续修改风格。" : instrumental && currentGroup.equals("vocal") ? "纯音乐不使用人声，切回歌曲后恢复选择。" : "已选 " + selected.length() + " / " + (currentGroup.equals("vocal") || currentGroup.equals("instrument") ? 3 : 2) + " · 再次点击移除");
        int shown = 0, total = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            // The search covers label, value, prompt, description and family, so a keyword in any
            // of them matches.
            JSONObject item = items.optJSONObject(i); if (item == null) continue; String id = item.optString("id"), label = item.optString("label"); String searchable = label + " " + item.optString("value") + " " + item.optString("prompt") + " " + item.optString("description") + " " + item.optString("family");
            if (!query.isEmpty() && !searchable.toLowerCase(Locale.ROOT).contains(query)) continue;
            // Family filtering applies only to vocabulary mode with an empty query; a search
            // always covers the whole group.
            if (query.isEmpty() && mode.equals("vocabulary")) {
                // When the catalog has no "common" list for the group, the first 16 array
                // positions count as common. Null entries skipped above still use up positions.
                if (currentFamily.equals("常用")) { JSONArray common = catalog.optJSONObject("common").optJSONArray(currentGroup); if (!(common != null ? StylePicks.containsString(common, id) : i < 16)) continue; }
                else if (!currentFamily.equals("全部")) { JSONObject families = catalog.optJSONObject("families").optJSONObject(currentGroup); if (families == null || !StylePicks.containsString(families.optJSONArray(currentFamily), id)) continue; }
            }
            // total counts every match, even those beyond the limit, so the more-button can report
            // the rest. With 95 matches and a limit of 40, 40 rows appear and the button shows 55.
            // After one tap the limit is 80 and it shows 15.
            total++; if (shown >= visibleLimit) continue;
            // Language rows are marked against singingLanguage, which defaults to "auto". Template
            // rows are never marked selected.
            boolean sel = mode.equals("language") ? id.equals(params.optString("singingLanguage","auto")) : mode.equals("vocabulary") && StylePicks.containsString(selected, id); String desc = mode.equals("templates") ? "\n" + item.optString("description") : mode.equals("language") ? " · " + item.optString("family") : "";
            // Rows are disabled only for the vocal group in vocabulary mode while instrumental is
            // set. The listener captures this iteration's id and item.
            Button row = ui.createButton((sel ? "已选 · " : "") + label + desc, sel); row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); row.setSelected(sel); row.setEnabled(!instrumental || !mode.equals("vocabulary") || !currentGroup.equals("vocal")); ui.addSpaced(listLayout,row); shown++; row.setOnClickListener(v->onItemClicked(id,item,v));
        }
        if (total > shown) { Button more = ui.createButton("显示更多 · 还有 " + (total - shown) + " 项", false); more.setOnClickListener(this::showMore); ui.addSpaced(listLayout,more); }
        // The empty message also appears when the catalog has no array for the mode or group.
        if (shown == 0) ui.addSpaced(listLayout, ui.createText("没有匹配的选项，可换个关键词或直接补充音乐描述。", 14, ui.hintColor));
        // The clear button is appended after the list in vocabulary mode, even when no rows match.
        if (mode.equals("vocabulary")) { Button clear = ui.createButton("清空已选风格", false); clear.setOnClickListener(this::clearStyles); ui.addSpaced(listLayout,clear); }
    }

    private void populateFamilies() {
        // The two fixed entries come first, followed by the group's family names in the JSON key
        // order. Spinner positions are therefore offset by two from those keys.
        JSONObject families = catalog.optJSONObject("families").optJSONObject(currentGroup); ArrayList<String> options = new ArrayList<>(); options.add("常用"); options.add("全部"); if (families != null) { Iterator<String> it = families.keys(); while (it.hasNext()) options.add(it.next()); }
        familySpinner.setAdapter(new ArrayAdapter<String>(ui.activity, android.R.layout.simple_spinner_dropdown_item, options) { @Override public View getDropDownView(int p, View c, ViewGroup parent) { TextView v = (TextView)super.getDropDownView(p,c,parent); v.setTextColor(ui.textColor); v.setBackgroundColor(ui.fillColor); v.setMinHeight(ui.dp(48)); return v; } @Override public View getView(int p, View c, ViewGroup parent) { TextView v = (TextView)super.getView(p,c,parent); v.setTextColor(ui.textColor); v.setTextSize(16); return v; } });
        // Resets the family and renders directly instead of waiting for the spinner's selection
        // callback.
        familySpinner.setSelection(0); currentFamily = "常用"; renderItems();
    }
    private Spinner createSpinner(String[] values, IndexListener listener) {
        Spinner spinner = new Spinner(ui.activity); spinner.setMinimumHeight(ui.dp(48)); spinner.setBackground(ui.roundedBox(ui.fillColor)); spinner.setAdapter(new ArrayAdapter<String>(ui.activity, android.R.layout.simple_spinner_dropdown_item, values) { @Override public View getDropDownView(int p, View c, ViewGroup parent) { TextView v = (TextView)super.getDropDownView(p,c,parent); v.setTextColor(ui.textColor); v.setBackgroundColor(ui.fillColor); v.setMinHeight(ui.dp(48)); return v; } @Override public View getView(int p, View c, ViewGroup parent) { TextView v = (TextView)super.getView(p,c,parent); v.setTextColor(ui.textColor); v.setTextSize(16); return v; } });
        // Callbacks are dropped while searchInput is still null, because the handlers touch it and
        // the list views.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { if (searchInput != null) listener.onSelected(i); } @Override public void onNothingSelected(AdapterView<?> p) { } });
        return spinner;
    }

    /**
     * Must run once before the panel does anything else. It creates every view field that the
     * render and click methods use.
     */
    void build() {
        rootLayout = ui.createColumn();
        // The presets and help pages show fixed text only, and they return before the search,
        // status and list views exist.
        if (mode.equals("presets")) {
            LinearLayout body = ui.createColumn(); ui.addSpaced(body, ui.createTitle("音乐风格预设")); ui.addSpaced(body, ui.createText("音乐专属预设区已预留，待添加。", 16, ui.textColor)); ui.addSpaced(body, ui.createText("现在可用风格搭配选择曲风、情绪与乐器，或从曲风模板开始创作。", 14, ui.hintColor)); rootLayout.addView(ui.wrapInScroll(body)); dialogFactory.createDialog("音乐风格预设", rootLayout); return;
        }
        if (mode.equals("help")) {
            LinearLayout body = ui.createColumn(); String[][] sections = {{"从灵感开始","灵感创作：描述主题，模型自动作曲与填词。专业创作：填写歌词，用段落标签安排歌曲结构。切换方式保留原草稿。"},{"让风格有重点","先选1个主要曲风，搭配1–2种情绪和1–3种乐器。速度、语种与对唱是音乐描述提示，生成后请试听确认。"},{"歌词与方言","用 [Verse 1]、[Chorus]、[Bridge] 安排主歌、副歌与桥段。方言歌词使用对应文字；对唱可用 [Male Vocal]、[Female Vocal]、[Duet] 分段。"},{"生成与作品","确认当前模型和积分再生成；Suno每次两首。完成后在作品中试听、停止、保存到系统音乐目录。中断后刷新查询原任务，避免重复购买。"},{"音乐 Agent","可协助构思主题、搭配曲风、写歌词与检查冲突。对话按后台文本服务计费；方案须确认填入草稿，再由你点击生成音乐。"}};
            for (String[] section : sections) { ui.addSpaced(body, ui.createTitle(section[0])); ui.addSpaced(body, ui.createText(section[1], 14, ui.hintColor)); }
            rootLayout.addView(ui.wrapInScroll(body)); dialogFactory.createDialog("创作指南", rootLayout); return;
        }
        if (mode.equals("vocabulary")) {
            // These labels must stay in the same order as StylePicks.CATEGORY_KEYS because
            // onCategoryChanged maps positions straight into it.
            categorySpinner = createSpinner(new String[]{"流派","情绪","乐器","人声","速度"}, this::onCategoryChanged); ui.addSpaced(rootLayout, categorySpinner);
            familySpinner = createSpinner(new String[]{"常用","全部"}, this::onFamilyChanged); ui.addSpaced(rootLayout, familySpinner);
        }
        searchInput = ui.createEditText(mode.equals("language") ? "搜索语种、方言或英文名称" : mode.equals("templates") ? "搜索曲风模板" : "搜索中文或英文关键词", 1); searchInput.setSingleLine(true); searchInput.setContentDescription(searchInput.getHint()); ui.addSpaced(rootLayout, searchInput);
        // A height of 0 with weight 1 lets the scrolling list fill whatever space is left below
        // the fixed controls.
        statusText = ui.createText("", 13, ui.hintColor); ui.addSpaced(rootLayout, statusText); listLayout = ui.createColumn(); ScrollView scroll = ui.wrapInScroll(listLayout); LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1); scrollParams.topMargin = ui.dp(10); rootLayout.addView(scroll,scrollParams);
        // Every text change resets the limit to 40 and rebuilds the list.
        searchInput.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){visibleLimit=40;renderItems();} public void afterTextChanged(Editable s){}});
        // dialog must be assigned before any row click, because language and template clicks
        // dismiss it. Vocabulary mode renders through populateFamilies; the other modes render
        // directly.
        dialog = dialogFactory.createDialog(mode.equals("language") ? "演唱语种 / 方言" : mode.equals("templates") ? "曲风模板" : "风格搭配", rootLayout); if (mode.equals("vocabulary")) populateFamilies(); else renderItems();
    }
}

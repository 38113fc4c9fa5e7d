// Stands in for br.com.mauker.materialsearchview.MaterialSearchView (MaterialSearchView library): a search
// overlay with a query field, back, clear and voice buttons, and a list of history and suggestions over a
// dim background. History is kept in the SharedPreferences file "MaterialSearchView".
package br.com.mauker.materialsearchview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaterialSearchView extends FrameLayout {
    /** Both return true when they handled the query; a submit not handled closes the search. */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String query);
    }

    /** The request code of the voice search; the Activity's onActivityResult gets the words. */
    public static final int REQUEST_VOICE = 42;
    private static final String PREFS = "MaterialSearchView";
    private static final String HISTORY = "history";

    private static int maxHistoryResults = 10;

    private final View tint;
    private final EditText field;
    private final ImageButton clear;
    private final ImageButton voice;
    private final ArrayAdapter<String> rows;
    private final ListView list;
    private final List<String> suggestions = new ArrayList<>();
    private final SharedPreferences prefs;
    private OnQueryTextListener listener;
    private boolean open;
    private boolean keepHistory;
    private boolean animate;
    private boolean closeOnTintClick;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        setVisibility(GONE);

        tint = new View(context);
        tint.setBackgroundColor(Color.BLACK);
        tint.setAlpha(0.5f);
        tint.setOnClickListener(v -> {
            if (closeOnTintClick) {
                closeSearch();
            }
        });
        addView(tint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        field = new EditText(context) {
            @Override
            protected void onTextChanged(CharSequence text, int start, int before, int after) {
                super.onTextChanged(text, start, before, after);
                // TextView's own constructor sets its text before the buttons and list exist.
                if (list != null) {
                    textChanged(text.toString());
                }
            }
        };
        field.setHint(android.R.string.search_go);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setBackground(null);
        field.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                submit();
                return true;
            }
            return false;
        });
        ImageButton back = button(context, android.R.drawable.ic_menu_revert);
        back.setOnClickListener(v -> closeSearch());
        clear = button(context, android.R.drawable.ic_menu_close_clear_cancel);
        clear.setOnClickListener(v -> field.setText(""));
        voice = button(context, android.R.drawable.ic_btn_speak_now);
        voice.setOnClickListener(v -> listen());

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(back);
        bar.addView(field, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(clear);
        bar.addView(voice);

        rows = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        list = new ListView(context);
        list.setAdapter(rows);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        TypedValue background = new TypedValue();
        boolean themed = context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)
                && background.type >= TypedValue.TYPE_FIRST_COLOR_INT && background.type <= TypedValue.TYPE_LAST_COLOR_INT;
        panel.setBackgroundColor(themed ? background.data : Color.WHITE);
        panel.setClickable(true);
        panel.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        panel.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        textChanged("");
    }

    private static ImageButton button(Context context, int icon) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setBackground(null);
        return button;
    }

    private void textChanged(String text) {
        clear.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        voice.setVisibility(text.isEmpty() && host() != null ? VISIBLE : GONE);
        refresh();
        if (listener != null) {
            listener.onQueryTextChange(text);
        }
    }

    /** The list: history entries containing the text, most recent first, then the suggestions not among them. */
    private void refresh() {
        String text = field.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<String> shown = new ArrayList<>();
        for (String entry : history()) {
            if (entry.toLowerCase(Locale.ROOT).contains(text)) {
                shown.add(entry);
            }
        }
        for (String suggestion : suggestions) {
            if (!shown.contains(suggestion)) {
                shown.add(suggestion);
            }
        }
        rows.setNotifyOnChange(false);
        rows.clear();
        rows.addAll(shown);
        rows.notifyDataSetChanged();
    }

    /**
     * Here the history is a JSON array in SharedPreferences, read up to maxHistoryResults entries,
     * and data that does not parse is removed. The library keeps its history in a database behind
     * a content provider instead.
     */
    private List<String> history() {
        List<String> entries = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(prefs.getString(HISTORY, "[]"));
            for (int i = 0; i < saved.length() && entries.size() < maxHistoryResults; i++) {
                entries.add(saved.getString(i));
            }
        } catch (JSONException e) {
            prefs.edit().remove(HISTORY).apply();
        }
        return entries;
    }

    private void remember(String query) {
        List<String> entries = history();
        entries.remove(query);
        entries.add(0, query);
        while (entries.size() > maxHistoryResults) {
            entries.remove(entries.size() - 1);
        }
        prefs.edit().putString(HISTORY, new JSONArray(entries).toString()).apply();
    }

    private void submit() {
        String query = field.getText().toString().trim();
        if (query.isEmpty()) {
            return;
        }
        if (keepHistory) {
            remember(query);
            refresh();
        }
        if (listener == null || !listener.onQueryTextSubmit(query)) {
            closeSearch();
        }
    }

    private Activity host() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Starts speech recognition from the hosting Activity; a phone without it loses the button. */
    private void listen() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            host().startActivityForResult(intent, REQUEST_VOICE);
        } catch (ActivityNotFoundException e) {
            voice.setVisibility(GONE);
        }
    }

    private void keyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (show) {
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
    }

    /** Fades the view in or out when animating; a close hides it once the fade ends, unless reopened. */
    private void reveal(boolean in) {
        animate().cancel();
        if (!animate) {
            setAlpha(1f);
            setVisibility(in ? VISIBLE : GONE);
            return;
        }
        if (in) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(in ? 1f : 0f).setDuration(200).withEndAction(() -> {
            if (!open) {
                setVisibility(GONE);
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    /** How many history entries are kept and shown, for every search view. */
    public static void setMaxHistoryResults(int maxHistory) {
        maxHistoryResults = Math.max(0, maxHistory);
    }

    /** The alpha of the dim background behind the list, 0..1. */
    public void adjustTintAlpha(float alpha) {
        tint.setAlpha(Math.max(0f, Math.min(1f, alpha)));
    }

    public void setShouldKeepHistory(boolean keepHistory) {
        this.keepHistory = keepHistory;
    }

    public void setShouldAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setCloseOnTintClick(boolean closeOnTintClick) {
        this.closeOnTintClick = closeOnTintClick;
    }

    public void setInputType(int inputType) {
        field.setInputType(inputType);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        list.setOnItemLongClickListener(listener);
    }

    /** The text of the list row at position. */
    public String getSuggestionAtPosition(int position) {
        return rows.getItem(position);
    }

    /** Puts query in the field (reported as a change) and, when submit is set, submits it. */
    public void setQuery(CharSequence query, boolean submit) {
        field.setText(query);
        field.setSelection(field.length());
        if (submit) {
            submit();
        }
    }

    /**
     * Suggestions live only in this in-memory list and are lost with the view, whereas the library
     * stores them in its database alongside the history.
     */
    public void addSuggestion(String suggestion) {
        suggestions.add(suggestion);
        refresh();
    }

    public void clearSuggestions() {
        suggestions.clear();
        refresh();
    }

    public void clearHistory() {
        prefs.edit().remove(HISTORY).apply();
        refresh();
    }

    public boolean isOpen() {
        return open;
    }

    /** Shows the view with the list for the current text, and focuses the field. */
    public void openSearch() {
        if (open) {
            return;
        }
        open = true;
        refresh();
        reveal(true);
        field.requestFocus();
        keyboard(true);
    }

    public void closeSearch() {
        if (!open) {
            return;
        }
        open = false;
        clearFocus();
        reveal(false);
    }

    /** Takes the focus and the keyboard away from the field. */
    @Override
    public void clearFocus() {
        super.clearFocus();
        if (field != null) {
            keyboard(false);
            field.clearFocus();
        }
    }
}

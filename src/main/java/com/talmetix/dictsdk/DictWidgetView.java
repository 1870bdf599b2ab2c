/*
 * Builds the popup that shows a dictionary reply and binds it to that reply. Both the constructor
 * and refresh call inflateView, then bind either a successful reply (bindIntentLanguages,
 * exception null) or an error reply (bindResultIntent), reading language arrays, the search
 * language and translations from the intent's extras. The listener objects created here hold a
 * reference back to this view and use its package-private fields: spinner choices save preferences
 * and start new searches through DictSDK, and the secondary spinner shows the translation for the
 * chosen language. close empties the builder's container and clears DictSDK's widget reference.
 */
package com.talmetix.dictsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * The view with zoomed dictionary search
 */
class DictWidgetView {
    /**
     * Replaced on each refresh, so the listeners always act on the builder of the latest search.
     */
    DictViewBuilder builder;
    private View rootView;
    EditText titleField;
    TextView contentView;
    AppCompatSpinner primarySpinner, secondarySpinner;
    /**
     * Parallel arrays from the reply extras: secondaryTranslations[i] is the text shown for
     * secondaryLangs[i], and primaryLangs holds the codes behind the primary spinner's display
     * names.
     */
    String[] primaryLangs, secondaryLangs, secondaryTranslations;
    /**
     * Lower-cased language code from the reply's search_lang extra; it picks the primary spinner
     * entry and SearchClickListener passes it on.
     */
    String searchLang;
    private Button showDescButton;
    private ImageButton closeButton;
    private ImageButton settingsButton;

    private View.OnClickListener closeListener = new DismissClickListener(this),
            showDescListener = new SearchClickListener(this),
            settingsListener = new HandlerClickListener(this);
    AdapterView.OnItemSelectedListener primaryItemListener = new PrimaryLangSelectedListener(this);
    private AdapterView.OnItemSelectedListener secondaryItemListener = new SecondaryLangSelectedListener(this);

    /**
     * A single instance is kept, so the remove-then-add pair in the bind methods never attaches it
     * twice.
     */
    TextWatcher textWatcher = new TitleTextWatcher(this);

    DictWidgetView(DictViewBuilder builder, Intent intent, String exception){
        this.builder = builder;
        inflateView(this.builder.context);
        if (exception != null) {
            bindResultIntent(intent, exception);
        }
        else {
            bindIntentLanguages(intent);
        }
        // Only the constructor adds the view; refresh rebinds the view that is already in the
        // container.
        addToContainer(rootView);
    }

    private void inflateView(Context context){
        // The root view is inflated once per instance; later calls only look up the child views
        // again and reattach the same listeners.
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.dict_view, null);
        }
        showDescButton = rootView.findViewById(R.id.widget_show_desc);
        closeButton = rootView.findViewById(R.id.widget_close);
        settingsButton = rootView.findViewById(R.id.widget_settings);
        titleField = rootView.findViewById(R.id.widget_title);
        contentView = rootView.findViewById(R.id.widget_content);
        primarySpinner = rootView.findViewById(R.id.primary_spinn);
        secondarySpinner = rootView.findViewById(R.id.secondary_spinn);
        // In right-to-left layouts, the spinner arrow is swapped for a left-pointing icon.
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            ImageView arrow = rootView.findViewById(R.id.spin_arrow);
            arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_left));
        }

        closeButton.setOnClickListener(closeListener);
        showDescButton.setOnClickListener(showDescListener);
        settingsButton.setOnClickListener(settingsListener);
        // The dumps settings view opens the same handler screen as the settings button.
        rootView.findViewById(R.id.widget_dumps_settings).setOnClickListener(settingsListener);
    }

    private void bindIntentLanguages(Intent intent){
        Bundle bundle = intent.getExtras();

        // With no extras, only the title text is updated, and the spinners keep their previous
        // adapters.
        if (bundle != null) {
            builder.lang = bundle.getString("search_lang").toLowerCase();
            // The search language is saved as the primary preference, so the next builder starts
            // from it.
            LangPrefs.setPrimaryLang(builder.context, bundle.getString("search_lang").toLowerCase());
            primaryLangs = bundle.getStringArray("primaryLangs");
            secondaryLangs = bundle.getStringArray("secondaryLangs");
            secondaryTranslations = bundle.getStringArray("secondaryTranslations");

            // Both spinners show upper-cased display names from displayNames, while the arrays
            // keep the codes, which are looked up by position.
            ArrayAdapter<String> primaryLangsAdapter = new ArrayAdapter<>(builder.context, android.R.layout.simple_list_item_1,
                    displayNames(primaryLangs));
            ArrayAdapter<String> secondaryLangsAdapter = new ArrayAdapter<>(builder.context, android.R.layout.simple_list_item_1,
                    displayNames(secondaryLangs));
            primarySpinner.setAdapter(primaryLangsAdapter);
            secondarySpinner.setAdapter(secondaryLangsAdapter);
            secondarySpinner.setOnItemSelectedListener(secondaryItemListener);
            // The secondary selection prefers the device language, then the saved secondary
            // preference; for example, device language "de" with secondaryLangs {"en","de"}
            // selects index 1. If neither is offered, setSelection is not called.
            if (Arrays.asList(secondaryLangs).contains(Locale.getDefault().getLanguage()))
                secondarySpinner.setSelection(Arrays.asList(secondaryLangs).indexOf(Locale.getDefault().getLanguage()));
            else if (Arrays.asList(secondaryLangs).contains(LangPrefs.getSecondaryLang(builder.context))){
                secondarySpinner.setSelection(Arrays.asList(secondaryLangs).indexOf(LangPrefs.getSecondaryLang(builder.context)));
            }

            searchLang = bundle.getString("search_lang").toLowerCase();
            // Selects the primary entry by the position of searchLang in primaryLangs.
            primarySpinner.setSelection(Arrays.asList(primaryLangs).indexOf(searchLang));
            // The listener is detached here and restored one second later by
            // PrimaryListenerRestorer, so this programmatic selection is not handled as a user
            // choice, which would send another search request.
            primarySpinner.setOnItemSelectedListener(null);
            primarySpinner.postDelayed(new PrimaryListenerRestorer(this), 1000);
        }

        // Capitalises the first letter and lower-cases the rest, so "hELLO" becomes "Hello"; the
        // empty check keeps substring(0,1) from running on "".
        if (!builder.query.equals("")) {
            builder.query = builder.query.substring(0,1).toUpperCase() + builder.query.substring(1).toLowerCase();
        }
        titleField.setText(builder.query);

        titleField.removeTextChangedListener(textWatcher);
        titleField.addTextChangedListener(textWatcher);
        // The description button is shown only when the selected display name is "POLSKI" and
        // hidden otherwise; when nothing is selected, its visibility stays as it was.
        if (primarySpinner.getSelectedItem() != null) {
            if (!primarySpinner.getSelectedItem().equals("POLSKI")) {
                showDescButton.setVisibility(View.GONE);
            } else {
                showDescButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Binds an error reply: when the extras carry available_langs, they fill the primary spinner,
     * and when extras are present the secondary spinner is always emptied.
     */
    private void bindResultIntent(Intent intent, String exception){
        Bundle bundle = intent.getExtras();

        if (bundle != null){
            primaryLangs = bundle.getStringArray("available_langs");
            // Error replies carry no translations, so the secondary arrays are reset to empty.
            secondaryLangs = new String[0];
            secondaryTranslations = new String[0];
            if (primaryLangs != null) {
                ArrayAdapter<String> primaryLangsAdapter = new ArrayAdapter<>(builder.context, android.R.layout.simple_list_item_1, displayNames(primaryLangs));
                primarySpinner.setAdapter(primaryLangsAdapter);
                // Re-enables the title, which the no-dumps branch below may have disabled on an
                // earlier bind.
                titleField.setEnabled(true);
                searchLang = bundle.getString("search_lang").toLowerCase();
                primarySpinner.setSelection(Arrays.asList(primaryLangs).indexOf(searchLang));
                primarySpinner.setOnItemSelectedListener(null);
                // Same delayed restore as in bindIntentLanguages, so selecting searchLang here
                // sends no new search.
                primarySpinner.postDelayed(new AvailableListenerRestorer(this), 1000);
            }
            else{
                // With no available languages and the no-dumps message, everything except the
                // dumps settings view is hidden and the title becomes read-only.
                if (exception.equals(DictConstants.noDumpsMessage)) {
                    rootView.findViewById(R.id.widget_search).setVisibility(View.GONE);
                    settingsButton.setVisibility(View.GONE);
                    showDescButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    primarySpinner.setVisibility(View.GONE);
                    rootView.findViewById(R.id.spin_arrow).setVisibility(View.GONE);
                    secondarySpinner.setVisibility(View.GONE);
                    rootView.findViewById(R.id.separ_view).setVisibility(View.GONE);
                    rootView.findViewById(R.id.widget_dumps_settings).setVisibility(View.VISIBLE);
                    titleField.setEnabled(false);
                }
            }
            ArrayAdapter<String> secondaryLangsAdapter = new ArrayAdapter<>(builder.context, android.R.layout.simple_list_item_1, new String[0]);
            secondarySpinner.setAdapter(secondaryLangsAdapter);
        }

        // Unlike bindIntentLanguages, an empty query leaves the title text unchanged.
        if (!builder.query.equals("")) {
            builder.query = builder.query.substring(0, 1).toUpperCase() + builder.query.substring(1).toLowerCase();
            titleField.setText(builder.query);
        }

        titleField.removeTextChangedListener(textWatcher);
        titleField.addTextChangedListener(textWatcher);
        // Any other exception message leaves contentView's text as it was.
        if (exception.equals(DictConstants.noDumpsMessage)){
            contentView.setText(R.string.no_dumps_error);
        }
        else if (exception.equals(DictConstants.notFoundMessage)){
            contentView.setText(R.string.no_translation_error);
        }
        // Same "POLSKI" rule as in bindIntentLanguages, except that the button is hidden when
        // nothing is selected.
        if (primarySpinner.getSelectedItem() != null && primarySpinner.getSelectedItem().equals("POLSKI")) {
            showDescButton.setVisibility(View.VISIBLE);
        } else {
            showDescButton.setVisibility(View.GONE);
        }
    }

    private void addToContainer(View view){
        builder.container.addView(view);
    }

    /**
     * Turns each language code into its name in that language, upper-cased, so "en" gives
     * "ENGLISH"; output index i matches input index i.
     */
    private String[] displayNames(String[] langs){
        String[] displayNames = new String[langs.length];
        for (int i=0; i<langs.length; i++){
            Locale locale = new Locale(langs[i]);
            displayNames[i] = locale.getDisplayName(locale).toUpperCase();
        }
        return displayNames;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) builder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * The keyboard is hidden before the view is removed, because the window token is read from
     * rootView while it is still attached.
     */
    void close() {
        hideKeyboard();
        builder.container.removeAllViews();
        // Clearing the shared reference makes the next reply build a new widget instead of
        // refreshing this one.
        DictSDK.resetWidget();
    }

    void refresh(DictViewBuilder builder, Intent intent, String exception) {
        this.builder = builder;
        inflateView(this.builder.context);
        if (exception != null) {
            bindResultIntent(intent, exception);
        }
        else {
            bindIntentLanguages(intent);
        }
        // Puts the cursor at the end of the rebound title text.
        titleField.setSelection(titleField.getText().length());
    }
}

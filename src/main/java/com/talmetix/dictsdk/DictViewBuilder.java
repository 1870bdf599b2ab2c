/*
 * Fluent setup for one dictionary popup: search and setContainer must be called before show, which
 * first dismisses any widget already shown and then sends the query. The widget is added to the
 * container later, when the reply arrives. hidden tracks whether show has run since the last
 * dismiss, so the dismiss listener fires once per shown popup.
 */
package com.talmetix.dictsdk;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The view builder for creating zoomed search dictionary user interface component
 */
public class DictViewBuilder {
    ViewGroup container;
    Context context;
    String query;
    String lang = "default";
    private OnDismissListener dismissListener = null;
    private boolean hidden = true;

    public DictViewBuilder(Context context){
        this.context = context;
        // The starting lang comes from saved preferences, either as an upper-cased display name or
        // as "default" when nothing is saved.
        lang = LangPrefs.getPrimaryLang(context);
    }

    public void dismiss(){
        if (!hidden) {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            DictSDK.dismiss();
            hidden = true;
        }
    }

    public DictViewBuilder search(String query){
        this.query = query;
        return this;
    }

    public DictViewBuilder setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public DictViewBuilder setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public void show(){
        // A container that already has children also triggers a dismiss of the shared widget
        // before the new search.
        if (!hidden || container.getChildCount() != 0){
            DictSDK.dismiss();
        }
        DictSDK.showSearch(this);
        hidden = false;
    }
}

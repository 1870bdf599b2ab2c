/*
 * Shows the saved history as a list of rows built from HistoryItem records that are loaded through
 * Settings, and lets the user open, upload or delete them. redraw turns historyList into ListItems
 * whose id is the item's position in historyList. The click and context-menu handlers parse that
 * id back into the "index" extra for DialogHistoryItem or DialogUpload. Deletions first go through
 * a DialogMessage prompt; they then remove the track file, save the shorter list through Settings
 * and redraw. Returning from any started activity reloads the list from Settings.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import items.Formatter;
import items.HistoryItem;
import items.ListItem;

import java.io.File;
import java.util.ArrayList;

public class DialogHistory extends Activity {
    /**
     * Request code for every activity started here; onActivityResult reloads the list whatever
     * code comes back.
     */
    final static public int DIALOG = 0;

    final static public int UPLOADED = 0;

    /**
     * In-memory copy of the stored list. Row ids index into it, so it must be the list that redraw
     * last rendered, and each change is saved back through Settings.
     */
    private ArrayList<HistoryItem> historyList;
    private Resources res;
    private Settings settings;
    private View viewList;
    private Button btnOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        this.res = this.getResources();
        this.settings = new Settings(this);

        this.viewList = this.findViewById(R.id.historyList);
        // A long press on a row opens the history_context menu through onCreateContextMenu.
        this.registerForContextMenu(this.viewList);

        this.btnOptions = (Button) this.findViewById(R.id.btnOptions);
        this.btnOptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A plain click opens the context menu registered for this button below, which
                // inflates history_options instead of the row actions.
                DialogHistory.this.openContextMenu(DialogHistory.this.btnOptions);
            }
        });
        this.registerForContextMenu(this.btnOptions);

        this.historyList = this.settings.loadHistoryList();
        this.redraw();

        ListView list = (ListView) this.viewList;

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
                ListItem selected = (ListItem) adapter.getItemAtPosition(position);
                // The row id is the list position set in redraw, so it indexes historyList
                // directly.
                DialogHistory.this.onOpen(Integer.parseInt(selected.id));
            }
        });
    }

    public void onOpen(int index) {
        Intent dialog = new Intent(this, DialogHistoryItem.class);
        dialog.putExtra("index", index);
        this.startActivityForResult(dialog, DIALOG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.history_options, menu);
        return (true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        MenuInflater inflater = this.getMenuInflater();

        // The options button gets the options menu; the other registered view, the list, gets the
        // per-row menu.
        if (view == this.btnOptions) {
            inflater.inflate(R.menu.history_options, menu);
        } else {
            inflater.inflate(R.menu.history_context, menu);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.miRemoveAll:
                this.onRemoveAll();
                processed = true;
                break;
        }

        // Items not handled here fall back to the default handling, and its return value is
        // reported.
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return (processed);
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        boolean result = true;
        // Only the row actions read menuInfo's position; miRemoveAll acts on the whole list and
        // needs no row.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) contextItem.getMenuInfo();
        ListView list = (ListView) this.findViewById(R.id.historyList);
        // The result of this first call is ignored; the switch decides what is returned.
        super.onContextItemSelected(contextItem);

        switch (contextItem.getItemId()) {
            case R.id.miUpload:
                ListItem selectedUpload = (ListItem) list.getItemAtPosition(menuInfo.position);
                this.onUpload(Integer.parseInt(selectedUpload.id));
                break;
            case R.id.miRemove:
                ListItem selectedRemove = (ListItem) list.getItemAtPosition(menuInfo.position);
                this.onRemove(Integer.parseInt(selectedRemove.id));
                break;
            case R.id.miRemoveAll:
                this.onRemoveAll();
                break;
            default:
                result = super.onContextItemSelected(contextItem);
                break;
        }

        return (result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded on every return, whatever the request or result code, so changes
        // saved by the child screens show up.
        this.historyList = this.settings.loadHistoryList();
        this.redraw();
    }

    private void onUpload(int index) {
        Intent dialog = new Intent(this, DialogUpload.class);
        dialog.putExtra("index", index);
        this.startActivityForResult(dialog, DIALOG);
    }

    private void onRemove(int index) {
        // The index travels in the bundle given to DialogMessage and is read back from the data
        // its Callback receives.
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        new DialogMessage(this, this.res.getString(R.string.confirmation_removehistory), this.res
                .getString(R.string.ok), this.res.getString(R.string.cancel), bundle) {
            @Override
            public void Callback(Bundle data) {
                DialogHistory.this.onRemoveCallback(data.getInt("index"));
            }
        };
    }

    private void onRemoveCallback(int index) {
        Log.d("Debug", "Removing " + index);

        // index must still match historyList. The track file is deleted first, and a file that is
        // already gone is skipped, so only the list entry is removed.
        File file = new File(this.historyList.get(index).filename);
        if (file.exists()) {
            file.delete();
        }

        // Removing an item shifts the later items down by one, and redraw below renumbers the row
        // ids so they stay valid. Example: removing 1 from three items makes the old item 2 become
        // row 1.
        this.historyList.remove(index);
        this.settings.saveHistoryList(this.historyList);

        this.redraw();
    }

    private void onRemoveAll() {
        new DialogMessage(this, this.res.getString(R.string.confirmation_removeallhistory), this.res
                .getString(R.string.ok), this.res.getString(R.string.cancel), null) {
            @Override
            public void Callback(Bundle data) {
                DialogHistory.this.onRemoveAllCallback();
            }
        };
    }

    private void onRemoveAllCallback() {
        Log.d("Debug", "Removing all");

        // Deletes every listed file that exists, then replaces the list with an empty one and
        // saves it.
        if (this.historyList != null) {
            for (int i = 0; i < this.historyList.size(); i++) {
                HistoryItem item = this.historyList.get(i);
                File file = new File(item.filename);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        this.historyList = new ArrayList<HistoryItem>();
        this.settings.saveHistoryList(this.historyList);

        this.redraw();
    }

    /**
     * Rebuilds the adapter from scratch on each call; a null historyList gives an empty list
     * rather than an error.
     */
    private void redraw() {
        ArrayList<ListItem> historyItems = new ArrayList<ListItem>();

        if (this.historyList != null) {
            for (int i = 0; i < this.historyList.size(); i++) {
                HistoryItem item = this.historyList.get(i);

                // The date is formatted first and then replaced by the nodate text when timestart
                // is 0.
                String titleTime = this.settings.formatter.formatDate(item.timestart);

                if (item.timestart == 0) {
                    titleTime = this.res.getString(R.string.nodate);
                }

                // Times are in milliseconds. Example: 3 723 000 ms becomes 3723 seconds after the
                // division and is passed to formatTimeLong.
                Long timeDiff = item.timefinish - item.timestart;
                String summary = this.res.getString(R.string.title_time) + " "
                        + Formatter.formatTimeLong(timeDiff.intValue() / 1000) + " "
                        + this.res.getString(R.string.title_track) + " "
                        + this.settings.formatter.formatDistanceFull(item.distance);

                // current is checked before uploaded, so an item that is both shows the plain
                // timer icon.
                if (item.current) {
                    historyItems.add(new ListItem(Integer.toString(i), titleTime, summary,
                            R.drawable.modern_timer));
                } else if (item.uploaded) {
                    historyItems.add(new ListItem(Integer.toString(i), titleTime, summary,
                            R.drawable.modern_timer_uploaded));
                } else {
                    historyItems.add(new ListItem(Integer.toString(i), titleTime, summary,
                            R.drawable.modern_timer_saved));
                }
            }
        }

        // ListAdapter resolves to a class in this package, because android.widget.ListAdapter is
        // not imported.
        ListAdapter adapter = new ListAdapter(this, historyItems);
        ListView list = (ListView) this.findViewById(R.id.historyList);
        list.setAdapter(adapter);
    }

}

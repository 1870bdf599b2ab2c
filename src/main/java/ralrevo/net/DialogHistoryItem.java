/*
 * Shows the details of one history record chosen by the "index" extra: date, duration, distance,
 * upload status, file name and file size. Each redraw reloads the whole list from Settings and
 * reads the item at index, so the screen reflects changes saved elsewhere. The upload button
 * starts DialogUpload for the same index, and a RESULT_OK return redraws the screen.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import items.Formatter;
import items.HistoryItem;

import java.io.File;
import java.util.ArrayList;

public class DialogHistoryItem extends Activity {
    /**
     * -1 means there is no valid index; redraw then leaves the views as the layout set them.
     */
    private int index = -1;

    private TextView textDate;
    private TextView textDuration;
    private TextView textDistance;
    private TextView textStatus;
    private TextView textFilename;
    private TextView textFilesize;

    private Settings settings;
    private Resources res;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.historyitem);

        this.res = this.getResources();
        this.settings = new Settings(this);

        this.textDate = (TextView) this.findViewById(R.id.textDate);
        this.textDuration = (TextView) this.findViewById(R.id.textDuration);
        this.textDistance = (TextView) this.findViewById(R.id.textDistance);
        this.textStatus = (TextView) this.findViewById(R.id.textStatus);
        this.textFilename = (TextView) this.findViewById(R.id.textFilename);
        this.textFilesize = (TextView) this.findViewById(R.id.textFilesize);

        Intent intent = this.getIntent();
        this.index = intent.getIntExtra("index", -1);

        this.redraw();

        Button btnUpload = (Button) this.findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogHistoryItem.this.onUpload();
            }
        });

        Button btnClose = (Button) this.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogHistoryItem.this.finish();
            }
        });
    }

    private void redraw() {
        ArrayList<HistoryItem> historylist = this.settings.loadHistoryList();

        // Guards against both a missing extra and an index that no longer exists after the list
        // has shrunk.
        if ((this.index > -1) && (this.index < historylist.size())) {
            HistoryItem historyItem = historylist.get(this.index);

            if (historyItem.timestart != 0) {
                this.textDate.setText(this.settings.formatter.formatDate(historyItem.timestart.longValue()));
            } else {
                this.textDate.setText(this.res.getString(R.string.nodate));
            }

            String filesize = "---";
            String status = "";

            if (historyItem.current) {
                status = this.res.getString(R.string.racing);
            } else if (historyItem.uploaded) {
                status = this.res.getString(R.string.uploaded);
            } else {
                status = this.res.getString(R.string.readytoupload);
            }

            // A missing file overrides the status chosen above, and the size stays "---".
            File file = new File(historyItem.filename);
            if (file.exists()) {
                long bytes = file.length();

                // Sizes use integer division. Example: 499 bytes shows "499B", 2047 bytes shows
                // "1KB", and 1 048 576 bytes gives 1024, which is divided again to show "1MB".
                if (bytes < 500) {
                    filesize = bytes + "B";
                } else {
                    bytes = Math.round(bytes / 1024);

                    if (bytes < 500) {
                        filesize = bytes + "KB";
                    } else {
                        bytes = Math.round(bytes / 1024);
                        filesize = bytes + "MB";
                    }
                }
            } else {
                status = this.res.getString(R.string.filenotexist);
            }

            // The cast applies to the millisecond difference, which is then cut to whole seconds.
            // Example: 90 500 ms shows as 90 seconds.
            this.textDuration.setText(Formatter.formatTimeLong((int) (historyItem.timefinish - historyItem.timestart) / 1000));
            this.textDistance.setText(this.settings.formatter.formatDistanceFull(historyItem.distance));
            this.textStatus.setText(status);
            this.textFilename.setText(historyItem.filename);
            this.textFilesize.setText(filesize);
        }
    }

    private void onUpload() {
        Intent dialog = new Intent(this, DialogUpload.class);
        dialog.putExtra("index", this.index);
        // Request code 1 is the one that onActivityResult checks.
        this.startActivityForResult(dialog, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // Only a RESULT_OK return refreshes the screen; any other result leaves it as it
                // was.
                if (resultCode == Activity.RESULT_OK) {
                    this.redraw();
                }
                break;
        }
    }

}

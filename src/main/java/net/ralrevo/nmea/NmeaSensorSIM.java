/*
 * Replays a raw resource of recorded NMEA lines as if they came from a live sensor. A Handler task
 * reads one line every 50 ms and hands it to parseData, stamped with the current time. RMC
 * sentences are rebuilt with the current UTC time and date and a new checksum, so position fixes
 * look current. At end of file the resource is reopened, so playback loops until stop or cancel
 * removes the task.
 */
package net.ralrevo.nmea;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NmeaSensorSIM extends NmeaSensor {

    private Context context;
    private int timeout = 50;
    private InputStream inputStream;
    private int resourceId;
    private BufferedReader reader;
    private long index = 0;
    private Handler readHandler = new Handler();


    private Runnable readTask = new Runnable() {
        public void run() {
            readLine();
            readHandler.postDelayed(readTask, timeout);
        }
    };

    /**
     * Both formats are pinned to UTC in the constructor, matching the time and date fields of NMEA
     * sentences.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss.SSS",Locale.US);
    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy",Locale.US);

    public NmeaSensorSIM(Context context, int resourceId) {
        super();
        this.context = context;
        this.resourceId = resourceId;
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        inputStream = context.getResources().openRawResource(resourceId);
        reader = new BufferedReader(new InputStreamReader(inputStream));
        start();
    }

    public void start() {
        readHandler.postDelayed(readTask, timeout);
    }

    public void stop(){
        readHandler.removeCallbacks(readTask);
    }

    private void readLine() {
        try {
            String line = reader.readLine();
            if(line!=null){
                Date time = new Date();

                // Running character count of the current pass, reset to 0 on each rewind.
                index+=line.length();
                // Characters 3 to 5 hold the sentence type after '$' and the two-letter talker,
                // e.g. "$GPRMC" gives "RMC".
                if(line.length()>=6 && line.substring(3,6).equals("RMC")){
                    String[] parts = line.trim().split(",");
                    // Fields 2 to 8 are kept, time and date are replaced with now, and the tail is
                    // fixed to "0,W"; any old checksum is dropped. This assumes at least nine
                    // comma-separated fields.
                    line = parts[0]+","+ timeFormat.format(time)+","+ parts[2]+","+ parts[3]+","+ parts[4]+","+ parts[5]+","+ parts[6]+","+parts[7]+","+parts[8]+","+ dateFormat.format(time)+",0,W";
                    int checksum =0;
                    // XOR over every character after '$'; the line has no '*' yet, so the whole
                    // body is covered.
                    for(int i=1; i<line.length(); i++){
                        checksum =checksum^line.charAt(i);
                    }
                    // Two uppercase hex digits, e.g. 74 gives "*4A".
                    line+="*"+String.format(Locale.US,"%02X",checksum);
                }
                parseData(time.getTime(),line);

            }else{
                // At end of file, the reader is closed and the resource reopened from the start,
                // which loops the recording.
                try {
                    reader.close();
                } catch (IOException e) {}
                index=0;
                inputStream = context.getResources().openRawResource(resourceId);
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }

        } catch (IOException e) {
        }
    }

    public void restore(){
        stop();
        start();
    }

    public String getStatus(){
        return "SIMULATOR";
    }

    public void cancel(){
        stop();
        try {
            inputStream.close();
            reader.close();
        } catch (IOException e) {}
        inputStream=null;
        reader=null;
    }
}

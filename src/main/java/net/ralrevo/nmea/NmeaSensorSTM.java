/*
 * Receives apparent-wind readings as Android broadcasts carrying Base64 DES-encrypted strings,
 * decrypts them with the key held in hash, and forwards them. startCapture registers the receiver
 * for ACTION_DATA_AVAILABLE, stopCapture unregisters it, and restore chains the two. A broadcast
 * carrying a full MWV sentence is parsed as NMEA and latches hasMWV, after which separate angle
 * and speed extras are ignored. Until then, AWD and AWS extras are merged into an apparent-wind
 * DataItem. Decryption failures set the status to "error" and re-register the receiver.
 */
package net.ralrevo.nmea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import items.Converter;
import items.DataItem;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import ralrevo.net.Settings;

public class NmeaSensorSTM extends NmeaSensor {

    public static final String AWS_DATA = "com.ST.bluetooth.le.AWS_DATA";
    public static final String DIRECTORYNAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralrevo.net";
    Thread networkthread;
    public Context context;
    public String hash = "";
    /**
     * The last angle, rounded to whole units, and the last speed are kept so that each separate
     * AWD or AWS extra can be reported together with the other's previous value; both start at 0.
     */
    private int awd = 0;
    private float aws = 0;
    private boolean hasMWV = false;
    private BroadcastReceiver receiver=null;
    private Handler restartHandler = new Handler();

    boolean isRunning = false;

    private Runnable restartTask = new Runnable() {
        public void run() {
            restore();
        }
    };

    private void debug(String mode, String debugline) {
        Log.d(mode, debugline);
    }

    /**
     * Receive times of the last speed and angle readings, used to decide whether an angle-only
     * update must be emitted.
     */
    Long awsTime = 0L,awdTime =0L;

    public static final String AWD_DATA = "com.ST.bluetooth.le.AWD_DATA";
    public static final String MWV_DATA = "com.ST.bluetooth.le.WIMWV";
    public static final String MWD_DATA = "com.ST.bluetooth.le.WIMWD";
    public static final String ACTION_DATA_AVAILABLE = "com.ST.bluetooth.le.ACTION_DATA_AVAILABLE";

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = "";

            Bundle bundle = intent.getExtras();
            NmeaSensorSTM.this.debug("Sailtimer","BroadcastReceiver "+action);
            // Other actions, and intents without extras, are ignored.
            if (ACTION_DATA_AVAILABLE.equals(action) && bundle != null) {
                Long timestamp = new Date().getTime();

                if (bundle.containsKey(MWV_DATA)) {
                    // The flag is set before decryption and is never cleared, so one MWV extra
                    // disables the AWD/AWS path for the rest of this object's life.
                    hasMWV = true;
                    data = bundle.getString(MWV_DATA);
                    String dataNew = "";
                    boolean error = false;
                    try {
                        // decryptIt catches its own failures and returns the input unchanged, so
                        // here a failed decryption reaches the parser as Base64 text instead of
                        // setting error.
                        dataNew = decryptIt(data, hash);
                    } catch (Exception e) {
                        error=true;
                    }
                    if(!error){
                        NmeaSensorSTM.this.debug("Sailtimer","MWV_DATA "+dataNew);

                        int maxlen = dataNew.length();
                        if (maxlen > 7) {
                            int PosStart = dataNew.indexOf("$");
                            if (PosStart >= 0) {
                                int PosEnd = dataNew.indexOf("*", PosStart);
                                // Without '*', PosEnd is -1 and everything after the talker prefix
                                // is used, e.g. "$WIMWV,30,R,5,N,A" becomes "MWV,30,R,5,N,A,.".
                                if (PosStart < PosEnd && PosEnd < maxlen) {
                                    dataNew = dataNew.substring(PosStart + 3, PosEnd) + ",.";
                                    NmeaSensorSTM.this.parseLine(timestamp,dataNew);
                                } else {
                                    dataNew = dataNew.substring(PosStart + 3, maxlen) + ",.";
                                    NmeaSensorSTM.this.parseLine(timestamp,dataNew);

                                }
                            }
                        }
                    }else{
                        NmeaSensorSTM.this.debug("Sailtimer","MWV_DATA parse or decryption error "+awd);

                    }
                }
                if (!hasMWV) {
                    if (bundle.containsKey(AWD_DATA)) {
                        data = bundle.getString(AWD_DATA);
                        boolean error = false;
                        float dataNew= 0;
                        try {
                            // A failed decryption returns Base64 text, which Float.parseFloat
                            // rejects, so error is set here.
                            dataNew = Float.parseFloat(decryptIt(data,hash));
                        } catch (Exception e) {
                            error=true;
                        }
                        if(!error){
                            awd =Math.round(dataNew);
                            // An angle-only update is sent only if no speed arrived in the last
                            // second and this broadcast carries no AWS, which would report below
                            // anyway. For example, speed at t=0 and angle at t=1500 sends the new
                            // angle with the old speed.
                            if(timestamp-awsTime>1000 && !bundle.containsKey(AWS_DATA)){
                                NmeaSensorSTM.this.onAparentWindUpdated(new DataItem(timestamp,awd,aws));
                            }
                            awdTime = timestamp;
                            NmeaSensorSTM.this.debug("Sailtimer","AWD_DATA "+awd);
                        }else{
                            NmeaSensorSTM.this.debug("Sailtimer","AWD_DATA parse or decryption error "+awd);

                        }
                    }
                    if (bundle.containsKey(AWS_DATA)) {
                        data = bundle.getString(AWS_DATA);
                        boolean error = false;
                        float dataNew= 0;
                        try {
                            dataNew = Float.parseFloat(decryptIt(data,hash));
                        } catch (Exception e) {
                            error=true;
                        }
                        if(!error){
                            // The decrypted speed passes through Converter.speedKN2MS before it is
                            // stored and reported together with the latest angle.
                            aws = Converter.speedKN2MS(dataNew);
                            NmeaSensorSTM.this.onAparentWindUpdated(new DataItem(timestamp,awd,aws));
                            awsTime = timestamp;
                            NmeaSensorSTM.this.debug("Sailtimer","AWS_DATA "+aws);
                        }else{
                            NmeaSensorSTM.this.debug("Sailtimer","AWS_DATA parse or decryption error "+aws);
                        }
                    }
                }
            }
        }
    };

    public NmeaSensorSTM(Context context) {
        super();
        debug("Sailtimer","Init");

        this.context = context;
        settings = new Settings(context);
        setStatus("starting");
        startCapture();
    }

    private Settings settings;
    /**
     * The isRunning guard keeps a second call from registering the receiver twice.
     */
    public void startCapture(){
        if(!isRunning){
            debug("Sailtimer","startCapture");
            hash = "YOUR_DES_KEY_PLACEHOLDER";
            isRunning = true;
            setStatus("");
            context.registerReceiver(receiver = mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    public void restore(){
            stopCapture();
            startCapture();
    }

    /**
     * Checking receiver for null makes repeated calls harmless, since unregisterReceiver is
     * reached only while a registration exists.
     */
    public void stopCapture(){
        if(receiver!=null){
            debug("Sailtimer","stopCapture");
            networkthread=null;
            context.unregisterReceiver(receiver);
            receiver=null;
            isRunning=false;
        }
    }

    public void cancel(){
        isRunning = false;
        super.cancel();
        stopCapture();
    }
    public String getStatus(){

        // Shows the label alone when status is empty, otherwise the label followed by the status.
        return status.compareTo("")==0?"SailTimer":("SailTimer "+status);
    }
    /**
     * Builds a DES key from the UTF-8 bytes of cryptoPass, Base64-decodes value and decrypts it.
     * On any exception it logs, sets the status to "error" and restarts the receiver, then returns
     * value unchanged. When called from onReceive, that restart re-registers the receiver while
     * the broadcast is still being handled.
     */
    public String decryptIt(String value, String cryptoPass) {
        String ret = value;
        try {

            // DESKeySpec takes the first 8 bytes of the key; a shorter key throws and lands in the
            // catch.
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] encrypedPwdBytes = Base64.decode(value,Base64.DEFAULT);
            // Plain "DES" leaves the mode and padding to the provider's default.
            Cipher cipher = Cipher.getInstance("DES");// cipher is not thread safe
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypedValueBytes = (cipher.doFinal(encrypedPwdBytes));

            // The bytes are decoded with the platform default charset.
            ret = new String (decrypedValueBytes);
        } catch (Exception e) {
            debug("Sailtimer","decrypt error "+e.toString());
            setStatus("error");
            isRunning = false;
            restore();
        }
        return (ret);
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}

/*
 * Turns raw NMEA text into position, ground-track, heading, water-speed, wind and depth callbacks
 * for one NmeaListener, and also pushes position fixes into a platform test location provider.
 * parseData splits a chunk into lines, checks each line's XOR checksum when enabled, strips the
 * '$' and the two talker characters, and hands the rest to parseLine. parseLine drops recently
 * repeated identical lines. It then routes each supported sentence to its parser only when its
 * feature flag is on and no preferred sentence for the same quantity has produced output within
 * resetTimout, using the timestamps each parser records through registerInput. GLL and GGA build
 * their times on the midnight base stored by ZDA, and GLL, GGA and RMC share previousLocation, so
 * only a fix strictly newer than the last one is reported. setLocationManager must run before
 * fixes can reach the mock provider, and cancel clears the time and fix state and detaches the
 * listener.
 */
package net.ralrevo.nmea;

import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;
import android.util.Log;

import items.Converter;
import items.DataItem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NmeaSensor {
    // types of received data
    private enum Sentence {RMC, GLL, GGA, ZDA, VTG, VHW, HDT, HDM, HDG, MWV, MWD, VWR, MDA, DPT}
    /**
     * Registering the test provider under the platform's GPS provider name means location
     * consumers that ask for GPS receive the fixes pushed in onLocationUpdated.
     */
    public static final String GPS_MOCK_PROVIDER = LocationManager.GPS_PROVIDER;
    /**
     * Free-text suffix for getStatus; setStatus writes it and notifies the listener.
     */
    public String status = "";
    /**
     * Set true on construction and false by cancel; nothing else in this class reads it.
     */
    public boolean isActive = false;
    /**
     * Last fix built from GLL, GGA or RMC, shared by all three. A new fix is reported only when
     * its time is strictly later than this one, and the field is overwritten after every attempt,
     * whether the fix was reported or not.
     */
    private Location previousLocation;
    /**
     * Midnight UTC, in milliseconds, of the date last taken from ZDA; GLL and GGA add their time
     * of day to it. Zero until a ZDA arrives, and zero again after cancel.
     */
    private Long gpsTime = 0L;
    /**
     * Single receiver of all callbacks; every forwarding method checks it for null, so updates are
     * only logged while it is unset.
     */
    private NmeaListener nmeaUpdateListener;
    /**
     * Null when no manager was given or when setting up the test provider failed;
     * onLocationUpdated then skips the mock update.
     */
    public LocationManager locationManager;

    /**
     * When false, parseData accepts lines without a '*' and skips the XOR check.
     */
    private boolean validateChecksum = true;

    // configuration
    private boolean readPosition = false;
    /**
     * Each read flag gates one group of sentences in parseLine. setConfiguration sets them, and
     * all start false, so nothing is dispatched until it has been called.
     */
    private boolean readGround = false;
    private boolean readBoat = false;
    private boolean readWind = false;
    private boolean readDepth = false;

    // filters
    private String[] sentenceFilter = new String[Sentence.values().length];
    /**
     * Arrays indexed by Sentence ordinal. sentenceFilter holds the last accepted line text
     * (without '$' and talker), and this one holds the caller-supplied time that line came with;
     * together with haveInput they let parseLine drop an identical line arriving within 200 time
     * units.
     */
    private Long[] sentenceTime = new Long[Sentence.values().length];
    /**
     * Wall-clock milliseconds at which each sentence type last produced output, set by
     * registerInput. It drives both the priority fallbacks and the duplicate filter; zero means
     * never, because now minus zero is far larger than resetTimout.
     */
    private Long[] sentenceInput = new Long[Sentence.values().length];
    /**
     * Window in milliseconds during which a sentence type counts as present. With 5000, a
     * preferred sentence that stops arriving lets its fallbacks through about five seconds later.
     */
    public int resetTimout = 5000;

    /**
     * Becomes true at the first valid true-reference MWV and is never cleared in this class, not
     * even by cancel or setConfiguration; from then on relative MWV sentences are ignored.
     */
    private boolean hasMWVTrue = false;
    /**
     * One DataItem reused for every relative MWV. Its fields are overwritten in place and the same
     * object is passed to the listener each time, so an empty angle or an unknown speed unit keeps
     * the previous value.
     */
    private DataItem mwvRelative = new DataItem();

    /**
     * Pre-fills the filter arrays so parseLine can compare and subtract without null checks; an
     * empty filter string never equals a supported line, because a supported line starts with a
     * three-letter sentence name.
     */
    public NmeaSensor() {
        Log.d("NmeaSensor", "init");

        isActive = true;

        Arrays.fill(sentenceFilter, "");
        Arrays.fill(sentenceTime, 0L);
        Arrays.fill(sentenceInput, 0L);
    }

    /**
     * Registers, enables and marks available a test provider that declares altitude, speed and
     * bearing support and needs no network, satellite or cell. Any exception, for example a
     * SecurityException when the app may not supply mock locations, is logged and leaves
     * locationManager null, so later fixes reach only the listener.
     */
    public void setLocationManager(LocationManager lm) {
        locationManager = lm;
        Log.d("NMEA setLocationManager", "init");

        // setup location provider
        if (locationManager != null) {
            try {
                locationManager.addTestProvider(GPS_MOCK_PROVIDER, false, false, false, false, true, true, true, 0, 5);
                locationManager.setTestProviderEnabled(GPS_MOCK_PROVIDER, true);
                locationManager.setTestProviderStatus(GPS_MOCK_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
                Log.d("NMEA setLocationManager", "done");
            }
            catch (Exception e) {
                Log.d("NMEA setLocationManager", "ERROR: " + e.toString());
                locationManager = null;
            }
        }
        else {
            Log.d("NMEA setLocationManager", "NULL");
        }
    }

    /**
     * Acts on the manager passed in, not on the stored field, which stays as it was. The provider
     * is disabled and its location cleared before removal, and removal is tried only while the
     * manager still knows the provider; any exception is logged and the remaining steps are
     * skipped.
     */
    public void removeLocationManager(LocationManager lm) {
        Log.d("NMEA removeLocationManager", "init");
        if (lm != null) {
            Log.d("NMEA removeLocationManager", "remove provider");
            try {
                lm.setTestProviderEnabled(GPS_MOCK_PROVIDER, false);
                lm.clearTestProviderLocation(GPS_MOCK_PROVIDER);

                if (lm.getProvider(GPS_MOCK_PROVIDER) != null) {
                    Log.d("NMEA removeLocationManager", "remove provider");
                    lm.removeTestProvider(GPS_MOCK_PROVIDER);
                }
                Log.d("NMEA removeLocationManager", "done");
            }
            catch (Exception e) {
                Log.d("NMEA removeLocationManager", "ERROR: " + e.toString());
            }

        }
    }

    // NMEA listener (sensor) connections
    public void setNmeaUpdateListener(NmeaListener listener) {
        // Replaces any earlier listener; only one is kept.
        nmeaUpdateListener = listener;
    }

    /**
     * Each argument enables its feature only when it equals 1; any other value disables it.
     * Clearing the filter arrays afterwards means recency from before the change cannot suppress
     * newly enabled sentences or drop their first line as a duplicate; previousLocation and
     * gpsTime are kept.
     */
    public void setConfiguration(int validateChecksum, int listenPosition, int listenGround, int listenBoat, int listenWind, int listenDepth) {
        this.validateChecksum = (validateChecksum == 1);
        this.readPosition =     (listenPosition  == 1);
        this.readGround =       (listenGround    == 1);
        this.readBoat =         (listenBoat      == 1);
        this.readWind =         (listenWind      == 1);
        this.readDepth  =       (listenDepth     == 1);
        Log.d("NmeaSensor", "setConfiguration position=" + this.readPosition + " ground=" + this.readGround + " boat=" + this.readBoat + " wind=" + this.readWind + " depth=" + this.readDepth);

        // reset filtering
        Arrays.fill(sentenceFilter, "");
        Arrays.fill(sentenceTime, 0L);
        Arrays.fill(sentenceInput, 0L);
    }

    /**
     * Callbacks after this are only logged until a new listener is set.
     */
    public void removeNmeaUpdateListener() {
        nmeaUpdateListener = null;
    }

    /**
     * time is supplied by the caller and is passed unchanged into the duplicate filter and every
     * DataItem. Each line must be longer than seven characters and contain a '$'; any text before
     * the '$' is ignored.
     */
    public void parseData(long time, String data) {
        boolean isValid;
        // Trimming first keeps a trailing newline from producing an extra empty element; both CRLF
        // and LF separators are accepted.
        String[] lines = data.trim().split("\r?\n");

        for (String line : lines) {
            if (line == null) {
                continue;
            }

            int length = line.length();
            if (length > 7) {
                int start = line.indexOf("$");
                if (start >= 0) {
                    // Searching for '*' from the '$' onward ignores any '*' in leading noise; a
                    // result of -1 means there is no checksum marker.
                    int end = line.indexOf("*", start);

                    isValid = true;
                    if (validateChecksum) {
                        // With validation on, a line without a '*' after the '$' is dropped: for
                        // '$GPHDT,1,T' end is -1, so start >= end.
                        if (start >= end || end >= length) {
                            continue;
                        }
                        int crc = 0;

                        try {
                            // The checksum is the hex text after '*'; a non-hex value marks the
                            // line invalid.
                            crc = Integer.parseInt(line.substring(end + 1), 16);
                        }
                        catch (NumberFormatException e) {
                            isValid = false;
                        }

                        int ccrc = 0;
                        // XOR of every character strictly between '$' and '*', the usual NMEA
                        // checksum.
                        for (int i = start + 1; i < end; i++) {
                            ccrc ^= line.charAt(i);
                        }

                        if (crc != ccrc) {
                            isValid = false;
                        }

                        if (isValid) {
                            // Skipping start+3 removes the '$' and the two talker characters, so
                            // '$GPHDT,123.4,T*xx' becomes 'HDT,123.4,T' and the same parser serves
                            // every talker.
                            line = line.substring(start + 3, end);
                            // String.split drops trailing empty strings, so the ',.' sentinel
                            // keeps trailing empty fields. 'MWV,45,R,,,' would otherwise split
                            // into only three elements; with the sentinel the array ends in '.',
                            // and the parsers' length checks count that element.
                            line += ",.";
                            parseLine(time, line);
                        }
                        else {
                            Log.d("NmeaSensor", "Checksum is NOT valid");
                        }
                    }
                    else {
                        // Without validation a '*' still cuts off the checksum when one is found
                        // after index 0; otherwise everything after the talker characters is kept.
                        if (length > end && end > 0) {
                            Log.d("NmeaSensor", "substr1 " + start + " " + end);
                            line = line.substring(start + 3, end);
                            line += ",.";
                            parseLine(time, line);
                        }
                        else {
                            Log.d("NmeaSensor", "substr2 " + start + " " + length);
                            line = line.substring(start + 3, length);
                            line += ",.";
                            parseLine(time, line);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stamps the wall clock, not the caller's time, because haveInput compares against the current
     * wall clock.
     */
    private void registerInput(Sentence sentence) {
        sentenceInput[sentence.ordinal()] = new Date().getTime();
    }

    /**
     * True when the sentence type produced output less than resetTimout milliseconds ago.
     */
    public boolean haveInput(Sentence sentence) {
        Long time = new Date().getTime();
        return sentenceInput[sentence.ordinal()] != null && time - sentenceInput[sentence.ordinal()] < resetTimout;
    }

    /**
     * Expects a line already reduced to 'XXX,field,...' with the ',.' sentinel; the first three
     * characters select the sentence.
     */
    public void parseLine(long time, String line) {
        Log.d("NmeaSensor", "parseLine " + line);

        // if not supported
        Sentence sentence = null;
        try {
            // valueOf throws for names outside Sentence, and a line shorter than three characters
            // makes substring throw. Both cases leave sentence null, and the line is only logged.
            sentence = Sentence.valueOf(line.substring(0, 3));
        }
        catch (Exception e) {
        }

        if (sentence != null) {
            String filter = sentenceFilter[sentence.ordinal()];
            // A line is skipped only when all three hold: its type produced output within
            // resetTimout, its text equals the last accepted line of that type, and its time is at
            // most 200 after that line's. For example, identical RMC lines at times 1000 and 1150
            // drop the second, while at 1000 and 1300 both are parsed.
            if (
                    (haveInput(sentence)) &&     // we have data
                    (filter.compareTo(line) == 0) && // same data
                    (time - sentenceTime[sentence.ordinal()] <= 200)) {// too fast
                Log.d("NmeaSensor", "skip identical line of fast");
            }
            else {
                // Accepted lines update the filter even when the configuration or the priorities
                // below keep them from being parsed.
                sentenceFilter[sentence.ordinal()] = line;
                sentenceTime[sentence.ordinal()] = time;

                // Each case needs its feature flag, and a fallback sentence is parsed only while
                // the listed preferred ones have had no output within resetTimout. For example,
                // HDG is used only when neither HDT nor HDM has been; GLL and GGA also need a
                // recent ZDA to supply the date.
                switch (sentence) {
                    case RMC:
                        if (readPosition || readGround) parseRMC(time, line.split(","));
                        break;
                    case GLL:
                        if (readPosition && !haveInput(Sentence.RMC) && haveInput(Sentence.ZDA)) parseGLL(time, line.split(","));
                        break;
                    case GGA:
                        if (readPosition && !haveInput(Sentence.RMC) && !haveInput(Sentence.GLL) && haveInput(Sentence.ZDA)) parseGGA(time, line.split(","));
                        break;
                    case ZDA:
                        // ZDA is parsed only while RMC is absent, since RMC carries its own date.
                        if (readPosition && !haveInput(Sentence.RMC)) parseZDA(time, line.split(","));
                        break;
                    case VTG:
                        // VTG supplies course and speed over ground only while RMC is silent.
                        if (readGround && !haveInput(Sentence.RMC)) parseVTG(time, line.split(","));
                        break;
                    case VHW:
                        if (readBoat) parseVHW(time, line.split(","));
                        break;
                    case HDT:
                        if (readBoat) parseHDT(time, line.split(","));
                        break;
                    case HDM:
                        if (readBoat && !haveInput(Sentence.HDT)) parseHDM(time, line.split(","));
                        break;
                    case HDG:
                        if (readBoat && !haveInput(Sentence.HDT) && !haveInput(Sentence.HDM)) parseHDG(time, line.split(","));
                        break;
                    case MWV:
                        Log.d("check wind", "=" + readWind);
                        if (readWind) parseMWV(time, line.split(","));
                        break;
                    case VWR:
                        if (readWind && !haveInput(Sentence.MWV)) parseVWR(time, line.split(","));
                        break;
                    case MWD:
                        if (readWind && !haveInput(Sentence.MWV) && !haveInput(Sentence.VWR)) parseMWD(time, line.split(","));
                        break;
                    case MDA:
                        if (readWind && !haveInput(Sentence.MWV) && !haveInput(Sentence.MWD) && !haveInput(Sentence.VWR)) parseMDA(time, line.split(","));
                        break;
                    case DPT:
                        if (readDepth) parseDPT(time, line.split(","));
                        break;
                    default:
                        break;
                }
            }
        }
        else {
            Log.d("NmeaSensor", "NOT supported");
        }
    }

    /*
        GLL - Geographic position, Latitude and Longitude
        $--GLL,llll.ll,a,yyyyy.yy,a,hhmmss.ss,A*hh<CR><LF>
        6 - Status, A - data valid, else not valid.
     */
    private void parseGLL(long time, String[] param) {
        // Fields after split: 1-2 latitude and hemisphere, 3-4 longitude and hemisphere, 5 time
        // hhmmss.ss, 6 status.
        if (param.length >= 7) {
            Log.d("NmeaSensor", "OK GLL");

            if (param[6].compareTo("A") == 0) {
                int h = Integer.parseInt(param[5].substring(0, 2));
                int m = Integer.parseInt(param[5].substring(2, 4));
                float s = Converter.stringToFloat(param[5].substring(4));

                // Adds the time of day to the ZDA midnight base: '123519.50' gives 12*3600000 +
                // 35*60000 + 19500 = 45319500 ms after gpsTime. The int products stay in range
                // because the hour has only two digits.
                long datetime = gpsTime + h * 60 * 60 * 1000 + m * 60 * 1000 + (long) (1000 * s);

                Location location = new Location("sensor");
                location.setAltitude(0);

                location.setLatitude(getNmeaLatitude(param[1], param[2]));
                location.setLongitude(getNmeaLongitude(param[3], param[4]));

                location.setTime(datetime);

                // The first fix after start or cancel only becomes the baseline. Later fixes are
                // reported only when strictly newer, so a repeated or backwards time is dropped.
                if (previousLocation != null) {
                    if (location.getTime() > previousLocation.getTime()) {
                        registerInput(Sentence.GLL);
                        onLocationUpdated(location);
                    }
                    else {
                        Log.d("NmeaSensor", "GLL skip - time not valid");
                    }
                }
                else {
                    Log.d("NmeaSensor", "GLL skip - no previous");
                }
                // Stored even when not reported, so each comparison is made against the latest fix
                // seen.
                previousLocation = location;
            }
            else {
                Log.d("NmeaSensor", "GLL skip - not valid");
            }
        }
    }

    /*
        GGA - Global Positioning System Fix Data
        $--GGA,hhmmss.ss,llll.ll,a,yyyyy.yy,a,x,xx,x.x,x.x,M,x.x,M,x.x,xxxx*hh<CR><LF>
        6 - Quality, 0 - invalid.
     */
    private void parseGGA(long time, String[] param) {
        // Fields: 1 time, 2-3 latitude, 4-5 longitude, 6 fix quality. Fifteen elements are
        // required, counting the appended '.'.
        if (param.length >= 15) {
            Log.d("NmeaSensor", "OK GGA");

            // Any quality other than the literal '0' counts as a fix, including an empty field.
            if (param[6].compareTo("0") != 0) {
                int h = Integer.parseInt(param[1].substring(0, 2));
                int m = Integer.parseInt(param[1].substring(2, 4));
                float s = Converter.stringToFloat(param[1].substring(4));

                // Uses the same ZDA midnight base and time arithmetic as GLL.
                long datetime = gpsTime + h * 60 * 60 * 1000 + m * 60 * 1000 + (long) (1000 * s);

                Location location = new Location("gga");
                location.setAltitude(0);

                location.setLatitude(getNmeaLatitude(param[2], param[3]));
                location.setLongitude(getNmeaLongitude(param[4], param[5]));

                location.setTime(datetime);

                if (previousLocation != null) {
                    if (location.getTime() > previousLocation.getTime()) {
                        registerInput(Sentence.GGA);
                        Log.d("NmeaSensor", "GGA UPDATE");
                        onLocationUpdated(location);
                    }
                    else {
                        Log.d("NmeaSensor", "GGA skip - time not valid");
                    }
                }
                else {
                    Log.d("NmeaSensor", "GGA skip - no previous");
                }
                previousLocation = location;
            }
            else {
                Log.d("NmeaSensor", "GGA skip - quality is 0");
            }
        }
    }

    /*
        ZDA - Time & Date
        $--ZDA,hhmmss.ss,xx,xx,xxxx,x
     */
    private void parseZDA(long time, String[] param) {
        if (param.length >= 7) {
            Log.d("NmeaSensor", "OK ZDA");

            // Starts from today's UTC date and replaces it with day (field 2), month (field 3) and
            // year (field 4) only when all three are present; the month is made zero-based for
            // Calendar.
            GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            Log.d("NmeaSensor", "zda date1 " + year + " " + month + " " + day);

            if (param[2].compareTo("") != 0 && param[3].compareTo("") != 0 && param[4].compareTo("") != 0) {
                year = Integer.parseInt(param[4]);
                month = Integer.parseInt(param[3]) - 1;
                day = Integer.parseInt(param[2]);
                Log.d("NmeaSensor", "zda date2 " + year + " " + month + " " + day);
            }
            date.set(year, month, day, 0, 0, 0);
            // set() leaves the calendar's current milliseconds in place, so dividing by 1000 and
            // multiplying back drops them; a value ending in 123 ms ends in 000.
            gpsTime = (long) Math.floor(date.getTimeInMillis() / 1000) * 1000;
            // Registered even when the date came from the device clock, which lets GLL and GGA
            // proceed.
            registerInput(Sentence.ZDA);
        }
    }

    /*
        RMC - Recommended minimum specific GPS/TRANSIT Data
        $--RMC,hhmmss.ss,A,llll.ll,a,yyyyy.yy,a,x.x,x.x,xxxx,x.x,a,m,a*hh<CR><LF>
        2 - Status, A - data valid, else not valid.
     */
    private void parseRMC(long time, String[] param) {
        // Fields: 1 time, 2 status, 3-6 latitude and longitude with hemispheres, 7 speed, 8
        // course, 9 date ddmmyy.
        if (param.length >= 12) {
            Log.d("NmeaSensor", "OK RMC");
            if (param[2].compareTo("A") == 0) { // data valid
                if (readPosition) {
                    if (param[1].compareTo("") != 0 && param[3].compareTo("") != 0 && param[4].compareTo("") != 0 && param[5].compareTo("") != 0 && param[6].compareTo("") != 0) {
                        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        int year = date.get(Calendar.YEAR);
                        int month = date.get(Calendar.MONTH);
                        int day = date.get(Calendar.DAY_OF_MONTH);
                        Log.d("NmeaSensor", "rmc date1 " + year + " " + month + " " + day);

                        // In ddmmyy, characters 0-1 are the day, 2-3 the month, and 4-5 a
                        // two-digit year taken as 2000 plus that value. Without a date, the
                        // device's UTC date is used.
                        if (param[9].compareTo("") != 0) {
                            Log.d("NmeaSensor", "rmc date2 read " + param[9]);
                            year = (Integer.parseInt(param[9].substring(4, 6)) + 2000);
                            month = Integer.parseInt(param[9].substring(2, 4)) - 1;
                            day = Integer.parseInt(param[9].substring(0, 2));
                            Log.d("NmeaSensor", "rmc date2 " + year + " " + month + " " + day);
                        }
                        date.set(year, month, day, 0, 0, 0);

                        int h = Integer.parseInt(param[1].substring(0, 2));
                        int m = Integer.parseInt(param[1].substring(2, 4));
                        float s = Converter.stringToFloat(param[1].substring(4));

                        // Same millisecond truncation as in parseZDA, then the time of day is
                        // added.
                        long date_mils = (long) Math.floor(date.getTimeInMillis() / 1000) * 1000;
                        long time_mils = date_mils + h * 60 * 60 * 1000 + m * 60 * 1000 + (long) (1000 * s);

                        Location location = new Location("rmc");
                        location.setAltitude(0);

                        location.setLatitude(getNmeaLatitude(param[3], param[4]));
                        location.setLongitude(getNmeaLongitude(param[5], param[6]));

                        location.setTime(time_mils);

                        // Bearing and speed are set only when both are present; the speed field
                        // goes through Converter.speedKN2MS.
                        if (param[7].compareTo("") != 0 && param[8].compareTo("") != 0) {
                            location.setBearing(Converter.stringToFloat(param[8]));
                            location.setSpeed(Converter.speedKN2MS(Converter.stringToFloat(param[7])));
                        }

                        // Shares previousLocation with GLL and GGA, so switching between sources
                        // still requires strictly increasing times.
                        if (previousLocation != null) {
                            if (location.getTime() > previousLocation.getTime()) {
                                registerInput(Sentence.RMC);
                                onLocationUpdated(location);
                            }
                            else {
                                Log.d("NmeaSensor", "RMC time skip - time not valid");
                            }
                        }
                        else {
                            Log.d("NmeaSensor", "RMC time skip - no previous");
                        }
                        previousLocation = location;
                    }
                    else {
                        Log.d("NmeaSensor", "RMC time skip - missing date/time");
                    }
                }
                // Ground data does not depend on readPosition or on the position checks above, so
                // a valid RMC without a position still yields course and speed when readGround is
                // on. Registering RMC here keeps VTG suppressed.
                if (readGround && param[7].compareTo("") != 0 && param[8].compareTo("") != 0) {
                    registerInput(Sentence.RMC);
                    onSogCogTrueUpdated(new DataItem(time, Converter.stringToFloat(param[8]), Converter.speedKN2MS(Converter.stringToFloat(param[7]))));
                }

            }
            else {
                Log.d("NmeaSensor", "RMC time skip - data not valid");
            }

        }
    }

    /*
        VTG - Track made good and Ground speed
        VTG,x.x,T,x.x,M,x.x,N,x.x,K,m,*hh<CR><LF>
     */
    private void parseVTG(long time, String[] param) {
        // Fields: 1 true course 'T', 3 magnetic course 'M', 5 speed 'N', 7 speed 'K'. Speed
        // prefers the N field, falls back to K, and stays 0 if neither label matches. Course
        // prefers true and only one callback is made; with no course field nothing is reported,
        // even when a speed is present.
        if (param.length >= 9) {
            Log.d("NmeaSensor", "OK VTG");
            float speed = 0;
            if (param[5].compareTo("") != 0 || param[7].compareTo("") != 0) {
                if (param[5].compareTo("") != 0 && param[6].compareTo("N") == 0) {
                    speed = Converter.speedKN2MS(Converter.stringToFloat(param[5]));
                }
                else if (param[7].compareTo("") != 0 && param[8].compareTo("K") == 0) {
                    speed = Converter.speedKMH2MS(Converter.stringToFloat(param[7]));
                }

                if (param[1].compareTo("") != 0 || param[3].compareTo("") != 0) {
                    if (param[1].compareTo("") != 0 && param[2].compareTo("T") == 0) {
                        registerInput(Sentence.VTG);
                        onSogCogTrueUpdated(new DataItem(time, Converter.stringToFloat(param[1]), speed));
                    }
                    else if (param[3].compareTo("") != 0 && param[4].compareTo("M") == 0) {
                        registerInput(Sentence.VTG);
                        onSogCogMagneticUpdated(new DataItem(time, Converter.stringToFloat(param[3]), speed));
                    }
                }
            }

        }
    }

    /*
        VHW - Water speed
        VHW,x.x,T,x.x,M,x.x,N,x.x,K,m,*hh<CR><LF>.
     */
    private void parseVHW(long time, String[] param) {
        if (param.length >= 9) {
            Log.d("NmeaSensor", "OK VHW");

            // Heading and water speed are handled separately, so one sentence can produce both a
            // compass callback and a lag callback. Heading is sent with speed 0 and speed with
            // angle 0; true heading is preferred over magnetic, and the N speed over the K speed.
            if (readBoat && (param[1].compareTo("") != 0 || param[3].compareTo("") != 0)) {
                if ((param[1].compareTo("") != 0 && param[2].compareTo("T") == 0)) {
                    registerInput(Sentence.VHW);
                    onTrueCompassUpdated(new DataItem(time, Converter.stringToFloat(param[1]), 0));
                }
                else if (param[3].compareTo("") != 0 && param[4].compareTo("M") == 0) {
                    registerInput(Sentence.VHW);
                    onMagneticCompassUpdated(new DataItem(time, Converter.stringToFloat(param[3]), 0));
                }
            }
            if (readBoat && (param[5].compareTo("") != 0 || param[7].compareTo("") != 0)) {
                if (param[5].compareTo("") != 0 && param[6].compareTo("N") == 0) {
                    registerInput(Sentence.VHW);
                    onLagUpdated(new DataItem(time, 0, Converter.speedKN2MS(Converter.stringToFloat(param[5]))));
                }
                else if (param[7].compareTo("") != 0 && param[8].compareTo("K") == 0) {
                    registerInput(Sentence.VHW);
                    onLagUpdated(new DataItem(time, 0, Converter.speedKMH2MS(Converter.stringToFloat(param[7]))));
                }
            }
        }
    }

    /*
        HDT - Vessel heading, True
        $--HDT,x.x,T*hh<CR><LF>.
     */
    private void parseHDT(long time, String[] param) {
        // Reports field 1 as true heading only when field 2 is 'T'.
        if (param.length >= 3) {
            Log.d("NmeaSensor", "OK HDT");
            if ((param[1].compareTo("") != 0 || param[2].compareTo("") != 0)) {
                if (param[2].compareTo("T") == 0) {
                    registerInput(Sentence.HDT);
                    onTrueCompassUpdated(new DataItem(time, Converter.stringToFloat(param[1]), 0));
                }
            }
        }
    }

    /*
        HDM - Vessel heading, Magnetic
        $--HDM,x.x,M*hh<CR><LF>.
     */
    private void parseHDM(long time, String[] param) {
        // Reports field 1 as magnetic heading only when field 2 is 'M'.
        if (param.length >= 3) {
            Log.d("NmeaSensor", "OK HDM");
            if ((param[1].compareTo("") != 0 || param[2].compareTo("") != 0)) {
                if (param[2].compareTo("M") == 0) {
                    registerInput(Sentence.HDM);
                    onMagneticCompassUpdated(new DataItem(time, Converter.stringToFloat(param[1]), 0));
                }
            }
        }
    }

    /*
        HDG - Vessel heading, Magnetic
        $--HDG,x.x,x.x,a,x.x,a*hh<CR><LF>.
     */
    private void parseHDG(long time, String[] param) {
        // Only the heading field is used; fields 2-5 are ignored, and the heading is reported
        // unchanged as magnetic.
        if (param.length >= 6) {
            Log.d("NmeaSensor", "OK HDG");
            if (param[1].compareTo("") != 0) {
                registerInput(Sentence.HDG);
                onMagneticCompassUpdated(new DataItem(time, Converter.stringToFloat(param[1]), 0));
            }
        }
    }

    /*
        MWV - Wind Speed and Angle
        MWV,x.x,a,x.x,a,A*hh<CR><LF>.
     */
    private void parseMWV(long time, String[] param) {
        Log.d("NmeaSensor", "MWV test " + param.length);

        // Fields: 1 angle, 2 reference 'T' or 'R', 3 speed, 4 unit K, M or N, 5 status; only
        // status 'A' is used. M speeds are taken as they are, and for true wind an unknown unit
        // leaves the speed at 0.
        if (param.length >= 6) {
            Log.d("NmeaSensor", "OK2 MWV");
            // check reference
            if (param[2].compareTo("T") == 0) {
                if (param[5].compareTo("A") == 0) {
                    float dir = 0;
                    float speed = 0;

                    dir = Converter.stringToFloat(param[1]);
                    if (param[4].compareTo("K") == 0) {
                        speed = Converter.speedKMH2MS(Converter.stringToFloat(param[3]));
                    }
                    else if (param[4].compareTo("M") == 0) {
                        speed = Converter.stringToFloat(param[3]);
                    }
                    else if (param[4].compareTo("N") == 0) {
                        speed = Converter.speedKN2MS(Converter.stringToFloat(param[3]));
                    }

                    hasMWVTrue = true;
                    registerInput(Sentence.MWV);
                    onTrueWindUpdated(new DataItem(time, dir, speed));
                }
            }
            else if (param[2].compareTo("R") == 0) {
                // Relative readings are dropped once any true MWV has been seen.
                if (!hasMWVTrue) {
                    if (param[5].compareTo("A") == 0) {
                        mwvRelative.time = time;

                        if (param[1].compareTo("") != 0) {
                            mwvRelative.direction = Converter.stringToFloat(param[1]);
                        }
                        if (param[4].compareTo("K") == 0) {
                            mwvRelative.speed = Converter.speedKMH2MS(Converter.stringToFloat(param[3]));
                        }
                        else if (param[4].compareTo("M") == 0) {
                            mwvRelative.speed = Converter.stringToFloat(param[3]);
                        }
                        else if (param[4].compareTo("N") == 0) {
                            mwvRelative.speed = Converter.speedKN2MS(Converter.stringToFloat(param[3]));
                        }

                        registerInput(Sentence.MWV);
                        onAparentWindUpdated(mwvRelative);
                    }
                }
            }
        }
    }

    /*
        VWR - Wind Speed and Angle (Apparent wind)
        $--VWR,x.x,a,x.x,N,x.x,M,x.x,K*hh<CR><LF>.
     */
    private void parseVWR(long time, String[] param) {
        // Fields: 1 angle, 2 side, and speeds at 3, 5 and 7 with labels N, M and K at 4, 6 and 8.
        // Angle and side must be present plus at least one speed; the first speed whose label
        // matches is used, in that order.
        if (param.length >= 9) {
            Log.d("NmeaSensor", "OK VWR");

            if (param[1].compareTo("") != 0 && param[2].compareTo("") != 0 && (param[3].compareTo("") != 0 || param[5].compareTo("") != 0 || param[7].compareTo("") != 0)) {
                float dir = 0;
                float speed = 0;

                dir = Converter.stringToFloat(param[1]);

                // Angles on the left side become negative: '30,L' gives -30. Any other side keeps
                // the angle positive.
                if (param[2].compareTo("L") == 0) {
                    dir = 0 - dir;
                }

                if (param[3].compareTo("") != 0 && param[4].compareTo("N") == 0) {
                    speed = Converter.speedKN2MS(Converter.stringToFloat(param[3]));
                }
                else if (param[5].compareTo("") != 0 && param[6].compareTo("M") == 0) {
                    speed = Converter.stringToFloat(param[5]) + 0.0001f;
                }
                else if (param[7].compareTo("") != 0 && param[8].compareTo("K") == 0) {
                    speed = Converter.speedKMH2MS(Converter.stringToFloat(param[7]));
                }

                registerInput(Sentence.VWR);
                onAparentWindUpdated(new DataItem(time, dir, speed));
            }
        }
    }

    /*
        MWD - Wind Direction and Speed
        $--MWD,x.x,T,x.x,M,x.x,N,x.x,M,*hh<CR><LF>.
     */
    private void parseMWD(long time, String[] param) {
        // Fields: 1 direction 'T', 3 direction 'M', 5 speed 'N', 7 speed 'M'. A usable speed is
        // required, and the M speed wins over the N one. If neither direction is labelled, nothing
        // is reported and no input is registered.
        if (param.length >= 9) {
            Log.d("NmeaSensor", "OK MWD");

            if ((param[5].compareTo("") != 0 && param[6].compareTo("N") == 0) || (param[7].compareTo("") != 0 && param[8].compareTo("M") == 0)) {
                float dir = 0;
                float speed = 0;

                if (param[7].compareTo("") != 0 && param[8].compareTo("M") == 0) {
                    speed = Converter.stringToFloat(param[7]);
                }
                else if (param[5].compareTo("") != 0 && param[6].compareTo("N") == 0) {
                    speed = Converter.speedKN2MS(Converter.stringToFloat(param[5]));
                }

                if (param[1].compareTo("") != 0 && param[2].compareTo("T") == 0) {
                    dir = Converter.stringToFloat(param[1]);
                    registerInput(Sentence.MWD);
                    onTrueGroundWindUpdated(new DataItem(time, dir, speed));
                }
                else if (param[3].compareTo("") != 0 && param[4].compareTo("M") == 0) {
                    dir = Converter.stringToFloat(param[3]);
                    registerInput(Sentence.MWD);
                    onMagneticGroundWindUpdated(new DataItem(time, dir, speed));

                }

            }
        }
    }

    /*
        MDA
        $--MDA,x.x,I,x.x,B,x.x,C,x.x,C,x.x,a,x.x,C,x.x,C,x.x,C,x.x,T,x.x,M,x.x,N,x.x,M*hh<CR><LF>.
     */
    private void parseMDA(long time, String[] param) {
        // Reads field 13 as direction and field 19 as speed, both as they stand, with no unit
        // conversion and no check of their unit letters, and reports them as true ground wind.
        if (param.length >= 21) {
            Log.d("NmeaSensor", "OK MDA");

            if ((param[13].compareTo("") != 0 && param[19].compareTo("") != 0)) {
                float dir = Converter.stringToFloat(param[13]);
                float speed = Converter.stringToFloat(param[19]);
                registerInput(Sentence.MDA);
                onTrueGroundWindUpdated(new DataItem(time, dir, speed));
            }
        }
    }

    /*
        DPT
        $--DPT,x.x,x.x*hh<CR><LF>
     */
    private void parseDPT(long time, String[] param) {
        // Field 1 goes to the listener unconverted. registerInput is not called, so haveInput(DPT)
        // stays false and the duplicate filter never drops a DPT line.
        if (param.length >= 3) {
            float depth = Converter.stringToFloat(param[1]);
            onDepthUpdated(depth);
        }
    }

    // data handlers
    public void onSogCogTrueUpdated(DataItem ground) {
        // Each forwarding method below logs and then passes the item on unchanged when a listener
        // is set.
        Log.d("NmeaSensor", "onSogCogTrueUpdated " + ground.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onSogCogTrueUpdated(ground);
    }

    public void onSogCogMagneticUpdated(DataItem ground) {
        Log.d("NmeaSensor", "onSogCogMagneticUpdated " + ground.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onSogCogMagneticUpdated(ground);
    }

    public void onTrueCompassUpdated(DataItem compass) {
        Log.d("NmeaSensor", "onTrueCompassUpdated " + compass.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onTrueCompassUpdated(compass);
    }

    public void onMagneticCompassUpdated(DataItem compass) {
        Log.d("NmeaSensor", "onMagneticCompassUpdated " + compass.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onMagneticCompassUpdated(compass);
    }

    public void onLagUpdated(DataItem lag) {
        Log.d("NmeaSensor", "onLagUpdated " + lag.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onLagUpdated(lag);
    }

    public void onTrueWindUpdated(DataItem trueWind) {
        Log.d("NmeaSensor", "onTrueWindUpdated " + trueWind.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onTrueWindUpdated(trueWind);
    }

    public void onAparentWindUpdated(DataItem apparentWind) {
        Log.d("NmeaSensor", "onAparentWindUpdated " + apparentWind.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onApparentWindUpdated(apparentWind);
        else {
            Log.d("NmeaSensor", "nmeaUpdateListener is null");
        }
    }

    public void onTrueGroundWindUpdated(DataItem groundWind) {
        Log.d("NmeaSensor", "onTrueGroundWindUpdated " + groundWind.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onTrueGroundWindUpdated(groundWind);
    }

    public void onMagneticGroundWindUpdated(DataItem groundWind) {
        Log.d("NmeaSensor", "onMagneticGroundWindUpdated " + groundWind.getLog());
        if (nmeaUpdateListener != null) nmeaUpdateListener.onMagneticGroundWindUpdated(groundWind);
    }

    /**
     * Pushes a copy of the fix to the test provider, then notifies the listener whatever the
     * outcome of the mock update.
     */
    public void onLocationUpdated(Location location) {
        Log.d("NmeaSensor", "onLocationUpdated ");

        // if not NULL
        if (locationManager != null) {
            // set mock location update
            if (locationManager.isProviderEnabled(GPS_MOCK_PROVIDER)) {
                try
                {
                    // new mock GPS location
                    Location mockLocation = new Location(GPS_MOCK_PROVIDER);
                    mockLocation.setLatitude(location.getLatitude());
                    mockLocation.setLongitude(location.getLongitude());
                    mockLocation.setAltitude(location.getAltitude());
                    mockLocation.setBearing(location.getBearing());
                    mockLocation.setSpeed(location.getSpeed());
                    // Accuracy, time and elapsed realtime are all filled in because the platform
                    // rejects an incomplete Location for a test provider; the elapsed realtime is
                    // taken at this moment, not from the fix.
                    mockLocation.setAccuracy((float) 0.5);
                    mockLocation.setTime(location.getTime());
                    mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

                    // Errors here are only logged and do not stop the listener call below.
                    locationManager.setTestProviderLocation(GPS_MOCK_PROVIDER, mockLocation);
                } catch (Exception e) {
                    Log.d("NmeaSensor", "onLocationUpdated MOCK error " + e.toString());
                }
            }
            else {
                Log.d("NmeaSensor", "onLocationUpdated MOCK provider disabled");
            }
            Log.d("NmeaSensor", "onLocationUpdated MOCK DONE");
        }
        else {
            Log.d("NmeaSensor", "onLocationUpdated locationManager = null");
        }

        if (nmeaUpdateListener != null) nmeaUpdateListener.onLocationUpdated(location);
        else {
            Log.d("NmeaSensor", "nmeaUpdateListener is null");
        }
    }

    public void onDepthUpdated(float depth) {
        Log.d("NmeaSensor", "onDepthUpdated ");
        if (nmeaUpdateListener != null) nmeaUpdateListener.onDepthUpdated(depth);
    }

    public void onStatusChanged() {
        if (nmeaUpdateListener != null) nmeaUpdateListener.onStatusChanged();
    }

    /**
     * Parses ddmm.mmm: '4916.45','N' gives 49 + 16.45/60 = 49.274167, and 'S' negates the result.
     * Any other hemisphere letter keeps it positive.
     */
    private double getNmeaLatitude(String lat, String latDir) {
        int latd = Integer.parseInt(lat.substring(0, 2));
        double latf = Double.parseDouble(lat.substring(2));
        double latp = latd + (latf / 60);
        if (latDir.compareTo("S") == 0) {
            latp = 0 - latp;
        }
        return latp;
    }


    /**
     * Parses dddmm.mmm with three degree digits: '12311.12','W' gives -(123 + 11.12/60) =
     * -123.185333.
     */
    private double getNmeaLongitude(String lon, String lonDir) {
        int lond = Integer.parseInt(lon.substring(0, 3));
        double lonf = Double.parseDouble(lon.substring(3));
        double lonp = lond + (lonf / 60);
        if (lonDir.compareTo("W") == 0) {
            lonp = 0 - lonp;
        }
        return lonp;
    }

    /**
     * Stores the label and notifies the listener through onStatusChanged.
     */
    public void setStatus(String statusLabel) {
        Log.d("NmeaSensor", "setstatus " + statusLabel);
        status = statusLabel;
        onStatusChanged();
    }

    public String getStatus() {
        // Returns 'NMEA' alone for an empty status, otherwise 'NMEA ' followed by the label.
        return status.compareTo("") == 0 ? "NMEA" : "NMEA " + status;
    }

    /**
     * Clears the fix baseline, the ZDA date base and all input timestamps, so the priorities and
     * the ZDA requirement of GLL and GGA start over, and detaches the listener. The
     * duplicate-filter text and times, hasMWVTrue, the configuration and locationManager are kept,
     * and the test provider is not removed.
     */
    public void cancel() {
        Log.d("NmeaSensor", "cancel");
        isActive = false;
        previousLocation = null;
        gpsTime = 0L;
        Arrays.fill(sentenceInput, 0L);
        removeNmeaUpdateListener();
    }
}

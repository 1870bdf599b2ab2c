package util;

import android.os.Bundle;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * BundleToJSON is a class for converting Bundle items to JSON objects.
 * Nested objects are stored as child elements. Bundle objects that are
 * not String, Numeric or Array (including ArrayList) are stored as as 
 * Strings.
 *
 */
public class BundleToJSON {
	public static String toString(Bundle b) throws IllegalArgumentException {
        if (b == null) {
            throw new IllegalArgumentException("bundle can not be null");
        }
        JSONStringer json = new JSONStringer();
        // A JSONException is not passed on. The caller gets json.toString() as it stands.
        try {
            convert(json, b);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    private static void convert(JSONStringer json, Object value) throws JSONException {
        // Null is written as an empty string, not as JSON null.
        if (value == null) {
        	json.value("");
        } else if (value instanceof Bundle) {
            Bundle b = (Bundle) value;
            json.object();
            for (String k : b.keySet()) {
            	json.key(k);
                convert(json, b.get(k));
            }
            json.endObject();
        } else if (value.getClass().isArray()) {
        	json.array();
            int length = Array.getLength(value);
            for (int i = 0; i < length; ++i) {
                convert(json, Array.get(value, i));
            }
            json.endArray();
        } else if (value instanceof ArrayList) {
            json.array();
            ArrayList<?> array = ((ArrayList<?>) value);
            for (Object object : array) {
                convert(json, object);
            }
            json.endArray();
        } else if (value instanceof Throwable) {
            Throwable t = (Throwable) value;
            StringWriter text = new StringWriter();
            t.printStackTrace(new PrintWriter(text));
            json.value(text.toString());
        } else {
        	json.value(value);
        }
    }
    
    /**
     * Creates a new bundle that contains all values that are new or changed when b1 is newer than b0
     * @param b0 model
     * @param b1 delta
     * @return bundle containing ONLY differences between b0 and b1 (changes are stored based on b1 values and deletions are NOT stored at all)
     */
    public static Bundle getDelta(Bundle b0,Bundle b1) {
    	// With no model, all of b1 counts as new. A null b1 yields null, meaning no change.
    	if (b0 == null) return b1;
    	if (b1 == null) return null;
    	
    	Bundle delta = new Bundle();
    	boolean changed = false;
    	for (String key : b1.keySet()) {
    		Object val1 = b1.get(key);
    		if (b0.containsKey(key)) {
    			// same key name detected, now compare
    			if (val1 instanceof Bundle) {
    				// check bundle delta
    				Bundle bundle = getDelta((Bundle) b0.get(key),(Bundle) val1);
    				// Only nested bundles that actually differ are stored.
    				if (bundle != null) {
    					delta.putBundle(key, bundle);
    					changed = true;
    				}
    			}
    			else if (val1 == null) {
    				// A value changed to null marks a change but stores nothing, so it shows only
    				// through a non-null result.
    				if (b0.get(key) != null) changed = true;
    			}
    			else if (val1.getClass().getName().equals("[I")) {
    				if (!Arrays.equals(b0.getIntArray(key),b1.getIntArray(key))) {
    					delta.putIntArray(key, b1.getIntArray(key));
    					changed = true;
    				}
    			}
    			else if (val1.getClass().getName().equals("[F")) {
    				if (!Arrays.equals(b0.getFloatArray(key),b1.getFloatArray(key))) {
    					delta.putFloatArray(key, b1.getFloatArray(key));
    					changed = true;
    				}
    			}
    			else if (b0.get(key) == null || !b0.get(key).equals(val1)) {
    				// Only Integer, String, Float, Boolean and Long are copied. Other changed
    				// types still set changed.
    				if (val1 instanceof Integer) {
        				delta.putInt(key,(Integer) val1);
        			}
        			else if (val1 instanceof String) {
        				delta.putString(key,(String) val1);
        			}
        			else if (val1 instanceof Float) {
        				delta.putFloat(key,(Float) val1);
        			}
        			else if (val1 instanceof Boolean) {
        				delta.putBoolean(key,(Boolean) val1);
        			}
        			else if (val1 instanceof Long) {
        				delta.putLong(key,(Long) val1);
        			}		
        			changed = true;
    			}
    		}
    		else {
    			// key does not exist in first bundle (value0)
    			// thus add to delta (this is a change indeed!)
    			Log.d("delta",key+"="+(val1 == null ? "null" : val1.getClass().toString()));
    			if (val1 instanceof Integer) {
    				delta.putInt(key,(Integer) val1);
    			}
    			else if (val1 instanceof String) {
    				delta.putString(key,(String) val1);
    			}
    			else if (val1 instanceof Float) {
    				delta.putFloat(key,(Float) val1);
    			}
    			else if (val1 instanceof Boolean) {
    				delta.putBoolean(key,(Boolean) val1);
    			}
    			else if (val1 instanceof Long) {
    				delta.putLong(key,(Long) val1);
    			}
    			else if (val1 != null && val1.getClass().getName().equals("[I")) {
    				delta.putIntArray(key, b1.getIntArray(key));
    			}
    			else if (val1 != null && val1.getClass().getName().equals("[F")) {
    				delta.putFloatArray(key, b1.getFloatArray(key));
    			}
    			
    			changed = true;
    		}
    		
    	}
    	
    	// Null means b1 adds or changes nothing. Removed keys never count.
    	return (changed ? delta : null);
    }
}

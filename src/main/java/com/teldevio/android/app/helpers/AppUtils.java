/*
 * Static helpers with no shared state beyond one field: regex checks, hex and MD5 conversions,
 * cache deletion, API-level-dependent network checks, bitmap scaling, view styling, notification
 * building and opening links. Most methods stand alone. clearCache relies on the recursive delete,
 * and saltedMd5 relies on md5. resolveTypeface and applyTypeface both read the shared
 * customTypeface field and fall back to default behaviour while it is null.
 */
package com.teldevio.android.app.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import pl.esterownik.android.ecoal.R;

public class AppUtils {

    /**
     * Read by resolveTypeface and applyTypeface; while null, the first returns its argument and
     * the second does nothing.
     */
    private static Typeface customTypeface = null;
    
    public static boolean isValidEmail(String email) {
    	// The local part allows letters, digits and many punctuation characters, including quotes,
    	// brackets and a further @. The domain must be dot-separated runs of letters, digits and
    	// hyphens, so "a@b" passes but "a@b..c" fails.
    	String emailRegex = "^[a-zA-Z0-9#_~!$&'()*+,;=:.\"(),:;<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$";

    	Pattern pattern = Pattern.compile(emailRegex);
    	// matches() needs the whole string to fit the pattern, not only a substring.
    	return pattern.matcher(email).matches();
    }

    /**
     * Uses the same expression and whole-string match as isValidEmail, so both give the same
     * answer for any input.
     */
    public static boolean isValidEmailAddress(String email) {
   	   String ePattern = "^[a-zA-Z0-9#_~!$&'()*+,;=:.\"(),:;<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$";
       java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
       java.util.regex.Matcher m = p.matcher(email);
       return m.matches();
    }

    public static boolean isValidPhone(String phone) {
    	// Requires exactly nine ASCII digits with no spaces or leading '+', so "123456789" passes
    	// and "+123456789" fails.
    	String phoneRegex = "^[0-9]{9}$";

    	Pattern pattern = Pattern.compile(phoneRegex);
    	return pattern.matcher(phone).matches();
    }

    
    public static int parseColor(String hex, int defVal) {
		try {
			// Expects "#RRGGBB": the first character is dropped and "FF" prepended for full alpha.
			// For example, "#336699" parses to 0xFF336699, which the cast turns into the negative
			// ARGB int. Null, too short or non-hex input ends in the catch and yields defVal.
			return (int)Long.parseLong("FF" + hex.substring(1), 16);
		}
    	catch(Exception e) {
    	}
		return defVal;
    }

    
    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * digits; the empty string comes back only when MD5 is unavailable.
     */
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] digest = md.digest();
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // The & 0xff turns the signed byte into 0–255 so %02x prints exactly two digits;
                // for example, byte -1 prints as "ff".
                result.append(String.format("%02x", digest[i] & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    
    /**
     * Prepends a fixed prefix before hashing, so the result differs from md5(str) for the same
     * input.
     */
    public static String saltedMd5(String str) {
    	return md5("SALT_PLACEHOLDER" + str);
    }
    
    /**
     * Uses the same two-digit lowercase encoding as md5, with the builder presized to two
     * characters per byte; hexToBytes reads this format back.
     */
    public static String toHex(final byte[] bytes) {
        final StringBuilder s = new StringBuilder(2 * bytes.length);
        for (final byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }
    

    /**
     * Deletes the cache directory and everything under it; any exception is logged at trace level
     * instead of propagating.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursive(dir);
            }
        } catch (Exception e) { 
        	RemoteLogger.logTrace("Helpers", e.getMessage());
		}
    }
    

	public static String formatColorHex(int color) {
	    // Masks off the alpha byte and prints six uppercase hex digits with no '#'; for example,
	    // 0xFF336699 gives "336699".
	    return String.format("%06X", (0xFFFFFF & color));
	}
	
	
    /**
     * Works depth-first, deleting children before their parent, because File.delete fails on a
     * non-empty directory. The first failed delete stops the walk and returns false, leaving the
     * remaining entries in place.
     */
    private static boolean deleteRecursive(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    
    /**
     * Inserts colons only into a 12-character string, so "a1b2c3d4e5f6" becomes
     * "A1:B2:C3:D4:E5:F6". Any other length is returned unchanged and not uppercased, and null or
     * empty input gives null.
     */
    public static String formatMacAddress(String mac) {
        if (mac == null || mac.isEmpty()) {
            return null;
        }

    	if(mac.length() == 12) {
    		return (mac.substring(0, 2) + ":" + mac.substring(2, 4) + ":" + mac.substring(4, 6) + ":" + mac.substring(6, 8) + ":" + mac.substring(8, 10) + ":" + mac.substring(10, 12)).toUpperCase();
    	}
    	return mac;
    }


    /**
     * Only a 32-character string is split, into five 6-character groups and a final 2-character
     * group joined by hyphens. Other lengths pass through unchanged, and null or empty input gives
     * null.
     */
    public static String formatUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }

		if(uuid.length() == 32) {
    		return uuid.substring(0, 6) + "-" + uuid.substring(6, 12) + "-" + uuid.substring(12, 18) + "-" + uuid.substring(18, 24) + "-" + uuid.substring(24, 30) + "-" + uuid.substring(30, 32);
    	}
    	return uuid;
    }

    
    /**
     * Reads two hex digits per byte, high nibble first, so "0aff" gives {0x0A, (byte)0xFF}, and
     * null gives an empty array. The length must be even, because an odd length makes charAt(i+1)
     * throw.
     */
    public static byte[] hexToBytes(String str) {
    	if (str == null)
    		return new byte[0];
    	
    	int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                                 + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }
	

    /**
     * Returns true only for a Wi-Fi connection. From Marshmallow it checks the active network's
     * transport. On Lollipop it scans all networks for a connected Wi-Fi one. Earlier versions
     * check the legacy active network info.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Network networkInfo = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(networkInfo);
            return (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        }
        else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            boolean hasNetwork = false;
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Accumulates with OR, so one connected Wi-Fi network among several is enough.
                    hasNetwork |= networkInfo.isConnected();
                }
            }
            return hasNetwork;
        }
        else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            return networkInfo != null 
            		&& networkInfo.isConnected() 
            		&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
    }
    
    
    /**
     * From Marshmallow the active network must carry the validated capability; earlier versions
     * accept any connected active network.
     */
    public static boolean hasInternetConnection(Context context) {
    	if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
    	else {
	        ConnectivityManager manager
			        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
	        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	        return networkInfo != null && networkInfo.isConnected();
        }    	
    }


    @SuppressWarnings("deprecation")
    public static boolean isPoorNetworkTestEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The setting holds 1 for enabled and any other stored value for disabled; -1 is the
            // sentinel meaning the setting is absent.
            int poorNetworkTestEnabled = Settings.Global.getInt(resolver, "wifi_watchdog_poor_network_test_enabled", -1);
            if (poorNetworkTestEnabled != -1)
                return poorNetworkTestEnabled == 1;//return true if the value is 1, false otherwise
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // When the setting is absent, the default is read by reflection from a static
                    // field of a platform class; any reflection failure returns false.
                    Class<?> wifiWatchdogStateMachine = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                    Field enabledField = wifiWatchdogStateMachine.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                    if(!enabledField.isAccessible())
                    	enabledField.setAccessible(true);
                    return enabledField.getBoolean(null);
                } catch (IllegalAccessException | NoSuchFieldException | ClassNotFoundException | IllegalArgumentException e) {
                    return false;
                }
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int poorNetworkTestEnabled = Settings.Secure.getInt(resolver, "wifi_watchdog_poor_network_test_enabled", -1);
            if (poorNetworkTestEnabled != -1)
                return poorNetworkTestEnabled == 1;
            return true;
        }
        // Versions older than ICE_CREAM_SANDWICH_MR1 always report false.
        return false;
    }

    
    /**
     * Reads the stream as text in the default charset and appends the system line separator after
     * every line, including the last, so "a\nb" becomes "a"+sep+"b"+sep. Any exception returns
     * def.
     */
    public static String readStream(InputStream is, String def) {
    	try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuffer buffer = new StringBuffer("");
	        String value = System.getProperty("line.separator");
	        String s;
			while ((s = reader.readLine()) != null) {
			    buffer.append(s + value);
			}
			reader.close();
	        return buffer.toString();
    	}
    	catch (Exception e) { 
		}
    	return def;
    }


	/**
	 * Shrinks only when either side exceeds its limit. Both sides are divided by the larger of the
	 * two ratios to keep the aspect: 2000x1000 into 1000x1000 gives ratios 2.0 and 1.0, so
	 * 1000x500. An image within both limits is returned as the same object.
	 */
	public static Bitmap scaleBitmap(Bitmap source, int maxWidth, int maxHeight) {
		if((float)source.getWidth()/maxWidth > 1 || (float)source.getHeight()/maxHeight > 1) {
			return Bitmap.createScaledBitmap(source, (int)(source.getWidth()/Math.max((float)source.getWidth()/(float)maxWidth, (float)source.getHeight()/(float)maxHeight)), (int)(source.getHeight()/Math.max((float)source.getWidth()/(float)maxWidth, (float)source.getHeight()/(float)maxHeight)), true); 
		}
		else
			return source;
	}

	
	/**
	 * Null or empty text returns defVal without parsing; unparsable or out-of-range text also ends
	 * at defVal.
	 */
	public static int parseIntOrDefault(String text, int defVal) {
		try {
			if(text != null && !text.isEmpty())
				return Integer.parseInt(text);
		}
		catch(Exception e) {
			//it's ok, just return default
		}
		return defVal;
	}
	

    public static void tintMenuIcons(Menu menu, int newColor) {
        for(int i=0; i<menu.size(); i++){
            Drawable drawable = menu.getItem(i).getIcon();
            
            if(drawable != null) {
                // mutate() gives this drawable its own state, so the filter does not tint other
                // users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
    
    
    public static Typeface resolveTypeface(Typeface defaultTypeface) {
    	if(customTypeface != null)
    		return customTypeface;
    	
    	return defaultTypeface;
    }

    
    /**
     * Does nothing while customTypeface is null. Any TextView subclass takes the first type
     * branch, while a null view or another view type is only logged.
     */
    public static void applyTypeface(View typ) {
    	if(customTypeface != null) {
    		if(typ  == null) {
    			RemoteLogger.logDebug("Helpers:setTypeFace", "Typ jest nullem");
    		}
    		else if(typ instanceof TextView) {
    			((TextView)typ).setTypeface(customTypeface);
    		}
    		else if(typ instanceof EditText) {
    			((EditText)typ).setTypeface(customTypeface);
    		}
    		else if(typ instanceof Button) {
    			((Button)typ).setTypeface(customTypeface);
    		}
    		else {
    			RemoteLogger.logDebug("Helpers:setTypeFace", "Nieobsługiwany typ: " + typ.toString());
    		}
    	}
    }

	
	public static Notification createNotification(Context context, String text) {
	    // From Oreo a notification shows only on an existing channel, so the channel is registered
	    // first; registering the same id again does not create a second channel.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
	        NotificationChannel channel = new NotificationChannel("CHANNEL_BACKGROUND", "Background", NotificationManager.IMPORTANCE_LOW);
	        notificationManager.createNotificationChannel(channel);
	    }

	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_BACKGROUND");
	    builder.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
	    builder.setSmallIcon(R.drawable.main_icon_white);
	    builder.setContentTitle(context.getString(R.string.app_name));
	    builder.setContentText(text);
	    builder.setCategory("service");
	    // Auto-cancel dismisses the notification when the user taps it.
	    builder.setAutoCancel(true);
	    
	    // The notification is built but not posted; the caller decides how to show it.
	    Notification notification = builder.build();
	    return notification;
	}

	
	/**
	 * Opens the help address from string resources in a view intent. Returns false if
	 * startActivity throws, for example when no app can handle the URI.
	 */
	public static boolean openHelpUrl(Context context) {
        try {
        	// Open URL in web browser
        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.help_url))));
        	return true;
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        return false;
    }
	
	
	/**
	 * Follows the same pattern as openHelpUrl with a different string resource.
	 */
	public static boolean openWhatsNewLink(Context context) {
        try {
        	// Open URL in web browser
        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.whatsnew_link))));
        	return true;
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        return false;
    }
	
	
	public static SpannableString toSpannable(String text) {
		// Null passes through as null instead of throwing in the SpannableString constructor.
		if(text == null)
			return null;

		return new SpannableString(text);
	}


	/**
	 * Returns the URL-encoding of the longest prefix of s whose encoded form fits in maxLength.
	 * The input is first cut to maxLength, then shortened one character at a time. For example,
	 * "a&b" with limit 3 encodes to "a%26b" (5), then "a%26" (4), then "a" (1), which fits. The
	 * empty prefix always fits, so the loop ends.
	 */
	public static String urlEncodeTruncated(String s, int maxLength) {
		if(s.length() > maxLength) {
			s = s.substring(0, maxLength);
		}

		String encoded;
		int length = s.length();

		do {
			// The postfix decrement means the first pass encodes the full cut string before
			// shortening.
			encoded = URLEncoder.encode(s.substring(0, length--));
		}
		while(encoded.length() > maxLength);
		return encoded;
	}

	/**
	 * Serialises the DOM through a default identity transformer; returns null when the transform
	 * fails.
	 */
	public static String documentToString(Document doc) {
		try {
			DOMSource domSource = new DOMSource(doc);
		    StringWriter writer = new StringWriter();
		    StreamResult result = new StreamResult(writer);
		    TransformerFactory tf = TransformerFactory.newInstance();
		    Transformer transformer = tf.newTransformer();
		    transformer.transform(domSource, result);
		    return writer.toString();
	    } catch (TransformerException ex) {
	       ex.printStackTrace();
	       return null;
	    }
	}
}

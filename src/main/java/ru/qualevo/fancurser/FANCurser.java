/*
 * Registers a Facebook Audience Network test device for the running Unity activity. CurseIt reads
 * a stored hash from private SharedPreferences and passes it to AdSettings.addTestDevice. When no
 * hash is stored, it registers a placeholder instead and starts ParseLogThread. That thread scans
 * logcat for a line containing the SDK's AdSettings.addTestDevice(" hint, cuts out the quoted hash
 * and saves it under the same preference key. The saved hash is read only on a later CurseIt call,
 * so the first run uses the placeholder.
 */
package ru.qualevo.fancurser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FANCurser {
    private static final String PREF_NAME = "TEST_HASH";
    private static final String LOG_TAG = "FANCurser";

    public void CurseIt()
    {
        Log.e(LOG_TAG, "CurseIt called");

        Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        // The preferences file is named after LOG_TAG and PREF_NAME is the key inside it, and
        // ParseLogThread writes the same file and key, so the value it saves is found here next
        // time.
        SharedPreferences sp = ctx.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        String test_hash = sp.getString(PREF_NAME, null);
        if(test_hash != null)
        {
            Log.e(LOG_TAG, "Adding test device with hash " + test_hash);
            AdSettings.addTestDevice(test_hash);
        }
        else
        {
            Log.e(LOG_TAG, "test_hash is unknown, will be parsed from log");
            AdSettings.addTestDevice("TEST_DEVICE");
            // Read logcat in the background to find the real test device hash
            Thread t = new ParseLogThread();
            t.start();
        }
    }

    private class ParseLogThread extends Thread
    {
        @Override
        public void run() {
            super.run();
            try
            {
                // The logcat stream keeps waiting for new lines, so the loop below ends only on a
                // match or when the stream closes.
                Process process = Runtime.getRuntime().exec("logcat");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = "";
                int insertPos = -1;
                String pattern = "AdSettings.addTestDevice(\"";
                while ((line = bufferedReader.readLine()) != null)
                {
                    insertPos = line.indexOf(pattern);
                    if(insertPos >= 0)
                    {
                        // The logcat process is stopped once the hint appears, and after the
                        // break, line still holds the matching text.
                        process.destroy();
                        break;
                    }
                }
                // line is null here only when the stream ended before any line matched.
                if(line == null)
                    return; // haven't found it

                // Moves insertPos past the pattern, e.g. for text
                // AdSettings.addTestDevice("abc123"); it now points at a, endPos finds the next
                // quote, and substring yields abc123.
                insertPos += pattern.length();
                int endPos = line.indexOf('\"', insertPos);
                String test_hash = line.substring(insertPos, endPos);
                Log.e(LOG_TAG, "Extracted hash : \"" + test_hash + '\"');

                Context ctx = UnityPlayer.currentActivity.getApplicationContext();
                SharedPreferences sp = ctx.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString(PREF_NAME, test_hash);
                // apply writes the value in the background, so this thread does not wait for the
                // disk.
                edit.apply();
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
    }
}

/*
 * Static helpers that read the device's region and identity, send a background GET request, and
 * run the scheduled on/off check. The check runs on AsyncTask's thread pool and first stamps the
 * check time into MainActivity's preferences. It then handles the start time and, after that, the
 * end time, each stored as "HH:mm" or "No". For each one it decides whether the time falls later
 * today within a short window. If the stored switch state calls for it, it polls every three
 * seconds until the time passes and then posts a keep-screen toggle through
 * NotificationIntentService. Both sides run one after the other on the same worker thread.
 */
package com.quaveno;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class  AppUtils {
    //------Util-------
    public static String getCountryCode(final Context context) {
        // Tries the SIM's country first, then the network's, then the configured locale, and
        // upper-cases the first non-blank one. Any failure in a telephony lookup, such as a
        // missing service, falls through to the next source.
        try {
            final String simCountry = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (simCountry != null && simCountry.trim().length() > 0) {
                return simCountry.toUpperCase();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            String networkCountry = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            if (networkCountry != null && networkCountry.trim().length() > 0) {
                return networkCountry.toUpperCase();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // This locale fallback can return an empty string when the locale carries no country.
        return context.getResources().getConfiguration().locale.getCountry().toUpperCase();
    }
    /**
     * Returns the Secure ANDROID_ID, or the System setting of that name when the first is null or
     * empty. The result can still be null if both are, and it is an empty string only when a
     * lookup throws.
     */
    public static String getAndroidId(Context context) {
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.length() == 0) {
                androidId = Settings.System.getString(context.getContentResolver(),
                        Settings.System.ANDROID_ID);
            }
            return androidId;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    /**
     * Sends a fire-and-forget GET of the given URL on the shared thread pool. The response body is
     * read in full and discarded, and every failure, including an unparsable URL for which
     * HttpUrl.parse returns null, is only printed.
     */
    public static void requestUrlAsync(final String url){
        AsyncTask<String, String, Void> requestTask = new AsyncTask<String, String, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    String urlString = HttpUrl.parse(url).newBuilder().build().toString();
                    Request request = new Request.Builder().url(urlString).build();
                    client.newCall(request).execute().body().string();
                } catch (Throwable e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

            @Override
            protected void onPreExecute() {
            }
        };
        // The empty-string parameter is ignored; doInBackground uses the captured url.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    /**
     * Returns at once, but the pool thread it uses can stay busy for up to about 33 minutes per
     * side while polling, so concurrent calls can each hold a pool thread.
     */
    public static void checkSchedule(final Context context ){
        AsyncTask<String, String, Void> checkTask = new AsyncTask<String, String, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                try {

                    long ms = System.currentTimeMillis();
                    // The stamp is written before any schedule is read, so it is saved even when
                    // no schedule is set or parsing fails.
                    MainActivity.saveLong(context, "LAST_CLEANUP_CHECK","LAST_CLEANUP_CHECK", ms);
                    Log.e("sched check","checking");
                    int loopCount = 0;
                    // Caps the polling loop. loopCount starts at 0 and the loop exits once it
                    // exceeds 660, so there are at most 661 sleeps of 3 s, about 33 minutes,
                    // before it gives up.
                    long MAX_SCHEDULE_LAPS = 660;
                    // A target counts as soon only when it is less than 1,380,000 ms ahead. A
                    // target that has already passed is ignored, since the date part is always
                    // today's.
                    long MAX_SCHEDULE_EXECUTE_MS = 1380000L;

                    //for schedule ON
                    if (!"No".equalsIgnoreCase(MainActivity.readString(context, "SCHEDULE_ON", "SCHEDULE_ON", "No"))) {
                        boolean soonSchedule ;
                        boolean notPassed ;
                        Date nowTime = new Date();
                        // Joins today's date with the stored time, so "07:30" parsed with
                        // "yyyyMMddHH:mm" gives 07:30 today. A value in any other form makes parse
                        // throw; the outer catch takes it, and the end-time side is then skipped
                        // too.
                        String currentTimeKey = new SimpleDateFormat("yyyyMMdd").format(nowTime)
                                                + MainActivity.readString(context, "SCHEDULE_ON", "SCHEDULE_ON", "No");
                        Date targetDate = new SimpleDateFormat("yyyyMMddHH:mm").parse(currentTimeKey);

                        // Example: with the time now 07:10 and a target of 07:30, the difference
                        // is 1,200,000 ms, under the limit and not negative, so the wait starts.
                        // At 06:50 the difference is 2,400,000 ms, which is too far ahead.
                        soonSchedule =  ((targetDate.getTime() - nowTime.getTime()) < MAX_SCHEDULE_EXECUTE_MS);//23mins
                        notPassed =( (targetDate.getTime() - nowTime.getTime()) >= 0);
                        if (soonSchedule && notPassed ) {
                            // Acts only when the stored switch state is 0; an unset state reads as
                            // 1.
                            if (MainActivity.readInt(context,"IS_SWITCHED","IS_SWITCHED",1) == 0) { // OFF, need ON
                                loopCount = 0;
                                String latestKey;
                                do {
                                    // The date part reuses nowTime from before the loop, so the
                                    // key changes only when the stored start time is edited, and
                                    // that ends this wait.
                                    latestKey = new SimpleDateFormat("yyyyMMdd").format(nowTime)
                                             + MainActivity.readString(context, "SCHEDULE_ON", "SCHEDULE_ON", "No");
                                    if (!latestKey.equals(currentTimeKey)) {
                                        break;
                                    }
                                    // Once the target has passed, the switch state is read again
                                    // so a change made meanwhile is respected, and only then is
                                    // the toggle posted to the main thread.
                                    if (targetDate.getTime() - (new Date().getTime()) < 0) {
                                        if (MainActivity.readInt(context, "IS_SWITCHED","IS_SWITCHED",1) == 0) {
                                            NotificationIntentService.postKeepScreenToggle(context.getApplicationContext(),false);
                                        }
                                        break;
                                    }

                                    loopCount++;
                                    Thread.sleep(3000);
                                }while(loopCount<=MAX_SCHEDULE_LAPS);
                                if(loopCount>MAX_SCHEDULE_LAPS){
                                    Log.e("schedulelap","loop nhieu qua, exit1");
                                }

                            }

                        }
                    }

                    //for schedule OFF
                    if (!"No".equalsIgnoreCase(MainActivity.readString(context, "SCHEDULE_OFF", "SCHEDULE_OFF", "No"))) {

                        boolean soonSchedule ;
                        boolean notPassed ;
                        Date nowTime = new Date();
                        String currentTimeKey = new SimpleDateFormat("yyyyMMdd" ).format(nowTime)
                                + MainActivity.readString(context, "SCHEDULE_OFF", "SCHEDULE_OFF", "No");
                        Date targetDate = new SimpleDateFormat("yyyyMMddHH:mm").parse(currentTimeKey);
                        // Uses the same test as the start side with a 1,320,000 ms window.
                        // Example: a target of 22:00 checked at 21:40 gives 1,200,000 ms, so the
                        // wait starts.
                        soonSchedule =  ((targetDate.getTime() - nowTime.getTime()) < 1320000L);//22mins
                        notPassed =( (targetDate.getTime() - nowTime.getTime()) >= 0);
                        if (soonSchedule && notPassed ) {
                            // Acts only when the stored state is 1, which is also the value when
                            // it is unset.
                            if (MainActivity.readInt(context, "IS_SWITCHED","IS_SWITCHED",1) == 1 ) { //ON, need OFF
                                loopCount = 0;
                                String latestKey;
                                do {
                                    latestKey = new SimpleDateFormat( "yyyyMMdd").format(nowTime)
                                            + MainActivity.readString(context, "SCHEDULE_OFF", "SCHEDULE_OFF", "No");
                                    if (!latestKey.equals(currentTimeKey)) {
                                        break;
                                    }
                                    // As on the start side, the state is checked again after the
                                    // target passes, before the toggle is posted.
                                    if (targetDate.getTime() - (new Date().getTime()) < 0) {
                                        if (MainActivity.readInt(context, "IS_SWITCHED","IS_SWITCHED",1) == 1) {
                                            NotificationIntentService.postKeepScreenToggle(context.getApplicationContext(),false);
                                        }
                                        break;
                                    }
                                    loopCount++;
                                    Thread.sleep(3000);
                                }while(loopCount<=MAX_SCHEDULE_LAPS);
                                if(loopCount>MAX_SCHEDULE_LAPS){
                                    Log.e("schedulelap","loop nhieu qua, exit");
                                }

                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, including a parse error or an interrupted sleep, ends the whole
                    // check with only a printed trace.
                    t.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {

            }
            @Override
            protected void onPreExecute() {
            }
        };
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


}

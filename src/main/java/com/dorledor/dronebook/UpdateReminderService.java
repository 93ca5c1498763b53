/*
 * Job service that fetches an update token from the configured server, verifies it, stores it and
 * posts a rate-limited reminder notification. schedule registers a persisted daily job with id 924
 * once, and soon adds a one-off job with id 925 due within 3 s. Each job runs checkNow on its own
 * thread. Notification 923 is cancelled, and pendingVersion and manifest are removed, once the
 * version is installed or the server reports no update.
 */
package com.dorledor.dronebook;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.dorledor.dronebook.licensing.LicenseVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class UpdateReminderService extends JobService {
    /**
     * Per-job stop flag set by onStopJob, so a worker thread that finishes after a stop does not
     * call jobFinished.
     */
    private final ConcurrentHashMap<Integer, AtomicBoolean> running = new ConcurrentHashMap<>();

    static void schedule(Context context) {
        try {
            JobScheduler js=(JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Schedules only if no job 924 is pending, so repeated calls do not restart its
            // period; any exception is swallowed.
            if(js.getPendingJob(924)==null)
                js.schedule(new JobInfo.Builder(924,new ComponentName(context,UpdateReminderService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(UpdateReminderPolicy.DAY).setPersisted(true).build());
        } catch (Exception ignored) {}
    }

    static void soon(Context context) {
        schedule(context);
        try {
            ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(
                new JobInfo.Builder(925,new ComponentName(context,UpdateReminderService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setOverrideDeadline(3000).build());
        } catch (Exception ignored) {}
    }

    /**
     * Clears only when a positive stored pendingVersion is no newer than the installed version.
     */
    static void clearInstalled(Context c){long pending=UpdateManager.prefs(c).getLong("pendingVersion",0);if(pending>0&&pending<=UpdateManager.version(c)){((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(923);UpdateManager.prefs(c).edit().remove("pendingVersion").remove("manifest").apply();}}

    /**
     * Synchronized so concurrent jobs do not interleave reading and writing the reminder keys.
     * pendingVersion is saved even when push is off. The reminder time is written only after
     * posting, so a blocked channel or disabled notifications leave the reminder due for a later
     * run.
     */
    static synchronized void notifyPending(Context c, JSONObject m) {
        long code=m.optLong("versionCode"), now=System.currentTimeMillis();
        UpdateManager.prefs(c).edit().putLong("pendingVersion",code).apply();
        if(!UpdateManager.prefs(c).getBoolean("pushEnabled",true)) return;
        if(!UpdateReminderPolicy.due(UpdateManager.version(c),code,UpdateManager.prefs(c).getLong("lastReminderCode",0),UpdateManager.prefs(c).getLong("lastReminderAt",0),now)) return;
        NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE); if(!nm.areNotificationsEnabled()) return;
        NotificationChannel nc=nm.getNotificationChannel(UpdateManager.CHANNEL); if(nc!=null&&nc.getImportance()==NotificationManager.IMPORTANCE_NONE) return;
        UpdateManager.notifyUpdate(c,"My Exposing update · "+m.optString("versionName"),"Update available. Tap to install; your saved data stays in the app.");
        UpdateManager.prefs(c).edit().putLong("lastReminderCode",code).putLong("lastReminderAt",now).apply();
    }

    static void checkNow(Context context) throws Exception {
        clearInstalled(context);
        JSONObject config;try(InputStream in=context.getAssets().open("license-config.json")){config=new JSONObject(UpdateManager.read(in,20000));}
        HttpURLConnection c=(HttpURLConnection)new URL(config.getString("serverOrigin")+"/api/mobile/update").openConnection();
        // Redirects are not followed, so a 3xx response fails the 200 check and throws.
        c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);
        try{if(c.getResponseCode()!=200)throw new IOException("Update check unavailable");
            JSONObject response;try(InputStream in=c.getInputStream()){response=new JSONObject(UpdateManager.read(in,24000));}
            // No update object: drop the stored state and the notification.
            JSONObject o=response.optJSONObject("update");if(o==null){UpdateManager.prefs(context).edit().remove("manifest").remove("pendingVersion").apply();
                ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(923);return;}
            String token=o.getString("token");
            // Config keys and origin feed verification; if it throws, nothing is stored and the
            // job asks for a retry.
            JSONObject m=LicenseVerifier.verifyUpdate(token,
                config.getJSONObject("publicKeys"),config.getString("serverOrigin"));
            if(m.getLong("versionCode")<=UpdateManager.version(context)) {UpdateManager.prefs(context).edit().remove("manifest").remove("pendingVersion").apply();((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(923);return;}
            // Stores the raw token, not the decoded manifest.
            UpdateManager.prefs(context).edit().putString("manifest",token).putLong("lastCheck",System.currentTimeMillis()).apply();
            notifyPending(context,m);
        }finally{c.disconnect();}
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Returning true keeps the job open while the thread works; needsRetry stays true unless
        // checkNow completes. remove(key, value) removes only this run's flag.
        AtomicBoolean stopped=new AtomicBoolean(false);running.put(params.getJobId(),stopped);new Thread(() -> {
            boolean needsRetry=true;try{checkNow(UpdateReminderService.this);needsRetry=false;}catch(Exception ignored){}
            running.remove(params.getJobId(),stopped);if(!stopped.get())jobFinished(params,needsRetry);
        },"My Exposing update reminder").start(); return true;
    }

    /**
     * Marks the running thread as stopped and returns true so the scheduler reschedules the job.
     */
    @Override public boolean onStopJob(JobParameters params) {AtomicBoolean stopped=running.remove(params.getJobId());if(stopped!=null)stopped.set(true);return true;}
}

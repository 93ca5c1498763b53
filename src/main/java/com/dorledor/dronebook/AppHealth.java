/*
 * Keeps a per-process queue of known error codes in shared preferences and turns it into issue
 * reports and periodic heartbeats sent through DeviceLicenseClient. Codes come from the crash
 * handler, from record calls, and from a scan every 60 seconds of error strings that other
 * components store. The first time a code appears, a notification is posted. Reports are written
 * to a single "outbox" entry before a background thread sends them. Once the server confirms
 * receipt, the sent counts are taken off the queue. The activity must call resume, pause and close
 * in step with its own lifecycle, and the static LOCK guards every change to the queue.
 */
package com.dorledor.dronebook;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.dorledor.dronebook.licensing.DeviceLicenseClient;
import com.dorledor.dronebook.licensing.LicenseStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppHealth {
    private static final String PREF = "myexposing-health";
    /**
     * Guards the "pending" queue and the installed flag. These are touched by the crash handler,
     * the send thread and the UI thread.
     */
    private static final Object LOCK = new Object();
    /**
     * Set under LOCK, so the default crash handler is chained only once per process, however many
     * instances are built.
     */
    private static boolean installed = false;
    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs every 60 seconds while active. prompted is set before notice so that later ticks in
     * this session don't reopen the dialog. The flag is cleared only by an OPEN_HEALTH resume.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!active) return; scan(); heartbeat();
        if (activity.licenseUnlocked() && activity.hasWindowFocus() && !activity.isFinishing() && !prompted && pending(activity).length() > 0 && System.currentTimeMillis() > prefs(activity).getLong("laterUntil",0)) { prompted = true; notice(); }
        handler.postDelayed(this, 60_000L); }};
    /**
     * busy is true from the start of a transmit until its thread hands back to the UI thread.
     * lastAttempt is the elapsedRealtime of that start and throttles heartbeats.
     */
    private boolean active, busy, prompted; private long lastAttempt; private AlertDialog dialog;
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, 0); }
    /**
     * Holds the application context rather than the activity. The crash is recorded first and then
     * passed to the previous handler, or the process is killed if there was none. Any Throwable
     * from recording is swallowed so that it cannot replace the original crash.
     */
    static void install(Context context) { synchronized(LOCK) { if (installed) return; installed = true; Context app = context.getApplicationContext(); Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler(); Thread.setDefaultUncaughtExceptionHandler((t,e) -> { try { record(app, "ME-NATIVE-CRASH"); } catch (Throwable ignored) {} if (old != null) old.uncaughtException(t,e); else android.os.Process.killProcess(android.os.Process.myPid()); }); }}
    /**
     * Any code outside this fixed list is dropped by record without a trace.
     */
    static boolean valid(String code) { return code != null && Arrays.asList("ME-REGISTRATION","ME-GOOGLE-SIGNIN","ME-JS-ERROR","ME-JS-PROMISE","ME-NATIVE-CRASH","ME-WEB-LOAD","ME-SAVE-FAILED","ME-LICENSE-NETWORK","ME-UPDATE-CHECK","ME-UPDATE-DOWNLOAD","ME-UPDATE-INSTALL","ME-BACKUP-LOCAL","ME-BACKUP-DRIVE","ME-BACKUP-PRIVATE","ME-REMINDER").contains(code); }
    /**
     * Corrupt or unreadable stored JSON gives an empty queue. Re-entering LOCK from record is
     * allowed because Java monitors are reentrant.
     */
    static JSONArray pending(Context c){synchronized(LOCK){try{return new JSONArray(prefs(c).getString("pending","[]"));}catch(Exception e){return new JSONArray();}}}
    /**
     * Entries are kept one per code, with a stable id. A repeat only bumps "count" (capped at
     * 1,000,000) and "at". For example, three ME-SAVE-FAILED hits give one entry with count 3. A
     * new code added to a full queue of 20 evicts index 0, the oldest entry. hit is changed after
     * q.put because the array holds the object itself. commit writes synchronously, which matters
     * when the crash handler is about to kill the process.
     */
    static void record(Context c,String code){ if(!valid(code))return; synchronized(LOCK){try{JSONArray q=pending(c); JSONObject hit=null; for(int i=0;i<q.length();i++) if(code.equals(q.getJSONObject(i).optString("code"))) hit=q.getJSONObject(i); boolean first=hit==null; if(hit==null){ if(q.length()>=20){JSONArray n=new JSONArray(); for(int i=1;i<q.length();i++)n.put(q.getJSONObject(i)); q=n;} hit=new JSONObject().put("id",UUID.randomUUID().toString()).put("code",code).put("count",0); q.put(hit);} hit.put("at",System.currentTimeMillis()).put("count",Math.min(1_000_000,hit.optInt("count")+1)); prefs(c).edit().putString("pending",q.toString()).commit(); if(first)notifyIssue(c);}catch(Exception ignored){}}}
    /**
     * Creating an existing channel again has no effect. The intent's OPEN_HEALTH action is what
     * resume looks for. Using 926 as the notification id means later calls replace the
     * notification, and acknowledge and complete cancel it by the same id.
     */
    static void notifyIssue(Context c){try{NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);m.createNotificationChannel(new NotificationChannel(PREF,"App issue reports",NotificationManager.IMPORTANCE_DEFAULT)); if(!m.areNotificationsEnabled())return; PendingIntent p=PendingIntent.getActivity(c,926,new Intent(c,MainActivity.class).setAction("com.dorledor.dronebook.OPEN_HEALTH").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification n=new Notification.Builder(c,PREF).setSmallIcon(R.drawable.ic_app_health).setContentTitle("My Exposing recorded an issue").setContentText("Review the error code and choose whether to send a report.").setContentIntent(p).setAutoCancel(true).build(); m.notify(926,n);}catch(Exception ignored){}}
    /**
     * Subtracts the counts in the dialog's snapshot from the live entries that share an id. Hits
     * recorded while the dialog was open survive. For example, a snapshot count of 2 against a
     * live count of 5 leaves 3. Entries absent from the snapshot are kept untouched.
     */
    static void acknowledge(Context c,JSONArray sent){synchronized(LOCK){try{JSONArray left=new JSONArray(); JSONArray q=pending(c); for(int i=0;i<q.length();i++){JSONObject h=q.getJSONObject(i); boolean seen=false; for(int j=0;j<sent.length();j++){JSONObject s=sent.getJSONObject(j); if(h.getString("id").equals(s.getString("id"))){seen=true;int n=h.getInt("count")-s.getInt("count"); if(n>0)left.put(h.put("count",n)); break;} } if(!seen)left.put(h);} prefs(c).edit().putString("pending",left.toString()).commit(); if(left.length()==0)((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(926);}catch(Exception ignored){}}}
    /**
     * An OPEN_HEALTH intent is consumed by switching its action to MAIN, so a later resume doesn't
     * repeat it. It also clears prompted and laterUntil, which lets the next tick prompt at once.
     * removeCallbacks stops a double resume from running two tick chains. close also drops any
     * pending retry posts.
     */
    AppHealth(MainActivity a){activity=a;install(activity);} void resume(){if("com.dorledor.dronebook.OPEN_HEALTH".equals(activity.getIntent().getAction())){activity.getIntent().setAction(Intent.ACTION_MAIN); prompted=false; prefs(activity).edit().putLong("laterUntil",0).apply();} active=true;handler.removeCallbacks(tick);handler.postDelayed(tick,8_000L);} void pause(){active=false;handler.removeCallbacks(tick);} void close(){pause();handler.removeCallbacksAndMessages(null);if(dialog!=null)dialog.dismiss();}
    /**
     * Records only when a source's message differs from the last one seen for that key. An empty
     * message still updates the seen value, so an error that clears and later returns is recorded
     * again. For example, "x" then "" then "x" records twice.
     */
    private void changed(String key,String message,String code){SharedPreferences s=prefs(activity);if(!message.equals(s.getString("seen-"+key,""))){s.edit().putString("seen-"+key,message).apply();if(!message.isEmpty())record(activity,code);}}
    /**
     * DriveBackup's error, less the "pending" that marks a new connection or an upload still to
     * come, which is no failure.
     */
    private String driveError(){String e=DriveBackup.prefs(activity).getString("error","");return "pending".equals(e)?"":e;}
    /**
     * Maps each of seven stored error strings to its own code through changed. Each key must stay
     * unique so that each source keeps its own seen value.
     */
    private void scan(){SharedPreferences b=activity.getSharedPreferences("dronebook-backups",0),u=UpdateManager.prefs(activity);changed("local",b.getString("localError",""),"ME-BACKUP-LOCAL");changed("private",b.getString("privateError",""),"ME-BACKUP-PRIVATE");changed("drive",driveError(),"ME-BACKUP-DRIVE");changed("update-check",u.getString("checkError",""),"ME-UPDATE-CHECK");changed("download",u.getString("downloadError",""),"ME-UPDATE-DOWNLOAD");changed("install",u.getString("installError",""),"ME-UPDATE-INSTALL");changed("reminder",BookingReminders.prefs(activity).getString("error",""),"ME-REMINDER");}
    /**
     * Uses getLongVersionCode from API 28 and the int versionCode below that.
     */
    private JSONObject base() throws Exception{PackageInfo i=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);return new JSONObject().put("versionCode",Build.VERSION.SDK_INT>=28?i.getLongVersionCode():i.versionCode).put("versionName",i.versionName).put("androidApi",Build.VERSION.SDK_INT);}
    /**
     * Each backup status is decided by the first test that matches. Local backup is not_configured
     * without a URI, then error if localError is set, then ok once localTime is positive, and
     * otherwise pending. Drive backup works the same way but adds "paused" when uploads are
     * disabled.
     */
    private JSONObject diagnostics(JSONArray codes) throws Exception{SharedPreferences b=activity.getSharedPreferences("dronebook-backups",0),d=DriveBackup.prefs(activity);boolean local=!b.getString("localUri","").isEmpty();String ls=!local?"not_configured":!b.getString("localError","").isEmpty()?"error":b.getLong("localTime",0)>0?"ok":"pending";String ds=!DriveBackup.connected(activity)?"not_configured":!d.getBoolean("uploadEnabled",false)?"paused":!driveError().isEmpty()?"error":d.getLong("time",0)>0?"ok":"pending";return new JSONObject().put("notifications",BookingReminders.notifications(activity)).put("exactAlarm",BookingReminders.exact(activity)).put("fullScreen",BookingReminders.fullscreen(activity)).put("remindersEnabled",BookingReminders.prefs(activity).getBoolean("enabled",true)).put("localBackup",ls).put("driveBackup",ds).put("lastLocalBackup",b.getLong("localTime",0)).put("lastDriveBackup",d.getLong("time",0)).put("errors",codes);}
    /**
     * Skips if a send is running or the last attempt was under 5 minutes ago. That uses the
     * monotonic clock, so wall-clock changes have no effect. It also skips within 15 minutes of
     * the last successful heartbeat, unless the wall clock now reads earlier than that heartbeat.
     */
    private void heartbeat(){if(busy||lastAttempt>0&&SystemClock.elapsedRealtime()-lastAttempt<5*60_000)return;long last=prefs(activity).getLong("lastHeartbeat",0);if(System.currentTimeMillis()-last<15*60_000&&System.currentTimeMillis()>=last)return;send(false,null);}
    private void refresh(){activity.refreshHealthUi();}
    /**
     * Invalid kinds, null messages and messages over 2000 characters are ignored without any
     * message.
     */
    void saveDraft(String kind,String message,boolean details){if(message!=null&&message.length()<=2000&&("issue".equals(kind)||"feedback".equals(kind)))prefs(activity).edit().putString("draftKind",kind).putString("draftMessage",message).putBoolean("draftDetails",details).apply();}
    /**
     * The message is trimmed only after validation. Error codes are snapshotted when Send is
     * pressed, and only if diagnostics are included. Otherwise an empty array goes out, and
     * complete then removes nothing from the queue.
     */
    void feedback(String kind,String message,boolean includeDiagnostics){if(!activity.licenseUnlocked())return;if(message==null||message.trim().isEmpty()||message.length()>2000||!("issue".equals(kind)||"feedback".equals(kind))){Toast.makeText(activity,"Describe your problem or feedback (up to 2000 characters).",Toast.LENGTH_LONG).show();return;}saveDraft(kind,message,includeDiagnostics);new AlertDialog.Builder(activity).setTitle("Send feedback?").setMessage("Send your message, account identity and app version to Alex Morgan?"+(includeDiagnostics?" Diagnostic permissions, backup status and error codes will also be included.":" Diagnostic details will not be included.")+" Customer records and photos are not attached. Do not enter passwords, OTPs or payment PINs.").setPositiveButton("Send",(d,w)->prepare(kind,message.trim(),includeDiagnostics,includeDiagnostics?pending(activity):new JSONArray(),true)).setNegativeButton("Cancel",null).show();}
    /**
     * Only one report can wait in the outbox at a time. The payload is stored already serialized,
     * so every retry sends the same bytes and the same report id. A failed commit throws, so the
     * draft is cleared only when the outbox is actually saved.
     */
    private void prepare(String kind,String message,boolean includeDiagnostics,JSONArray codes,boolean clearDraft){if(!prefs(activity).getString("outbox","").isEmpty()){Toast.makeText(activity,"Retry or discard your pending report first.",Toast.LENGTH_LONG).show();return;}try{LicenseStore s=new LicenseStore(activity);if(s.userId().isEmpty()){if(!message.isEmpty())saveDraft(kind,message,includeDiagnostics);Toast.makeText(activity,"Register first. Your draft stays on this phone.",Toast.LENGTH_LONG).show();return;}JSONObject payload=base().put("report",new JSONObject().put("id",UUID.randomUUID().toString()).put("kind",kind).put("message",message)); if(includeDiagnostics)payload.put("diagnostics",diagnostics(codes)); JSONObject item=new JSONObject().put("payload",payload.toString()).put("userId",s.userId()).put("errors",codes); SharedPreferences.Editor e=prefs(activity).edit().putString("outbox",item.toString()).putString("sendStatus","Saved on this phone; sending…"); if(clearDraft)e.putString("draftMessage",""); if(!e.commit())throw new IOException(); refresh(); retry();}catch(Exception e){Toast.makeText(activity,"Could not prepare report. Your draft has not been sent.",Toast.LENGTH_LONG).show();}}
    /**
     * While a send is running, this re-posts itself every second until busy clears. It sends only
     * if an outbox exists.
     */
    void retry(){if(!activity.licenseUnlocked())return;if(busy){handler.postDelayed(()->retry(),1_000);return;}if(!prefs(activity).getString("outbox","").isEmpty())transmit(true);}
    /**
     * Refused while busy, so the outbox cannot vanish while a thread is still sending it. The
     * queued error codes are left as they are.
     */
    void discard(){if(!activity.licenseUnlocked()||busy)return;new AlertDialog.Builder(activity).setTitle("Discard unsent report?").setMessage("Recorded error codes stay on this phone.").setPositiveButton("Discard",(d,w)->{prefs(activity).edit().remove("outbox").putString("sendStatus","Unsent report discarded").apply();refresh();}).setNegativeButton("Cancel",null).show();}
    /**
     * Entries whose ids are absent from the sent codes keep their full count. Removing the outbox,
     * subtracting the counts and setting the status happen in one commit, so a failed write leaves
     * the outbox for retry.
     */
    private void complete(JSONArray codes,String reportId)throws Exception{synchronized(LOCK){JSONArray left=new JSONArray(),q=pending(activity);for(int i=0;i<q.length();i++){JSONObject h=q.getJSONObject(i);int n=h.getInt("count");for(int j=0;j<codes.length();j++)if(h.getString("id").equals(codes.getJSONObject(j).getString("id")))n-=codes.getJSONObject(j).getInt("count");if(n>0)left.put(h.put("count",n));}if(!prefs(activity).edit().putString("pending",left.toString()).remove("outbox").putString("sendStatus","Sent · Report ID: "+reportId).putString("lastReportId",reportId).putLong("lastReport",System.currentTimeMillis()).commit())throw new IOException();if(left.length()==0)((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(926);}}
    /**
     * With include set, a report holding the given codes is queued. Otherwise only a heartbeat
     * carrying the base version info is sent.
     */
    private void send(boolean include,JSONArray precomputedCodes){ if(include)prepare("issue","",true,precomputedCodes,false); else transmit(false); }
    /**
     * Runs on a named background thread. An outbox send fails if the account changed since the
     * report was prepared, or if the server's returned reportId is not the local id. Without a
     * registered user, a heartbeat does nothing and leaves lastHeartbeat as it was. The listed
     * failure reasons get a message asking for a server update. busy is cleared on the UI thread,
     * and so is the toast.
     */
    private void transmit(boolean outbox){if(busy)return;busy=true;lastAttempt=SystemClock.elapsedRealtime();new Thread(()->{String status="";try{LicenseStore s=new LicenseStore(activity);if(!s.userId().isEmpty()){DeviceLicenseClient c=new DeviceLicenseClient(activity,s.origin());if(outbox){JSONObject item=new JSONObject(prefs(activity).getString("outbox",""));if(!s.userId().equals(item.getString("userId")))throw new IOException("report_account_changed");String payload=item.getString("payload");String id=new JSONObject(payload).getJSONObject("report").getString("id");if(!id.equals(c.reportHealthRaw(s.userId(),payload,true).optString("reportId")))throw new IOException("report_receipt_missing");complete(item.getJSONArray("errors"),id);status="Admin received your report. ID: "+id;prefs(activity).edit().putLong("lastHeartbeat",System.currentTimeMillis()).putString("sync","Connected").apply();}else{c.reportHealth(s.userId(),base(),false);prefs(activity).edit().putLong("lastHeartbeat",System.currentTimeMillis()).putString("sync","Connected").apply();}}else if(outbox)throw new IOException("registration_required");}catch(Exception e){prefs(activity).edit().putString("sync","Waiting for connection or Admin update").apply();if(outbox){String reason=e.getMessage();status=Arrays.asList("invalid_health_report","bad_challenge","not_found","report_receipt_missing").contains(reason)?"Update Admin server to v0.16, then Retry. Your report is saved on this phone.":"Could not send. Report saved on this phone. Check internet / account and tap Retry.";prefs(activity).edit().putString("sendStatus",status).apply();}}String result=status;activity.runOnUiThread(()->{busy=false;if(outbox&&!activity.isFinishing())Toast.makeText(activity,result,Toast.LENGTH_LONG).show();refresh();});},"My Exposing feedback").start();}
    /**
     * Send and "Don't send" both act on the snapshot q, so codes recorded while the dialog is open
     * stay queued. "Later" sets laterUntil UpdateReminderPolicy.DAY ahead, which blocks tick's
     * prompt until then. The 2000-character filter matches feedback's limit.
     */
    private void notice(){if(dialog!=null&&dialog.isShowing())return;JSONArray q=pending(activity);StringBuilder codes=new StringBuilder();for(int i=0;i<q.length();i++)codes.append(q.optJSONObject(i).optString("code")).append("\n");EditText message=new EditText(activity);message.setHint("Describe what happened (optional)");message.setMinLines(2);message.setMaxLines(4);message.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});dialog=new AlertDialog.Builder(activity).setTitle("Send issue report?").setMessage("Send to Alex Morgan to help improve My Exposing?\n"+codes+"\nIncludes your optional message, version, permissions, backup status and error codes. Customer records and photos are not attached.").setView(message).setPositiveButton("Send report",(d,w)->prepare("issue",message.getText().toString().trim(),true,q,false)).setNeutralButton("Later",(d,w)->prefs(activity).edit().putLong("laterUntil",System.currentTimeMillis()+UpdateReminderPolicy.DAY).apply()).setNegativeButton("Don't send",(d,w)->acknowledge(activity,q)).create();dialog.show();}
    /**
     * Scans first so current errors are listed. Setting prompted stops tick from opening a second
     * dialog.
     */
    void show(){scan();prompted=true;notice();}
    /**
     * Serializes the state the UI shows, using default values for keys that were never written.
     * Any JSON failure returns "{}".
     */
    String status(){try{return new JSONObject().put("pending",pending(activity).length()).put("lastContact",prefs(activity).getLong("lastHeartbeat",0)).put("lastReport",prefs(activity).getLong("lastReport",0)).put("sync",prefs(activity).getString("sync","Not yet reported")).put("draftMessage",prefs(activity).getString("draftMessage","")).put("draftKind",prefs(activity).getString("draftKind","issue")).put("draftDetails",prefs(activity).getBoolean("draftDetails",false)).put("outbox",!prefs(activity).getString("outbox","").isEmpty()).put("sendStatus",prefs(activity).getString("sendStatus","")).put("lastReportId",prefs(activity).getString("lastReportId","")).toString();}catch(Exception e){return "{}";}}
}

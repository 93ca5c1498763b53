/*
 * Chooses and loads the alarm tone and imports a user's own audio file. selected reads the tone
 * key from BookingReminders preferences. configure uses that key to point a MediaPlayer at either
 * a bundled raw resource or the imported file in app storage. importFile copies a content URI into
 * that storage, checks size and playability, then records the name and switches the preference to
 * the custom tone.
 */
package com.dorledor.dronebook;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class AlarmSound {
    /**
     * 15 MiB cap on imported audio, enforced while copying.
     */
    static final int MAX_BYTES = 15 * 1024 * 1024;
    static File custom(Context context){ return new File(context.getFilesDir(), "custom-alarm.audio"); }
    /**
     * A zero-length file counts as absent.
     */
    static boolean available(Context context){ return custom(context).isFile() && custom(context).length() > 0; }
    static boolean known(String value){ return "blue_pulse".equals(value)||"soft_bell".equals(value)||"clear_chime".equals(value)||"strong_alert".equals(value)||"custom".equals(value); }
    static String selected(Context context){
        String value=BookingReminders.prefs(context).getString("sound","blue_pulse");
        // Unknown keys, and custom without a stored file, fall back to blue_pulse.
        return known(value)&&(!"custom".equals(value)||available(context)) ? value : "blue_pulse";
    }
    static void configure(Context context, MediaPlayer player) throws Exception {
        // Alarm usage routes playback as an alarm sound.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        String sound=selected(context);
        if("custom".equals(sound)){ player.setDataSource(custom(context).getAbsolutePath()); return; }
        // Any key other than the three named maps to the blue_pulse resource.
        int res="soft_bell".equals(sound)?R.raw.alarm_soft_bell:"clear_chime".equals(sound)?R.raw.alarm_clear_chime:"strong_alert".equals(sound)?R.raw.alarm_strong_alert:R.raw.alarm_blue_pulse;
        AssetFileDescriptor descriptor=context.getResources().openRawResourceFd(res);
        // The descriptor is closed once the player has been handed its data source.
        try { player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()); } finally { descriptor.close(); }
    }
    /**
     * Synchronized because concurrent imports would share the one temp file name.
     */
    static synchronized String importFile(Context context, Uri uri) throws Exception {
        File temp=new File(context.getFilesDir(),"custom-alarm-import.tmp"); String display="My alarm audio";
        try(Cursor c=context.getContentResolver().query(uri,new String[]{"_display_name"},null,null,null)){
            // Control characters in the provider's display name become spaces; a missing or blank
            // name, or a failed query, keeps the default label.
            if(c!=null&&c.moveToFirst()){String s=c.getString(0);if(s!=null&&!s.trim().isEmpty())display=s.replaceAll("[\\p{Cntrl}]"," ");}
        }catch(Exception ignored){}
        if(display.length()>100)display=display.substring(0,100);
        // copy into a temp file, validate it, then move it into place; the temp file never survives
        try{
            try(InputStream in=context.getContentResolver().openInputStream(uri); FileOutputStream out=new FileOutputStream(temp)){
                if(in==null)throw new IOException("No audio data"); byte[] b=new byte[16384]; int total=0,n;
                // The running total is checked before writing, so the temp file never exceeds the
                // cap.
                while((n=in.read(b))!=-1){total+=n;if(total>MAX_BYTES)throw new IOException("Audio must be under 15 MB");out.write(b,0,n);}
                // sync flushes the bytes to disk before the player probes the file.
                if(total==0)throw new IOException("Audio file is empty"); out.getFD().sync();
            }
            // Rejects files reporting no positive duration or having video width; the probe player
            // is released either way.
            MediaPlayer p=new MediaPlayer(); try{p.setDataSource(temp.getAbsolutePath());p.prepare();if(p.getDuration()<=0||p.getVideoWidth()>0)throw new IOException("Choose a playable audio-only file");}finally{p.release();}
            // The stored tone is replaced only after validation, so a failed import leaves the
            // previous custom file in place.
            if(!temp.renameTo(custom(context)))throw new IOException("Could not store the audio file");
            // commit writes synchronously, so selected returns custom as soon as this call
            // returns; any earlier soundError is cleared.
            BookingReminders.prefs(context).edit().putString("customName",display).putString("sound","custom").putString("soundError","").commit();
            return display;
        }finally{ if(temp.exists())temp.delete(); }
    }
}

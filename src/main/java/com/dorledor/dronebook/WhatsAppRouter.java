/*
 * Lets the user pick regular or Business WhatsApp, stores the package name in private preferences
 * and sends share or chat intents only to that package after checking it is installed. Failures
 * show a toast instead of throwing.
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class WhatsAppRouter {
    static String preference(Activity a){return a.getSharedPreferences("dronebook-sharing",Context.MODE_PRIVATE).getString("whatsapp","");}
    /**
     * The stored package preselects row 0 or 1, or no row (-1) when unset; a choice saves
     * immediately and closes the dialog.
     */
    static void settings(Activity a){String current=preference(a);new AlertDialog.Builder(a).setTitle("WhatsApp for sharing / शेअरिंगसाठी WhatsApp").setSingleChoiceItems(
        new String[]{"WhatsApp Regular","WhatsApp Business"},current.equals("com.whatsapp")?0:current.equals("com.whatsapp.w4b")?1:-1,(d,w)->{
            a.getSharedPreferences("dronebook-sharing",Context.MODE_PRIVATE).edit().putString("whatsapp",w==0?"com.whatsapp":"com.whatsapp.w4b").apply();
            d.dismiss();}).setNegativeButton(android.R.string.cancel,null).show();}
    static boolean installed(Activity a,String p){try{a.getPackageManager().getPackageInfo(p,0);return true;}catch(Exception e){return false;}}
    /**
     * An empty or unrecognised preference stops here with a toast and no intent.
     */
    static void share(Activity a,Intent base){String p=preference(a);if(!p.equals("com.whatsapp")&&!p.equals("com.whatsapp.w4b")){
        Toast.makeText(a,"Profile → Company profile → Mobile number: select WhatsApp Regular or Business first.",Toast.LENGTH_LONG).show();return;}
        if(!installed(a,p)){Toast.makeText(a,"Selected WhatsApp is not installed. Change your selection below the mobile number in Profile.",Toast.LENGTH_LONG).show();return;}
        try{a.startActivity(new Intent(base).setPackage(p));}catch(Exception e){Toast.makeText(a,"Could not open selected WhatsApp. Change it in Profile → WhatsApp sharing.",Toast.LENGTH_LONG).show();}}
    /**
     * Strips non-digits and prefixes 91 to 10-digit numbers, e.g. "98765 43210" becomes
     * "919876543210" (12 digits); the result must be 7–15 digits and the message at most 20000
     * characters before being URL-encoded into a wa.me link.
     */
    static void text(Activity a,String number,String message){String clean=number.replaceAll("[^0-9]","");if(clean.length()==10)clean="91"+clean;
        if(clean.length()<7||clean.length()>15||message.length()>20000){Toast.makeText(a,"Invalid WhatsApp message or phone number",Toast.LENGTH_LONG).show();return;}
        share(a,new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/"+clean+"?text="+Uri.encode(message))));}
}

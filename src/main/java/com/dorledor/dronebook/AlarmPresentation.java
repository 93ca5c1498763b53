/*
 * Builds the JSON model an alarm screen shows for one booking slot, in English or Marathi. resolve
 * fills every field with placeholders first. It then finds the booking and, when the booking has a
 * day list, the day whose date and start match. It overlays the type label, customer, formatted
 * date and time, venue and operator, using row for id lookups and date, clock and photo for
 * formatting and checks. Drone fields come from AlarmArtwork.resolve for sample and found
 * bookings; an unavailable booking returns early, marked with the catch-all type.
 */
package com.dorledor.dronebook;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlarmPresentation {
    /**
     * TYPES, EN and MR are parallel arrays indexed alike, so one position from index picks the
     * key, the English label and the Marathi label together; position 14 is "other", the fallback.
     */
    static final String[] TYPES = {"wedding","prewedding","engagement","car_delivery","birthday","housewarming","real_estate","naming","shop_opening","resort","industrial","location","event","survey","other"};
    static final String[] EN = {"Wedding shoot","Pre-wedding shoot","Engagement","Car delivery shoot","Birthday","Housewarming","Real estate shoot","Naming ceremony","Shop opening","Hotel / resort","Industrial shoot","Location shoot","Event shoot","Survey shoot","Other shoot"};
    static final String[] MR = {"वेडिंग शूट","प्री-वेडिंग शूट","साखरपुडा","कार डिलिव्हरी शूट","वाढदिवस","गृहप्रवेश","रिअल इस्टेट शूट","बारसे / नामकरण","दुकान उद्घाटन","हॉटेल / रिसॉर्ट","इंडस्ट्रियल शूट","लोकेशन शूट","इव्हेंट शूट","सर्व्हे शूट","इतर शूट"};
    /**
     * Returns 14 (other) for null or any unknown key instead of -1, so callers can index the
     * arrays without a check.
     */
    static int index(String type) { for (int i=0;i<TYPES.length;i++) if (TYPES[i].equals(type)) return i; return 14; }
    /**
     * Linear scan comparing the id field as a string; null rows, a null or empty id, and no match
     * all give null.
     */
    static JSONObject row(JSONArray rows, String id) { if (rows==null||id==null||id.isEmpty()) return null; for (int i=0;i<rows.length();i++) { JSONObject o=rows.optJSONObject(i); if (o!=null&&id.equals(o.optString("id"))) return o; } return null; }
    /**
     * Accepts only base64 data URIs for PNG, JPEG or WebP shorter than 3,000,000 characters;
     * anything else leaves the photo field blank.
     */
    static boolean photo(String s) { return s!=null&&s.length()<3000000&&s.matches("^data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=]+$"); }
    /**
     * Strict 24-hour parse, then 12-hour output, e.g. "14:05" becomes "2:05 PM"; unparseable input
     * is returned unchanged and null becomes empty.
     */
    static String clock(String s){ try{SimpleDateFormat parser=new SimpleDateFormat("HH:mm",Locale.US); parser.setLenient(false); return new SimpleDateFormat("h:mm a",Locale.US).format(parser.parse(s));}catch(Exception e){return s==null?"":s;}}
    /**
     * Reorders YYYY-MM-DD into DD.MM.YYYY by substring positions; any other shape passes through
     * unchanged and null becomes empty.
     */
    static String date(String s){ return s!=null&&s.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")?s.substring(8)+"."+s.substring(5,7)+"."+s.substring(0,4):s==null?"":s; }
    static JSONObject resolve(JSONObject root, String booking, String day, String start, JSONObject settings, boolean mr) throws Exception {
        boolean sample=booking==null||booking.isEmpty();
        String na=mr?"नेमलेला नाही":"Not assigned";
        // Every key is set up front, so each return path yields a complete object; animations
        // stays on unless the profile sets it false.
        JSONObject out=new JSONObject().put("animations",root.optJSONObject("profile")==null||root.optJSONObject("profile").optBoolean("animations",true)).put("mr",mr).put("sample",sample).put("type","wedding").put("themeIndex",0).put("typeLabel",mr?MR[0]:EN[0]).put("customer",sample?(mr?"नमुना ग्राहक":"Sample customer"):(mr?"बुकिंग उपलब्ध नाही":"Booking unavailable")).put("number",sample?"SAMPLE":"").put("dateLabel",sample?(mr?"नमुना तारीख":"Sample date"):"").put("timeLabel",sample?"10:00 AM – 11:00 AM":"").put("venue",sample?(mr?"नमुना ठिकाण":"Sample venue"):"").put("operatorName",na).put("operatorPhoto","").put("droneName",na).put("dronePhoto","").put("droneHint","");
        JSONObject b=row(root.optJSONArray("bookings"),booking); JSONObject e=b;
        // When the booking lists days, the entry must match both date and start or e becomes null;
        // a booking without days is itself the entry.
        if (!sample&&b!=null){JSONArray days=b.optJSONArray("days"); if(days!=null&&days.length()>0){e=null; for(int i=0;i<days.length();i++){JSONObject d=days.optJSONObject(i); if(d!=null&&d.optString("date").equals(day)&&d.optString("start").equals(start)){e=d; break;}}}
            if(e==null) return out.put("type","other").put("themeIndex",14).put("typeLabel",mr?MR[14]:EN[14]).put("unavailable",true);
            // The entry's type wins over the booking's, then "event"; a non-blank customType
            // replaces the label only when the type is "other".
            String t=e.optString("type",b.optString("type","event")); int i=index(t); String label=mr?MR[i]:EN[i]; if("other".equals(t)){String custom=e.optString("customType",b.optString("customType")); if(!custom.trim().isEmpty()) label=custom;}
            // Venue prefers the entry's value over the booking's; the time reads start – end, each
            // converted by clock.
            out.put("type",TYPES[i]).put("themeIndex",i).put("typeLabel",label).put("customer",b.optString("customer")).put("number",b.optString("number")).put("dateLabel",date(e.optString("date"))).put("timeLabel",clock(e.optString("start"))+" – "+clock(e.optString("end"))).put("venue",e.optString("venue",b.optString("venue")));
            // An entry operatorId overrides the booking's; a photo failing the photo check is
            // dropped, so the blank placeholder remains.
            JSONObject op=row(root.optJSONArray("operators"),e.optString("operatorId",b.optString("operatorId"))); if(op!=null){out.put("operatorName",op.optString("name",na)); String pp=op.optString("photo"); if(photo(pp)) out.put("operatorPhoto",pp);}
        }else if(!sample) return out.put("type","other").put("themeIndex",14).put("typeLabel",mr?MR[14]:EN[14]).put("unavailable",true);
        // An empty model falls back to the not-assigned text.
        JSONObject d=AlarmArtwork.resolve(root,booking,day,start,settings); out.put("droneName",!d.optString("model").isEmpty()?d.optString("model"):na).put("dronePhoto",d.optString("src")).put("droneHint",d.optString("hint")); return out;
    }
}

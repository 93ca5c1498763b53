/*
 * Turns the bookings in a data snapshot into a time-sorted list of reminder items, one per booking
 * day and lead time. It also decides when each item is active or due. items() reads the bookings,
 * their days, and the operator and drone tables, and leadMinutes() checks the lead times a user
 * chose. due() and active() test an item against the current time in epoch milliseconds.
 */
package com.dorledor.dronebook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderPlan {
    /**
     * start and at are epoch milliseconds; lead is in minutes, with 0 meaning at the start; key
     * names the booking, day and lead and is unique within one items() result.
     */
    static final class Item {
        String id;
        String customer;
        String date;
        String time;
        String end;
        String number;
        String type;
        String operator;
        String drone;
        String venue;
        String key;
        int lead;
        long start;
        long at;
    }
    /**
     * Linear search by id; returns the name, else the model, else "" when rows are null, the id is
     * empty or no row matches.
     */
    static String name(JSONArray rows, String id){
        for(int i=0;rows!=null && !id.isEmpty() && i<rows.length();i++){
            JSONObject o=rows.optJSONObject(i);
            if(o!=null && id.equals(o.optString("id"))){
                String n=o.optString("name");
                return n.isEmpty()?o.optString("model"):n;
            }
        }
        return "";
    }
    static boolean active(Item item, long now){
        // Active until 15 minutes after the start.
        return item.start + 15 * 60000L > now;
    }
    /**
     * Example: lead 120 with start at 10:00 puts at at 08:00. At 08:10 the item is due; at 08:20
     * only with exactOnly, and then it stays due until 10:00, when start <= now ends it. A lead-0
     * item is due from the start until active() ends it 15 minutes later.
     */
    static boolean due(Item item, long now, boolean exactOnly){
        if(!active(item, now)) return false;
        // Only at-start reminders can still fire after the start.
        if(item.lead != 0 && item.start <= now) return false;
        if(item.at > now) return false;
        // Unless exactOnly, reminders more than 15 minutes late are skipped.
        return exactOnly || now - item.at <= 15 * 60000L;
    }
    /**
     * Accepts 1 to 6 entries, each a whole number from the fixed set 0, 5, 30, 60, 120, 1440; 5.0
     * passes but 5.5 does not.
     */
    static int[] leadMinutes(JSONArray leads) throws Exception {
        if(leads == null || leads.length()==0 || leads.length()>6) throw new IllegalArgumentException("Choose at least one reminder time");
        // Descending, with duplicates removed: [0, 60, 60, 1440] gives {1440, 60, 0}.
        TreeSet<Integer> allowed=new TreeSet<>(Collections.reverseOrder());
        for(int i=0;i<leads.length();i++){
            Object raw=leads.get(i);
            if(!(raw instanceof Number) || ((Number)raw).doubleValue()!=((Number)raw).intValue())
                throw new IllegalArgumentException("Invalid reminder time");
            int minute=((Number)raw).intValue();
            if(minute!=0 && minute!=5 && minute!=30 && minute!=60 && minute!=120 && minute!=1440)
                throw new IllegalArgumentException("Invalid reminder time");
            allowed.add(minute);
        }
        int[] out=new int[allowed.size()];
        int k=0;
        for(int value:allowed) out[k++]=value;
        return out;
    }
    static List<Item> items(JSONObject data) throws Exception {
        // Default leads: one day before, two hours before and at the start.
        return items(data, new int[]{1440,120,0});
    }
    static List<Item> items(JSONObject data, int[] leads) throws Exception {
        List<Item> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        JSONArray bookings = data.optJSONArray("bookings");
        if(bookings == null) return out;
        for(int b=0;b<bookings.length();b++){
            JSONObject booking=bookings.getJSONObject(b);
            String status=booking.optString("status");
            // Any other status, including a missing one, still produces reminders.
            if(status.equals("cancelled") || status.equals("completed")) continue;
            JSONArray days=booking.optJSONArray("days");
            // A booking without days is treated as its own single day.
            if(days==null || days.length()==0) days=new JSONArray().put(booking);
            for(int d=0;d<days.length();d++){
                JSONObject day=days.getJSONObject(d);
                if(day.optBoolean("completed",false)) continue;
                String date=day.optString("date"), start=day.optString("start");
                // The regex checks the format; the strict parser below rejects values such as
                // month 13 or hour 25.
                if(!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || !start.matches("[0-9]{2}:[0-9]{2}")) continue;
                // Parses in the device's default time zone.
                SimpleDateFormat parser=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                parser.setLenient(false);
                Date startDate;
                try{startDate=parser.parse(date+" "+start);}catch(Exception e){continue;}
                String bookingId=booking.optString("id");
                // A booking id is required because it starts the key.
                if(bookingId.isEmpty()) continue;
                for(int lead:leads){
                    Calendar notify=Calendar.getInstance();
                    notify.setTime(startDate);
                    // 1440 moves back one calendar day, keeping the wall-clock time across a
                    // daylight-saving change; other leads subtract exact minutes.
                    if(lead == 1440) notify.add(Calendar.DATE,-1);
                    else if(lead > 0) notify.add(Calendar.MINUTE,-lead);
                    Item item=new Item();
                    item.id=bookingId;
                    item.customer=booking.optString("customer");
                    // Day values override booking values for venue, end, type and assignments.
                    item.venue=day.optString("venue",booking.optString("venue"));
                    item.date=date;
                    item.time=start;
                    item.end=day.optString("end",booking.optString("end"));
                    item.number=booking.optString("number");
                    item.type=day.optString("type",booking.optString("type","event"));
                    // For type "other", the custom label replaces the type.
                    if("other".equals(item.type)) item.type=day.optString("customType",booking.optString("customType","Other"));
                    item.operator=name(data.optJSONArray("operators"),day.optString("operatorId",booking.optString("operatorId")));
                    item.drone=name(data.optJSONArray("drones"),day.optString("droneId",booking.optString("droneId")));
                    item.start=startDate.getTime();
                    item.at=notify.getTimeInMillis();
                    item.lead=lead;
                    // The suffix is 24, 2, 0, or "m" plus the minutes, e.g. "m30" for a 30-minute
                    // lead.
                    item.key=bookingId+"|"+date+"|"+start+"|"+(lead==1440?"24":lead==120?"2":lead==0?"0":("m"+lead));
                    // Days that repeat a date and start produce the same key; only the first is
                    // kept.
                    if(ids.add(item.key)) out.add(item);
                }
            }
        }
        // Earliest notification first.
        Collections.sort(out,(a,x)->Long.compare(a.at,x.at));
        return out;
    }
}

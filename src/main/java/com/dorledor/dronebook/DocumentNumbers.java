/*
 * Turns a booking number into an estimate or invoice number: "A-BK-0042-7" gives "A-EST-0042-7",
 * "DR-12" gives "EST-12", other forms are returned as they are.
 */
package com.dorledor.dronebook;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DocumentNumbers {
  static String forKind(String bookingNumber, boolean estimate) {
    String prefix = estimate ? "EST" : "INV";
    Matcher current = Pattern.compile("^(.*)-BK-(\\d{4}-\\d+)$").matcher(bookingNumber);
    if (current.matches()) return current.group(1) + "-" + prefix + "-" + current.group(2);
    return bookingNumber.startsWith("DR-") ? prefix + bookingNumber.substring(2) : bookingNumber;
  }
}

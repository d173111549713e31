package com.dordarex.dicom.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.server.UID;
import java.util.Random;

/**
 * Creates DICOM UIDs.
 * The content of the UID is built from the concatenation
 * of root + local host address + unique ID + suffix.
 */
public final class UIDUtils {


    // Static ---------------------------------------------------------

    /**
     * Default UID root prefix.
     */
    static public String root = "1.2.40.0.13.0.";

    /** Local host address prefix. */
    static public String lha = getLocalHostAddress() + '.';

    /**
     * Creates UID by concatenation of root, local host address, unique ID and suffix.
     * <ol>
     * <li>if server root is null, then {@link #root} is taken
     * <li>if suffix is null, then empty string "" is taken
     * </ol>
     * @param root server root (if null, then {@link #root} will be taken)
     * @param suffix suffix value (if null, then empty string is taken)
     */
   static public String createUID(String root, String suffix) {
       // No separators are added around root or suffix. Root must therefore end with '.', and a
       // suffix meant as its own component must start with '.'. The host address part already ends
       // with '.'.
       return new StringBuffer()
           .append(root != null ? root : UIDUtils.root)
           .append(lha)
           .append(toString(new UID()))
           .append(suffix != null ? suffix : "")
           .toString();
   }

   /**
    * Creates UID by concatenation of root, local host address and unique ID.
    *
    * @param root The server root (if null, then {@link #root} will be taken).
    */
   static public String createUID(String root) {
       // An empty suffix behaves the same as null.
       return createUID(root, "");
   }

   /**
    * Creates UID by concatenation of root, local host address and unique ID.
    *
    * @see #root
    */
   static public String createUID() {
       return createUID(root, "");
   }

   /**
    * Creates ID in form of digits.
    *
    * @param maxDigits The number of digits generated.
    * @return A string that contains all the accumulated digits.
    */
   static public String createID(int maxDigits) {
       final StringBuffer sb = new StringBuffer();
       for (int i = 0; i < maxDigits; ++i) {
           // Clearing the sign bit keeps the remainder in 0..9. A maxDigits of zero or less gives
           // an empty string.
           sb.append((_random.nextInt() & 0x7fffffff) % 10);
       }
       return sb.toString();
   }

    /**
    * Gets the local address (= IP) of this machine.
    *
    * @return local IP address or 0.0.0.0 if it cannot be resolved
    */
   static public String getLocalHostAddress() {
       try {
           return InetAddress.getLocalHost().getHostAddress();
       } catch (Exception ex) {
           // The fallback keeps UID creation working when the host cannot be resolved. UIDs from
           // such hosts then share the same address part.
           return "0.0.0.0";
       }
   }

   /**
    * Converts the byte array, that results from
    * {@link java.rmi.server.UID}, to a string.
    *
    * @param uid UID
    * @return converted string with following layout: nnn.nnn.nn
    */
   static private String toString(UID uid) {
       ByteArrayOutputStream buf = new ByteArrayOutputStream(14);
       try {
           uid.write(new DataOutputStream(buf));
       } catch (IOException ex) { throw new RuntimeException(ex.toString()); }

       byte[] content = buf.toByteArray();
       // UID.write emits an int, a long and a short (14 bytes), read here as three unsigned
       // decimal components.
       return ""+toLong(content, 0, 4)
           +'.'+toLong(content, 4, 8)
           +'.'+toLong(content, 12, 2);
   }

   /**
    * For certain region in given byte array, this method calculates its
    * big-endian numeric value.
    *
    * @param fromInclusive first byte that will be taken <tt>0 &lt;= fromInclusive
    *   &lt; buf.length</tt>
    * @param length number of bytes to be taken
    * @return numeric value in long data type (signed 8 byte integer)
    */
   static private long toLong(byte[] buf, int fromInclusive, int length) {
       long n = 0L;
       for (int i = 0; i < length; ++i) {
           // Masking treats each byte as unsigned, e.g. byte -1 adds 255 rather than
           // sign-extending.
           int b = buf[fromInclusive++] & 0xff;
           n = (n << 8) | b;
       }
       return n;
   }

   static private Random _random = new Random();

}

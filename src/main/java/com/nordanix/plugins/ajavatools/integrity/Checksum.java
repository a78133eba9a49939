package com.nordanix.plugins.ajavatools.integrity;

import android.support.v4.util.ArrayMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static com.nordanix.plugins.ajavatools.util.Common.close;
import static com.nordanix.plugins.ajavatools.util.Common.propagate;
import static com.nordanix.plugins.ajavatools.util.Common.require;

public class Checksum {

  /**
   * Calculates and return the MD5 of the entries of a ZIP file.
   *
   * @param zipPath Path to a ZIP file on the file system.
   * @param filter Patterns to match for the ZIP entries names.
   * @return A series of (entry path, entry MD5) values.
   */
  public static Map<String, String> md5ZipEntries(File zipPath, Collection<Pattern> filter) {
    // Hashes every non-directory entry whose full name matches at least one pattern. An empty
    // filter gives an empty map.
    require(zipPath != null, "zipPath == null");
    require(filter != null, "filter == null");
    try {
      ZipFile zip = new ZipFile(zipPath);
      try {
      Map<String, String> ret = new ArrayMap<String, String>();
      for (ZipEntry e : Collections.list(zip.entries())) {
        if (!e.isDirectory()) {
          for (Pattern p : filter) {
            if (p.matcher(e.getName()).matches()) {
              InputStream is = zip.getInputStream(e);
              String md5 = md5Stream(is);
              ret.put(e.getName(), md5);
              // Stop at the first matching pattern so an entry matching several patterns is hashed
              // only once.
              break;
            }
          }
        }
      }
      return ret;
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      // Wraps the checked I/O error so callers need no throws clause.
      throw propagate(e);
    }
  }

  /**
   * Reads the CRC of the entries of a ZIP file as (entry path, entry CRC value) tuples.
   *
   * @param zipPath File with a valid ZIP file.
   * @return Entry paths and CRC values.
   */
  public static Map<String, String> readCrcZipEntries(File zipPath) {
    require(zipPath != null, "zipPath == null");
    try {
      ZipFile zip = new ZipFile(zipPath);
      try {
      Map<String, String> ret = new ArrayMap<String, String>();
      for (ZipEntry e : Collections.list(zip.entries())) {
        if (!e.isDirectory()) {
          // Reads the CRC stored in the ZIP directory rather than computing it, padded to at least
          // 8 hex digits: 0x1a2b becomes "00001a2b", so it compares as a string with the
          // configured values.
          ret.put(e.getName(), String.format("%08x", e.getCrc()));
        }
      }
      return ret;
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      throw propagate(e);
    }
  }

  /**
   * Calculates and returns the MD5 hash of a file. The returned string is the hex encoding of the
   * MD5.
   */
  public static String md5File(File path) {
    try {
      InputStream is = new BufferedInputStream(new FileInputStream(path));
      return md5Stream(is);
    } catch (IOException e) {
      throw propagate(e);
    }
  }

  /**
   * Calculates and returns the MD5 hash of a stream. The returned string is the hex encoding of
   * the MD5.
   */
  public static String md5Stream(InputStream is) throws IOException {
    // Always closes the stream, even on failure, so callers hand over ownership of it.
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      updateDigest(md, is);
      byte[] digest = md.digest();
      return toHexString(digest);
    } catch (NoSuchAlgorithmException | IOException e) {
      // NoSuchAlgorithmException is checked, so it is wrapped like I/O errors.
      throw propagate(e);
    } finally {
      close(is);
    }
  }

  private static void updateDigest(MessageDigest md, InputStream is) throws IOException {
    byte[] buf = new byte[65536];
    while (true) {
      int read = is.read(buf);
      // read() returns -1 only at end of stream. A zero-length read just loops again.
      if (read < 0) {
        break;
      }
      md.update(buf, 0, read);
    }
  }

  private static String toHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // Formatting a Byte with %x gives its unsigned value, so -1 becomes "ff". A 16-byte MD5
      // gives 32 lowercase hex characters.
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}

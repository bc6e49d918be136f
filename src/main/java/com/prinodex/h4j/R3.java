/*
 * Converts a recorder file into the cleric.dat text file, then copies the patient ID inside it.
 * The file-name overload reads one 512-byte RecSD0 block and three 512-byte RecSD1 blocks through
 * LEin. It hands them to the record overload, which writes the RecSD0 text followed by the joined
 * RecSD1 payloads. The payloads are deciphered through NmsProxy when the first block asks for it.
 * The written file is then reopened as a Key so the IdNo of section Pat.0 can be copied into
 * patient_id of section zero, and the outcome is kept in a static flag read by is360.
 */
package com.prinodex.h4j;

import com.prinodex.share.Key;
import com.prinodex.share.LEin;
import com.prinodex.share.LEout;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.io.IOException;

final class R3 {
  static final String S_Pat0 = "Pat.0";
  static final String F_IdNo = "patient_id";
  static final String F_Reg = "registration_no";
  static final String F_TimeBeg = "start_time";
  static final String F_RecNo = "serial_number";
  static final String F_RecVer = "Recorder_version";
  static final String F_IdNoPat = "IdNo";
  static final String ClericFn = "cleric.dat";
  /**
   * Set on every call of the file-name overload of decrypt360; it is true only when the whole
   * conversion succeeded.
   */
  private static boolean _is360;
  static boolean is360() {
    return _is360;
  }
  /**
   * Passed with its length to NmsProxy.bfInit each time a payload is deciphered.
   */
  static final byte[] _pass = "BF_KEY_PLACEHOLDER".getBytes();
  /**
   * Header block read field by field in declaration order; the sizes sum to Length: 4 + 1 + 502 +
   * 1 + 4 = 512 bytes.
   */
  static class RecSD0 {
    static final int Block1 = 41;
    static final int Type = 32;
    static final int Length = 512;
    int _length;
    byte _blockType;
    byte[] _buf = new byte[502];
    byte _blockNo;
    int _chksum;
    void read(LEin in) throws IOException {
      _length = in.readInt();
      _blockType = in.readByte();
      in.read(_buf);
      _blockNo = in.readByte();
      _chksum = in.readInt();
    }
  }
  /**
   * Payload block whose sizes sum to 512: 4 + 1 + 436 + 2 + 1 + 63 + 1 + 4. Only the first _bufLen
   * bytes of _buf carry data.
   */
  static class RecSD1 {
    static final int Length = 512;
    static final int Type = 41;
    static final int EncryptNone = 0;
    static final int EncryptBF = 1;
    int _length;
    byte _blockType;
    byte[] _buf = new byte[436];
    short _bufLen;
    byte _encrypt;
    byte[] _pad = new byte[63];
    byte _blockNo;
    int _chksum;
    void read(LEin in) throws IOException {
      _length = in.readInt();
      _blockType = in.readByte();
      in.read(_buf);
      _bufLen = in.readShort();
      _encrypt = in.readByte();
      in.read(_pad);
      _blockNo = in.readByte();
      _chksum = in.readInt();
    }
  }
  static class RecSD2 {
    int _length;
    byte _blockType;
    byte _compressionType;
    int _sampleNo;
    byte[] _c = new byte[456];
    int _uniqueId;
    byte _eventTime;
    byte _eventType;
    byte _leadQuality;
    byte[] _msg = new byte[3];
    int _chsum;
  }

  static boolean decrypt360(
    String fname, String clericDir)
  {
    boolean result = false;
    try {

      LEin in = new LEin(fname);
      RecSD0 rec0 = new RecSD0();
      RecSD1[] recs = new RecSD1[3];
      rec0.read(in);
      for (int i = 0; i < recs.length; i++) {
        recs[i] = new RecSD1();
        recs[i].read(in);
      }
      in.close();

      result = decrypt360(
        rec0, recs, clericDir);
    } catch (Exception e) {
      e.printStackTrace();
      S.debug(e.toString());
    }

    _is360 = result;
    return result;
  }
  static boolean decrypt360(
    RecSD0 rec0, RecSD1[] recs,
    String clericDir)
  {
    boolean result = true;
    // Rejects the input before cleric.dat is opened when the header is not a 512-byte block of
    // type 32, so no file is written in that case.
    result =
      rec0._length == 512 &&
      rec0._blockType == RecSD0.Type;
    if (!result) return result;

    String clericFn =
      S.buildFileName(clericDir, ClericFn);
    try {
      LEout out = new LEout(clericFn, false);
      final byte[] big =
        new byte[4096];
      int i, j, bigLen = 0;

      // RecSD0
      for (i = 0, j = rec0._buf.length; i < j; i++) {
        // Writes the header text up to its first zero byte, or all 502 bytes when there is none.
        // For example, a buffer holding "ABC" then a zero stops at i = 3 and writes 3 bytes, while
        // a zero first byte writes nothing.
        if (rec0._buf[i] == 0 ||
          i == j-1) {
          if (i > 0)
            out.write(rec0._buf, 0,
              rec0._buf[i] == 0 ?
                i : i+1);
          break;
        }
      }

      // RecSD1
      for (i = 0; i < recs.length; i++) {
        RecSD1 r = recs[i];
        byte[] rbuf = r._buf;
        // _bufLen is a signed short, so a negative value gives a negative buflen that the check
        // below skips; values above 436 are capped.
        int buflen = Math.min(
          r._bufLen, rbuf.length);
        // Stops at the first block that is not a 512-byte type-41 block, so any later blocks are
        // ignored.
        if (r._length != RecSD1.Length ||
          r._blockType != RecSD1.Type)
          break;
        if (buflen >= 1) {
          System.arraycopy(rbuf, 0,
            big, bigLen, buflen);
          bigLen += buflen;
        }
      }
      if (bigLen > 0) {
        // Only the first block's flag decides whether the joined payload is deciphered.
        if (recs[0]._encrypt ==
          RecSD1.EncryptBF) {
          bigLen = decrypt360(
            big, bigLen);
        }
        out.write(big, 0, bigLen);
      }

      // rewriting cleric.dat
      out.close();

      // update ID
      Key key = new Key(clericFn);
      Sect sect0 = key.getSectionZero();
      Sect sect1 = key.getSection(S_Pat0,
        Key.SST.AllowNullResult);
      String id;
      id = sect1 != null ?
        sect1.fieldValue(F_IdNoPat,
          Sect.EFieldReturnBehavior.Fake) : "";
      // patient_id is overwritten when Pat.0 has a non-blank IdNo, or when patient_id is blank.
      // When Pat.0 is missing the id is empty, so only a blank patient_id is rewritten.
      if (!S.isBlank(id) ||
        S.isBlank(sect0.fieldValue(F_IdNo,
          Sect.EFieldReturnBehavior.Fake))) {
        sect0.setField(F_IdNo, id);
        key.write(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
      result = false;
    }

    return result;
  }
  /**
   * Deciphers buf in place and returns the usable length. When the result does not begin with
   * "[Pat.0]", the start of buf is overwritten with a minimal Pat.0 section holding question-mark
   * IdNo and PatientName values, and the length of that text is returned instead.
   */
  static int decrypt360(
    final byte[] buf, int bufLen)
  {
    final String good = "[" + S_Pat0 + "]";
    String text;
    int len = bufLen;

    NmsProxy.bfInit(_pass, _pass.length);
    len = NmsProxy.bfDecrypt(buf, len);
    // The bound keeps buf[len] inside the array; the loop then moves len back while the byte at
    // index len is zero.
    if (len < buf.length) {
      for (; len > 0; len--)
        if (buf[len] != 0) break;
    }

    // Fewer bytes than the 7 of "[Pat.0]" cannot hold the header, so the fallback text is used.
    text = len >= good.length() ?
      new String(buf, 0, good.length()) : "";
    if (!text.equals(good)) {
      text = "[" + S_Pat0 + "]" +
        "\n" + F_IdNoPat + "=????" +
        "\n" + "PatientName" +
        "=???" + "\n";
      len = text.length();
      System.arraycopy(
        text.getBytes(), 0, buf, 0, len);
    }

    return len;
  }
}

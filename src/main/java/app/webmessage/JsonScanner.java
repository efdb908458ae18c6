package app.webmessage;

import app.boundary.WebMessageListenerAdapter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

// Holds either byte chunks read from a stream or a string that can be checked
// to be a bounded, not too deeply nested JSON object.
public final class JsonScanner {

  /**
   * Stream constructors store a list of byte chunks, text constructors a String, and the byte[]
   * constructor null.
   */
  public final Serializable /*ArrayList<byte[]>|String*/ data;
  /**
   * Total bytes read after readLimited, cursor into the text while validating, and accessor tag
   * for getString.
   */
  public int pos;
  private static final int MAX_LEN = 14_000_000;
  /** Port wrappers transferred with a posted web message. */
  public WebMessageListenerAdapter[] ports;

  public JsonScanner() {
    data = new ArrayList<>();
  }

  public JsonScanner(int kind, String text) {
    switch (kind) {
      case 1:
        data = text;
        return;
      default:
        data = text;
        pos = 0;
        return;
    }
  }

  // Binary data is not kept; pos marks the accessor type as array buffer.
  public JsonScanner(byte[] bytes) {
    Objects.requireNonNull(bytes);
    data = null;
    pos = 1;
  }

  // Reads the stream to its end in chunks; fails once 128 MiB have been read
  // and the stream still has more data.
  public static JsonScanner readLimited(
          InputStream source,
          long remains,
          boolean isTrustedSource) throws IOException {
    final var res = new JsonScanner();
    // Example: remains 100000 and untrusted gives a 65536-byte first chunk, then a 34464-byte one.
    var capacity = remains > 0 ?

            // sized after the expected length, but not above a cap
            (int) Math.min(remains, isTrustedSource ? (1<<22) : (1<<16)) :

            // we don't know the length, so we try using relatively small chunks
            1<<12;
    while (true) {
      // Reading one byte first avoids allocating a chunk when the stream
      // is already at its end.
      final var first = source.read();
      if (first == -1) return res;
      // Each chunk is clamped so pos reaches exactly 1<<27 at most; more data after that fails
      // here.
      if (res.pos == 1<<27) throw new IOException("response too large");
      var buffer = new byte[Math.min(capacity, (1<<27)-res.pos)];
      buffer[0] = (byte)first;

      // Fill the chunk as far as the stream allows
      int total = 1;
      while (total < buffer.length) {
        final var length = source.read(buffer, total, buffer.length - total);
        if (length < 0) break;
        total += length;
      }
      ((ArrayList) res.data).add(buffer);
      res.pos += total;

      // the end of input stream hit, can't read any longer
      if (total < buffer.length) return res;

      // size the next chunk from what is left of the expected length
      remains -= total;
      // Once the expected length is used up, remains is zero or negative and chunks fall back to
      // 64 KiB.
      capacity = remains > 0 ? (int) Math.min(remains, 1<<20) : 1<<16;
    }
  }

  public boolean isDigit() {
    final var text = (String) data;
    return pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9';
  }
  public void skipDigits() {
    if (isDigit()) while (isDigit()) ++pos; else throw new SecurityException();
  }
  public void validate() {
    final var text = (String) data;
    // Rejects text longer than MAX_LEN, a top level that is not an object, and anything but
    // whitespace after it.
    if (text.length() > MAX_LEN) throw new SecurityException();
    skipWhitespace();
    if (peek() != '{') throw new SecurityException();
    readValue(0);
    skipWhitespace();
    if (pos != text.length()) throw new SecurityException();
    // A valid text goes back to the string accessor tag.
    pos = 0;
  }
  // pos holds the accessor type here: 0 for string, 1 for array buffer
  public String getString() {
    if (pos != 0) {
      throw new IllegalStateException("Wrong data accessor type detected. "
              + (pos != 0 ? pos != 1 ? "Unknown" : "ArrayBuffer" : "String")
              + " expected, but got " + "String");
    }
    return (String)data;
  }
  public void expect(String value) {
    if (((String) data).startsWith(value, pos)) pos += value.length();
    else throw new SecurityException();
  }
  public char peek() {
    final var text = (String) data;
    // The end of text reads as '\0', which matches no value start, so readValue fails there.
    return pos < text.length() ? text.charAt(pos) : '\0';
  }
  public void readString() {
    if (!consume('"')) throw new SecurityException();
    final var text = (String) data;
    while (pos < text.length()) {
      var c = text.charAt(pos++);
      if (c == '"') return;
      // Raw control characters must be escaped inside strings.
      if (c < 0x20) throw new  SecurityException();
      if (c == '\\') {
        if (pos == text.length()) throw new SecurityException();
        c = text.charAt(pos++);
        if (c == 'u') for (var i=0; i<4; ++i) {
          if (pos == text.length()) throw new SecurityException();
          c = text.charAt(pos++);
          if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) throw new SecurityException();
        }
        else if (c != '"' && c != '\\' && c != '/' && c != 'b' && c != 'f' && c != 'n' && c != 'r' && c != 't') {
          throw new SecurityException();
        }
      }
    }
    // Reached only when the closing quote is missing.
    throw new SecurityException();
  }
  public boolean consume(char ch) {
    final var text = (String) data;
    if (pos < text.length() && text.charAt(pos) == ch) {
      ++pos;
      return true;
    } else {
      return false;
    }
  }
  public void readValue(int depth) {
    // Values may sit at most 32 levels below the top-level object.
    if (depth > 32) throw new SecurityException();
    skipWhitespace();
    switch (peek()) {
      case '"': readString(); break;
      case '[':
        ++pos;
        skipWhitespace();
        if (consume(']')) break;
        do {
          readValue(depth + 1);
          skipWhitespace();
          if (consume(']')) return;
        } while (consume(','));
        throw new SecurityException();
      case '{':
        ++pos;
        skipWhitespace();
        if (consume('}')) break;
        do {
          skipWhitespace();
          readString();
          skipWhitespace();
          if (!consume(':')) throw new SecurityException();
          readValue(depth + 1);
          skipWhitespace();
          if (consume('}')) return;
        } while (consume(','));
        throw new SecurityException();
      case 'f': expect("false"); break;
      case 'n': expect("null"); break;
      case 't': expect("true"); break;
      default:
        consume('-');
        // After a lone 0 no digits are taken, so "01" fails at the caller.
        if (!consume('0')) {
          if (peek() >= '1' && peek() <= '9') skipDigits();
          else throw new SecurityException();
        }
        // A fraction or exponent must have at least one digit.
        if (consume('.')) skipDigits();
        if (consume('e') || consume('E')) {
          if (!consume('+')) consume('-');
          skipDigits();
        }
    }
  }
  public void skipWhitespace() {
    final var text = (String) data;
    while (pos < text.length()) {
      final var c = text.charAt(pos);
      // Only the four JSON whitespace characters are skipped.
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n') ++pos;
      else break;
    }
  }
}

/*
 * Checks a ticket JSON for consistent money, quantities and payments, and renders validated
 * tickets into PrinterService output through ReceiptRenderer. buildTicket always validates first,
 * then renders twice: a measuring pass finds the height and a real pass uses it. readCents and
 * truncateText are the readers that validation relies on. toRasterBytes separately packs a fixed
 * 48-byte-wide bitmap into raster bytes in bands.
 */
package app.bridge;

import app.boundary.PrinterService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates ticket JSON and builds the receipt print output from it.
 */
public abstract class ReceiptFormat {

  /**
   * An insertion-ordered map whose keys are the only payment method codes that validation accepts.
   */
  public static final LinkedHashMap<String, String> PAYMENT_METHOD_LABELS = new LinkedHashMap<>();
  static {
    PAYMENT_METHOD_LABELS.put("", "");
    PAYMENT_METHOD_LABELS.put("transfer", "Transferencia");
    PAYMENT_METHOD_LABELS.put("", "");
    PAYMENT_METHOD_LABELS.put("mercado_pago", "Mercado Pago");
    PAYMENT_METHOD_LABELS.put("point", "Point");
    PAYMENT_METHOD_LABELS.put("cuenta_dni", "Cuenta DNI");
    PAYMENT_METHOD_LABELS.put("pesos", "Efectivo");
    PAYMENT_METHOD_LABELS.put("dollars", "Dólares (ARS)");
    PAYMENT_METHOD_LABELS.put("credit", "Tarjeta de crédito");
    PAYMENT_METHOD_LABELS.put("debit", "Tarjeta de débito");
    PAYMENT_METHOD_LABELS.put("fiado", "A cuenta");
    PAYMENT_METHOD_LABELS.put("coupon", "Cupón");
  }

  /** Reads a non-negative whole-cent amount no larger than 2^53 - 1. */
  public static long readCents(String key, JSONObject object) {
    Object value = object.opt(key);
    if (!(value instanceof Number)) {
      throw new IllegalArgumentException("Importe inválido: ".concat(key));
    }
    Number number = (Number) value;
    long cents = number.longValue();
    // Comparing doubleValue with the long rejects fractions: 12.5 gives longValue 12, and 12.5 !=
    // 12.0. The cap keeps every accepted value exact as a double.
    if (cents < 0 || cents > 9007199254740991L
        || number.doubleValue() != cents) {
      throw new IllegalArgumentException("Importe inválido: ".concat(key));
    }
    return cents;
  }

  /**
   * Cuts the trimmed text to at most max UTF-16 chars, so a whitespace-only title comes back
   * empty.
   */
  public static String truncateText(int max, String value) {
    String text = value.replaceAll("", " ").trim();
    return text.substring(0, Math.min(max, text.length()));
  }

  /** Converts a 48-byte-wide one-bit raster to inverted bytes, in bands of 256 rows. */
  public static byte[] toRasterBytes(int heightDots, byte[] bits) throws IOException {
    int bytesPerRow = 48;
    // Accepts heights from 1 to 24000 rows, and bits must hold exactly 48 bytes per row; 100 rows
    // need 4800 bytes.
    if (heightDots < 1 || heightDots > 24 * 1000 || bits.length != heightDots * bytesPerRow) {
      throw new IllegalArgumentException("小票栅格尺寸无效");
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(new byte[]{});
    // Writes rows in bands of up to 256, so 600 rows become bands of 256, 256 and 88; each byte is
    // bit-inverted before it is written.
    for (int y = 0; y < heightDots; y += 256) {
      int count = Math.min(256, heightDots - y);
      output.write(new byte[]{});
      for (int index = y * bytesPerRow; index < (y + count) * bytesPerRow; index += 1) {
        output.write((~bits[index]) & 255);
      }
    }
    output.write(new byte[]{});
    return output.toByteArray();
  }

  public static PrinterService buildTicket(JSONObject job) throws JSONException {
    validateTicket(job);
    // The first pass only measures the height used by the second pass.
    ReceiptRenderer measure = new ReceiptRenderer(job, 1, true);
    measure.buildReceipt();
    // Rounded up so a fractional end position in the measuring pass still gets a full last row.
    int pixelHeight = (int) Math.ceil(measure.currentY);
    return new ReceiptRenderer(job, pixelHeight, false).buildReceipt();
  }

  public static void validateTicket(JSONObject job) throws JSONException {
    if (job.optString("").isEmpty() || job.optString("").length() > 160
        || job.optString("resource_id").isEmpty()) {
      throw new IllegalArgumentException("Identidad del ticket inválida");
    }
    // Parsed only to reject a created_at that is not an ISO offset date-time; the result is
    // dropped.
    OffsetDateTime.parse(job.getString("created_at")).toInstant();
    JSONArray items = job.getJSONArray("items");
    JSONArray payments = job.getJSONArray("payments");
    // Allows 1 to 100 items and up to 12 payments; a ticket with no payments passes this check.
    if (items.length() < 1 || items.length() > 100 || payments.length() > 12) {
      throw new IllegalArgumentException("Cantidad de renglones inválida");
    }
    long total = 0;
    for (int index = 0; index < items.length(); index += 1) {
      JSONObject item = items.getJSONObject(index);
      long itemTotal = readCents("total_cents", item);
      long discount = readCents("discount_cents", item);
      long original = readCents("original_cents", item);
      long unitCents = readCents("unit_cents", item);
      // Each item must satisfy total + discount = original.
      if (Math.addExact(itemTotal, discount) != original) {
        throw new IllegalArgumentException("Subtotal inconsistente");
      }
      BigDecimal quantity = new BigDecimal(item.getString("quantity"));
      // Quantity must be positive with at most 6 decimals, and quantity x unit price, rounded half
      // up to whole cents, must equal original. Example: 0.5 at 199 cents gives 99.5, which rounds
      // to 100. longValueExact also throws if the product does not fit a long.
      if (quantity.signum() <= 0 || quantity.scale() > 6
          || quantity.multiply(BigDecimal.valueOf(unitCents))
              .setScale(0, RoundingMode.HALF_UP).longValueExact() != original) {
        throw new IllegalArgumentException("Cantidad o precio inconsistente");
      }
      if (truncateText(240, item.getString("title")).isEmpty()) {
        throw new IllegalArgumentException("Nombre vacío");
      }
      total = Math.addExact(total, itemTotal);
    }
    HashSet<String> methods = new HashSet<>();
    long paid = 0;
    long cash = 0;
    long pending = 0;
    for (int index = 0; index < payments.length(); index += 1) {
      JSONObject payment = payments.getJSONObject(index);
      String method = payment.getString("method");
      // A method may appear only once, because the set add fails on a repeat; this is why cash and
      // pending can each hold a single payment's amount.
      if (!PAYMENT_METHOD_LABELS.containsKey(method) || !methods.add(method)) {
        throw new IllegalArgumentException("Medio de pago inválido");
      }
      long amount = readCents("amount_cents", payment);
      if (amount <= 0) {
        throw new IllegalArgumentException("Pago vacío");
      }
      paid = Math.addExact(paid, amount);
      if (method.equals("pesos")) {
        cash = amount;
      }
      if (method.equals("fiado")) {
        pending = amount;
      }
    }
    // Payments minus change must equal the item total, change cannot exceed the pesos payment, and
    // received must equal paid minus the fiado amount. Example: items 900, pesos 1000 and change
    // 100 pass with received 1000 and pending 0.
    long change = readCents("change_cents", job);
    if (total != readCents("total_cents", job)
        || paid - change != total
        || change > cash
        || paid - pending != readCents("received_cents", job)
        || pending != readCents("pending_cents", job)) {
      throw new IllegalArgumentException("Total, pagos o vuelto inconsistentes");
    }
  }
}

/*
 * Lays out a purchase receipt from a JSON object onto a white bitmap 464 pixels wide. It works top
 * to bottom, and every drawing step reads and advances the shared currentY cursor. buildReceipt
 * draws the header, the item rows, the count and saving lines, the TOTAL block, the payments and
 * the closing summary. Each helper shrinks its font in 0.5 steps until the text fits and throws
 * when it cannot. All helpers share one Paint, so its font is whatever the last measure or draw
 * set. A dry run only measures the height, while a real run records a box for each text in entries
 * and needs a bitmap exactly as tall as the layout.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.boundary.PrinterService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders a purchase receipt into a bitmap and, unless dry-running, records
 * the position of every text it draws.
 */
public final class ReceiptRenderer {
    /**
     * Drawing is clipped to the band from MARGIN to RECEIPT_RIGHT, 40 to 424, and the money column
     * runs from FIRST_MONEY_LEFT 232 plus AMOUNT_WIDTH 192 to that same right edge at 424.
     */
    private static final int RECEIPT_WIDTH = 464;
    private static final int MARGIN = 40;
    private static final int CENTER_WIDTH = 384;
    private static final int AMOUNT_WIDTH = 192;
    private static final int TABLE_GAP = 12;
    private static final int FIRST_MONEY_LEFT = 232;
    private static final float BODY_TEXT = 22f;
    private static final float MINIMUM_BODY_TEXT = 16f;
    /**
     * Serves both as the clip height and as the final cap on the layout height, whatever height
     * the bitmap was created with.
     */
    private static final int ESCPOS_MAX_HEIGHT = 24_000;
    private static final int RECEIPT_RIGHT = MARGIN + CENTER_WIDTH;
    private static final String ELLIPSIS = "…";
    public final Canvas canvas;
    public final Paint paint = new Paint();
    public final Bitmap bitmap;
    public final JSONObject data;
    public final boolean dryRun;
    public final JSONArray entries = new JSONArray();
    /**
     * Top of the next row, starting 8 pixels down; each section adds the heights returned by the
     * draw helpers plus its own gaps.
     */
    public float currentY = 8f;

    public ReceiptRenderer(JSONObject data, int receiptHeight, boolean dryRun) {
        this.data = data;
        this.dryRun = dryRun;
        bitmap = Bitmap.createBitmap(RECEIPT_WIDTH, receiptHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.clipRect(MARGIN, 0, RECEIPT_RIGHT, ESCPOS_MAX_HEIGHT);
        paint.setColor(Color.BLACK);
        // With antialiasing and subpixel text off, glyph pixels are pure black on white instead of
        // grey-edged.
        paint.setAntiAlias(false);
        paint.setSubpixelText(false);
    }

    /**
     * Any failure before the result is built recycles the bitmap and rethrows it unchanged. This
     * includes JSON errors, the sizing IllegalArgumentExceptions and ArithmeticException from
     * addExact.
     */
    public PrinterService buildReceipt() throws JSONException {
    try {

        currentY += drawCentered("title", "TICKET DE COMPRA", currentY, 30f, true) + 3f;
        DateTimeFormatter moneyTimestamp = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.forLanguageTag("es-AR"))
            .withZone(ZoneId.of("America/Argentina/Buenos_Aires"));
        // created_at must parse as an ISO date-time with an offset, and it is shown in Buenos
        // Aires time as dd/MM/yyyy HH:mm:ss.
        String timestampText = moneyTimestamp.format(OffsetDateTime.parse(data.getString("created_at")).toInstant());
        currentY += drawCentered("timestamp", timestampText, currentY, 22f, false) + 2f;
        // A missing register or operator prints as "—"; each value goes through truncateText with
        // limit 40.
        String cashierText = "Caja: " + ReceiptFormat.truncateText(40, data.optString("register", "—"))
            + "    Cajero: " + ReceiptFormat.truncateText(40, data.optString("operator", "—"));
        currentY += drawCentered("cashier", cashierText, currentY, 21f, false) + 4f;
        if (data.optBoolean("sample")) {
            currentY += drawCentered("sample", "PRUEBA · IMPORTES DE EJEMPLO", currentY, 18f, true) + 3f;
        }
        if (data.optBoolean("reprint")) {
            currentY += drawCentered("copy", "COPIA", currentY, 18f, true) + 3f;
        }
        drawDivider(false);

        BigDecimal itemCount = BigDecimal.ZERO;
        JSONArray items = data.getJSONArray("items");
        long discountCents = 0L;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String itemTitle = ReceiptFormat.truncateText(240, item.getString("title"));
            BigDecimal quantity = new BigDecimal(item.getString("quantity"));
            // Zero is mapped to a plain 0, and other values lose trailing zeros and use a decimal
            // comma, so "1.500" prints as "1,5".
            String quantityLabel = (quantity.signum() == 0 ? BigDecimal.ZERO : quantity.stripTrailingZeros()).toPlainString().replace('.', ',');
            itemCount = itemCount.add(new BigDecimal(item.getString("quantity")));

            long unitCents = ReceiptFormat.readCents("unit_cents", item);
            long lineDiscountCents = ReceiptFormat.readCents("discount_cents", item);
            long lineTotalCents = ReceiptFormat.readCents("total_cents", item);
            // If the line total at 36 bold is wider than the 192-pixel column, it goes on its own
            // full-width row below both columns.
            boolean stackTotal = measureAmount("", lineTotalCents, 36f, true) > AMOUNT_WIDTH;
            // fitAmountSize returns a width, not a size, so moneySize ends up as the widest
            // right-column text, including the inline total when not stacked.
            float moneySize = fitAmountSize(unitCents, quantityLabel + " × ");
            if (lineDiscountCents > 0) {
                moneySize = Math.max(moneySize, fitAmountSize(ReceiptFormat.readCents("original_cents", item), "Antes "));
                moneySize = Math.max(moneySize, fitAmountSize(lineDiscountCents, "Dto. −"));
            }
            if (!stackTotal) moneySize = Math.max(moneySize, measureAmount("", lineTotalCents, 36f, true));
            // The name column gets what the money leaves, but never less than 180; a 150-pixel
            // money width gives 384 - 150 - 12 = 222.
            float nameWidth = Math.max(180f, CENTER_WIDTH - moneySize - TABLE_GAP);
            float nameSize = 24f;
            List<String> nameLines = wrapText(itemTitle, nameWidth, nameSize);
            // wrapText returns at most two lines, so this shrinks the name font from 24 toward 18
            // while the second line still had to be shortened with an ellipsis.
            while (nameSize > 18f && nameLines.get(nameLines.size() - 1).contains(ELLIPSIS)) {
                nameSize -= 0.5f;
                nameLines = wrapText(itemTitle, nameWidth, nameSize);
            }
            float nameStartY = currentY;
            float nameEndY = nameStartY;
            for (String nameLine : nameLines) {
                nameEndY += drawTextLine("name", nameLine, MARGIN, nameEndY, nameWidth, nameSize, 18f, true) + 2f;
            }
            String barcodeText = ReceiptFormat.truncateText(32, item.optString("barcode"));
            // The optional barcode sits under the name in a 180-pixel box, shrinking down to 11.
            if (!barcodeText.isEmpty()) nameEndY += drawTextLine("barcode", barcodeText, MARGIN, nameEndY, AMOUNT_WIDTH - TABLE_GAP, 20f, 11f, false);
            float rightEndY = currentY;
            // The right column stacks the quantity × unit price and, for discounted lines, the
            // struck-through original price and the discount.
            rightEndY += drawAmount("unit", quantityLabel + " × ", unitCents, FIRST_MONEY_LEFT, rightEndY, AMOUNT_WIDTH, BODY_TEXT, MINIMUM_BODY_TEXT, false, false, false) + 2f;
            // Math.addExact throws ArithmeticException instead of wrapping if the summed discounts
            // overflow a long.
            discountCents = Math.addExact(discountCents, lineDiscountCents);
            if (lineDiscountCents > 0) {
                rightEndY += drawAmount("original", "Antes ", ReceiptFormat.readCents("original_cents", item), FIRST_MONEY_LEFT, rightEndY, AMOUNT_WIDTH, BODY_TEXT, MINIMUM_BODY_TEXT, false, true, false) + 2f;
                rightEndY += drawAmount("discount", "Dto. −", lineDiscountCents, FIRST_MONEY_LEFT, rightEndY, AMOUNT_WIDTH, BODY_TEXT, MINIMUM_BODY_TEXT, false, false, false) + 2f;
            }
            // A stacked total starts below whichever column ends lower.
            if (stackTotal) rightEndY = Math.max(rightEndY, nameEndY + 2f);
            float totalHeight = drawAmount("line_total", "", lineTotalCents, stackTotal ? MARGIN : FIRST_MONEY_LEFT, rightEndY, stackTotal ? CENTER_WIDTH : AMOUNT_WIDTH, 36f, 24f, true, false, false);
            // The row ends at the lower of the name column and the money column with its total,
            // plus an 8-pixel gap.
            currentY = Math.max(nameEndY, rightEndY + totalHeight) + 8f;
            // The item loop stops early at 22400, below the final 24000 cap, leaving room for the
            // closing sections.
            if (currentY > 22400f) throw new IllegalArgumentException("小票过长，请分单打印");
            drawDivider(false);
        }
        // Produces, for example, "3 productos · 2,5 unidades": the number of rows and the summed
        // quantities.
        currentY += drawTextLine("count", items.length() + " productos · "
            + (itemCount.signum() == 0 ? BigDecimal.ZERO : itemCount.stripTrailingZeros()).toPlainString().replace('.', ',') + " unidades", MARGIN, currentY, CENTER_WIDTH, 22f, MINIMUM_BODY_TEXT, false) + 2f;
        if (discountCents > 0) {
            currentY += drawAmount("saving", "Ahorro total ", discountCents, MARGIN, currentY, CENTER_WIDTH, 22f, MINIMUM_BODY_TEXT, false, false, false) + 4f;
        }
        drawDivider(true);

        // The TOTAL label and amount are bottom-aligned on one row. The first drawAmount call only
        // measures, and totalTop is the shared bottom edge. With a label height of 38 and an
        // amount height of 50, the block is 50 and the label top is currentY + 52 - 38.
        setFont(fitTextSize("TOTAL", 100f, 32f, 24f, true), true);
        float totalLabelHeight = paint.descent() - paint.ascent();
        float totalMoneyHeight = drawAmount("total", "", ReceiptFormat.readCents("total_cents", data), 144f, 0f, 280f, 42f, 28f, true, false, true);
        float totalBlockHeight = Math.max(totalLabelHeight, totalMoneyHeight);
        float totalTop = currentY + totalBlockHeight + 2f;
        drawTextLine("total_label", "TOTAL", MARGIN, totalTop - totalLabelHeight, 100f, 32f, 24f, true);
        drawAmount("total", "", ReceiptFormat.readCents("total_cents", data), 144f, totalTop - totalMoneyHeight, 280f, 42f, 28f, true, false, false);
        currentY += totalBlockHeight + 5f;
        drawDivider(true);

        JSONArray payments = data.getJSONArray("payments");
        // The PAGO heading appears only when at least one payment exists.
        if (payments.length() > 0) currentY += drawTextLine("payment_heading", "PAGO", MARGIN, currentY, CENTER_WIDTH, 24f, 20f, true) + 2f;
        for (int index = 0; index < payments.length(); index++) {
            JSONObject payment = payments.getJSONObject(index);
            // The label comes from looking up each payment method in PAYMENT_METHOD_LABELS.
            currentY += drawLabeledAmount("payment_label", "payment",
                ReceiptFormat.PAYMENT_METHOD_LABELS.get(payment.getString("method")),
                ReceiptFormat.readCents("amount_cents", payment), 26f, false);
        }
        currentY += 4f;
        drawDivider(false);
        // Received and change always print, and the pending balance prints only when it is above
        // zero.
        currentY += drawSummaryAmount(ReceiptFormat.readCents("received_cents", data), "Total recibido");
        if (ReceiptFormat.readCents("pending_cents", data) > 0) currentY += drawSummaryAmount(ReceiptFormat.readCents("pending_cents", data), "Saldo pendiente");
        currentY = currentY + drawSummaryAmount(ReceiptFormat.readCents("change_cents", data), "Vuelto") + 4f;
        drawDivider(true);
        currentY += drawCentered("thanks", "¡Gracias por tu compra!", currentY, 22f, false) + 9f;
        if (currentY > ESCPOS_MAX_HEIGHT) throw new IllegalArgumentException("小票过长，请分单打印");
        // A dry run frees the bitmap and returns null; currentY then holds the height the layout
        // needs.
        if (dryRun) {
            bitmap.recycle();
            return null;
        }
        // A real run needs the bitmap height passed to the constructor to equal the rounded-up
        // layout height; 1203.4 needs 1204.
        if ((int) Math.ceil(currentY) != bitmap.getHeight()) throw new IllegalStateException("小票排版已变化，请重试");
    } catch (Throwable error) {
        bitmap.recycle();
        throw error;
    }
        // A failure from here on leaves the bitmap unrecycled.
        return new PrinterService(bitmap, entries);
    }

    /**
     * A strong divider is a solid 1.5-pixel line. A light one is 5-pixel dashes every 9 pixels,
     * with the last dash clamped to the right edge. Both advance the cursor by 8.
     */
    public void drawDivider(boolean strong) {
        paint.setStrokeWidth(strong ? 1.5f : 1f);
        if (strong) {
            canvas.drawLine(MARGIN, currentY, RECEIPT_RIGHT, currentY, paint);
        } else {
            for (float x = MARGIN; x < RECEIPT_RIGHT; x += 9f) {
                canvas.drawLine(x, currentY, Math.min(x + 5f, RECEIPT_RIGHT), currentY, paint);
            }
        }
        currentY += 8f;
    }

    /**
     * Lays out a label and an amount as one row without advancing currentY. If the amount measures
     * wider than 216, it goes full width under the label. Otherwise the label gets 164 pixels at
     * 40 and the amount is right-aligned in 208 to 424. wrapLabel is only used as the bold flag
     * for both. The result is the taller column plus 2.
     */
    public float drawLabeledAmount(String labelRole, String moneyRole, String label,
            long cents, float moneySize, boolean wrapLabel) throws JSONException {
        boolean stacked = measureAmount("", cents, moneySize, wrapLabel) > 216f;
        float labelWidth = stacked ? CENTER_WIDTH : 164f;
        float labelHeight = drawTextLine(labelRole, label, MARGIN, currentY, labelWidth, 24f, 20f, wrapLabel);
        float moneyTop = stacked ? currentY + labelHeight + 1f : currentY;
        float moneyHeight = drawAmount(moneyRole, "", cents, stacked ? MARGIN : 208f,
            moneyTop, stacked ? CENTER_WIDTH : 216f, moneySize, 20f, wrapLabel, false, false);
        return Math.max(labelHeight, moneyTop - currentY + moneyHeight) + 2f;
    }

    public float drawSummaryAmount(long cents, String label) throws JSONException {
        // "Vuelto" is recorded with the role change, and every other label, including the pending
        // balance, with received.
        return drawLabeledAmount("summary_label", label.equals("Vuelto") ? "change" : "received", label, cents, 28f, true);
    }

    /**
     * fitTextSize leaves the paint at the fitted size, so the width is measured at that size. A
     * 200-pixel text starts at 40 + 92 = 132. The extra 0.1 lets drawTextLine refit to the same
     * size.
     */
    public float drawCentered(String role, String text, float y, float maxSize, boolean bold) throws JSONException {
        float size = fitTextSize(text, CENTER_WIDTH, maxSize, 12f, bold);
        float width = paint.measureText(text);
        float x = MARGIN + (CENTER_WIDTH - width) / 2f;
        return drawTextLine(role, text, x, y, width + 0.1f, size, 12f, bold);
    }

    /**
     * Draws one line with its top at y and returns its height without moving currentY. Subtracting
     * the negative ascent turns the top into the baseline. Outside a dry run, the line's box, font
     * size and baseline are appended to entries.
     */
    public float drawTextLine(String role, String text, float x, float y, float maxWidth,
            float maxSize, float minSize, boolean bold) throws JSONException {
        String safeText = ReceiptFormat.truncateText(240, text);
        float size = fitTextSize(safeText, maxWidth, maxSize, minSize, bold);
        float baseline = y - paint.ascent();
        float width = paint.measureText(safeText);
        float height = paint.descent() - paint.ascent();
        canvas.drawText(safeText, x, baseline, paint);
        if (!dryRun) {
            entries.put(new JSONObject()
                .put("role", role)
                .put("text", safeText)
                .put("x", x)
                .put("right", x + width)
                .put("top", y)
                .put("bottom", y + height)
                .put("font", size)
                .put("baseline", baseline));
        }
        return height;
    }

    /**
     * Steps down from maxSize by 0.5 until the text fits or the size reaches minSize, then throws
     * if it is still more than 0.1 too wide. The paint is left set to the returned size.
     */
    public float fitTextSize(String text, float maxWidth, float maxSize, float minSize, boolean bold) {
        float size = maxSize;
        while (true) {
            setFont(size, bold);
            if (paint.measureText(text) <= maxWidth || size <= minSize) break;
            size -= 0.5f;
        }
        if (paint.measureText(text) > maxWidth + 0.1) {
            throw new IllegalArgumentException("文字过长，无法清晰打印");
        }
        return size;
    }

    /**
     * Tries sizes from 22 down to 16 and returns the first width that fits the 192-pixel column,
     * not the size; it throws when even 16 is too wide.
     */
    public float fitAmountSize(long cents, String prefix) {
        float size = BODY_TEXT;
        float width = measureAmount(prefix, cents, size, false);
        while (width > AMOUNT_WIDTH + 0.1f && size > MINIMUM_BODY_TEXT) {
            size -= 0.5f;
            width = measureAmount(prefix, cents, size, false);
        }
        if (width > AMOUNT_WIDTH + 0.1f)
        throw new IllegalArgumentException("金额过长，无法清晰打印");
        return width;
    }

    /**
     * Measures the amount the way drawAmount draws it: 123456 cents gives "$1.234," at the given
     * size plus "56" at 68% of it, never below 16. The paint is left at the cents font.
     */
    public float measureAmount(String prefix, long cents, float size, boolean bold) {
        setFont(size, bold);
        String whole = prefix + "$" + String.format(Locale.US, "%,d", cents / 100)
            .replace(',', '.') + ",";
        String fraction = String.format(Locale.ROOT, "%02d", cents % 100);
        float width = paint.measureText(whole);
        setFont(Math.max(16f, size * 0.68f), bold);
        return width + paint.measureText(fraction);
    }

    public void setFont(float size, boolean bold) {
        paint.setTypeface(Typeface.create("sans-serif-condensed", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
    }

    /**
     * Draws `$`, the whole amount and the comma at full size and the cents
     * smaller, raised above the baseline; returns the height of the block.
     */
    public float drawAmount(String role, String prefix, long cents, float left, float top,
            float maxWidth, float maxSize, float minSize, boolean bold,
            boolean strike, boolean measureOnly) throws JSONException {
        String whole = prefix + "$" + String.format(Locale.US, "%,d", cents / 100)
            .replace(',', '.') + ",";
        String fraction = String.format(Locale.ROOT, "%02d", cents % 100);
        float size = maxSize;
        float wholeWidth;
        float fractionWidth;
        // The loop exits once the text fits or the size has dropped below minSize, so the check
        // after the loop can tell which exit it took.
        while (true) {
            setFont(size, bold);
            wholeWidth = paint.measureText(whole);
            float fractionSize = Math.max(MINIMUM_BODY_TEXT, size * 0.68f);
            setFont(fractionSize, bold);
            fractionWidth = paint.measureText(fraction);
            if (wholeWidth + fractionWidth <= maxWidth + 0.1
                    || size < minSize) break;
            size -= 0.5f;
        }
        float fractionSize = Math.max(MINIMUM_BODY_TEXT, size * 0.68f);
        if (size < minSize) {
            throw new IllegalArgumentException("金额过长，无法清晰打印");
        }
        setFont(size, bold);
        float wholeTop = paint.ascent();
        float wholeBottom = paint.descent();
        setFont(fractionSize, bold);
        float fractionTop = paint.ascent();
        float fractionBottom = paint.descent();
        float raise = size * 0.36f;
        // Ascents are negative. The cents are raised by 0.36 of the size, and if that would put
        // their top above the whole part's top, the baseline moves down so the cents top lands
        // exactly on top.
        float baseline = Math.max(0f, wholeTop + raise - fractionTop) + top - wholeTop;
        float fractionBaseline = baseline - raise;
        float fractionTopY = fractionBaseline + fractionTop;
        float fractionBottomY = fractionBaseline + fractionBottom;
        // The block reaches down to whichever of the whole part's and the cents' descent lies
        // lower.
        float height = Math.max(baseline + wholeBottom, fractionBottomY) - top;
        float right = left + maxWidth;
        // Amounts are right-aligned to left + maxWidth.
        float x = right - wholeWidth - fractionWidth;
        if (!measureOnly) {
            setFont(size, bold);
            canvas.drawText(whole, x, baseline, paint);
            setFont(fractionSize, bold);
            canvas.drawText(fraction, x + wholeWidth, fractionBaseline, paint);
            if (strike) {
                paint.setStrokeWidth(1f);
                float strikeY = baseline - size * 0.3f;
                canvas.drawLine(x - 1f, strikeY, right, strikeY, paint);
            }
            if (!dryRun) {
                entries.put(new JSONObject().put("role", role).put("text", whole + fraction)
                .put("cents", fraction).put("x", x).put("right", right)
                .put("top", top).put("bottom", top + height).put("font", size)
                .put("baseline", baseline).put("cents_baseline", fractionBaseline)
                .put("cents_font", fractionSize).put("cents_top", fractionTopY)
                .put("cents_bottom", fractionBottomY).put("strike", strike));
            }
        }
        return height;
    }

    /**
     * Splits text into a first line that fits, broken at a space where possible,
     * and a second line that is shortened in the middle with an ellipsis if too wide.
     */
    public ArrayList<String> wrapText(String text, float width, float size) {
        // Measures with the bold font at the given size.
        setFont(size, true);
        ArrayList<String> lines = new ArrayList<>();
        int offset = 0;
        // offset becomes the count of leading characters that fit within width.
        while (offset < text.length()
                && paint.measureText(text.substring(0, offset + 1)) <= width) offset++;
        if (offset == text.length()) {
            lines.add(text);
            return lines;
        }
        // The first line breaks at the last space at or before the first character that does not
        // fit; with no usable space, it breaks mid-word at offset.
        int breakAt = text.lastIndexOf(' ', offset);
        if (breakAt <= 0) breakAt = offset;
        lines.add(text.substring(0, breakAt));
        String remainder = text.substring(breakAt).trim();
        if (paint.measureText(remainder) > width) {
            // The shortened line keeps up to the last 16 characters, dropping them from the front
            // until the ellipsis and suffix fit. It then takes as many leading characters as still
            // fit before them.
            String suffix = remainder.substring(Math.max(0, remainder.length() - 16));
            while (!suffix.isEmpty() && paint.measureText(ELLIPSIS + suffix) > width) {
                suffix = suffix.substring(1);
            }
            int prefixLength = 0;
            while (prefixLength < remainder.length()
                    && paint.measureText(remainder.substring(0, prefixLength + 1)
                        + ELLIPSIS + suffix) <= width) prefixLength++;
            remainder = remainder.substring(0, prefixLength) + ELLIPSIS + suffix;
        }
        lines.add(remainder);
        return lines;
    }

}

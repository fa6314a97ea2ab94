// Generator of the sample answer card for the remote stand-in (stubs.server.RemoteServers): writes its card
// description, a photo-like image of it filled in, the expected answers, and an image without a card.
package stubs.card;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.common.BitMatrix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Usage: SampleCard [DATA_DIR]   (default stubs/data). Writes
 *   cards/8001.json               the card description (what getCardInfo answers as "cardCode")
 *   cards/shortcodes.properties   short code S8001 -> card 8001
 *   cards/8001-photo.jpg          a photo of the card filled in (QR code [8001,1]), for card.recognizeImage/recognize
 *   cards/8001-scan.jpg           the same card as a scanner gives it, cut at the frame, for card.recognizeCard
 *   cards/8001-expected.json      the answers filled in
 *   nocard.jpg                    a photo with no card on it
 *   noqr.jpg                      a smaller photo of the card printed without its QR code
 * Page units: the card is 1200 x 1700, (0,0) the outer top-left corner of its frame (A3 layout: corner
 * square bottom-left, QR code top-right).
 */
public class SampleCard {
    static final int CARD = 8001, BELONG = 1, EID = 501;
    static final int W = 1200, H = 1700;

    // student ID: 6 digit columns, a column of 10 timing blocks on the right (row j = digit j)
    static final String STUDENT_ID = "305128";
    static final int ID_W = 24, ID_H = 16, ID_HSPACE = 16, ID_VSPACE = 14, ID_BLOCK_SPACE = 16;
    static final int ID_BX = 400, ID_Y0 = 330;
    static final int[] ID_RECT = {120, 300, 310, 320};
    static final int[] ID_BLOCKS = {258, 10, 44, 305};          // relative to ID_RECT

    // choice group, orderType 1: 3 item columns of 5 items, 4 options (A-D) each, one timing block per option column
    static final int OPT_W = 24, OPT_H = 16, OPT_HSPACE = 18, OPT_VSPACE = 14, OPT_BLOCK_SPACE = 14;
    static final int[] CH_RECT = {60, 680, 1080, 250};
    static final int[] CH_BLOCKS = {113, 26, 860, 28};          // relative to CH_RECT
    static final int CH_BLOCK_Y = 720, CH_X0 = 200, CH_COL = 340, GROUP = 5, COLS = 3, OPTS = 4;
    // items 1-10 single choice, 11-15 multiple choice (item type 6)
    static final String[] ANSWERS = {"B", "D", "A", "C", "C", "A", "D", "B", "A", "C", "AB", "CD", "ABD", "BC", "AD"};

    // item 16: answered in a box, scored by the teacher in red in two boxed cells (mark)
    static final int[] QA_RECT = {60, 990, 1080, 420};
    static final int MARK_W = 40, MARK_H = 50;
    static final int[] MARK_RECT = {1008, 1000, 120, 66};
    static final String SCORE = "12";

    static final int[] CODE_RECT = {1000, 40, 150, 150};

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        File cards = new File(data, "cards");
        cards.mkdirs();
        write(new File(cards, CARD + ".json"), description());
        write(new File(cards, "shortcodes.properties"), "# short code -> card number\nS" + CARD + "=" + CARD + "\n");
        write(new File(cards, CARD + "-expected.json"), expected());
        BufferedImage page = renderPage(2.0, true);
        jpeg(camera(page, 2.0, PW, PH, FRAME_IN_PHOTO, true), new File(cards, CARD + "-photo.jpg"), 0.9f);
        jpeg(camera(page, 2.0, W, H, SCAN, false), new File(cards, CARD + "-scan.jpg"), 0.9f);
        double[][] half = new double[4][2];
        for (int i = 0; i < 4; i++) for (int k = 0; k < 2; k++) half[i][k] = FRAME_IN_PHOTO[i][k] / 2;
        jpeg(camera(renderPage(1.0, false), 1.0, PW / 2, PH / 2, half, true), new File(data, "noqr.jpg"), 0.8f);
        jpeg(noCard(), new File(data, "nocard.jpg"), 0.8f);
        System.out.println("written to " + data.getAbsolutePath());
    }

    // ------------------------------------------------------------------ card description

    static String rect(int x, int y, int w, int h) {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"width\":" + w + ",\"height\":" + h + "}";
    }

    public static String rect(int[] r) {
        return rect(r[0], r[1], r[2], r[3]);
    }

    static int optionId(int item, int option) {
        return item * 10 + option + 1;
    }

    static String description() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n\"card\":{\"width\":").append(W).append(",\"height\":").append(H).append(",\"eid\":").append(EID)
                .append(",\"belong\":").append(BELONG).append(",\"recognizerNo\":101351,\"grade\":0,\"name\":\"Sample card\"},\n");
        sb.append("\"codeRect\":").append(rect(CODE_RECT)).append(",\n");
        sb.append("\"studentID\":{\"type\":0,\"total\":").append(STUDENT_ID.length()).append(",\"rect\":").append(rect(ID_RECT))
                .append(",\"blockPiecesRect\":").append(rect(ID_BLOCKS)).append(",\"optionWidth\":").append(ID_W)
                .append(",\"optionHeight\":").append(ID_H).append(",\"optionVSpace\":").append(ID_VSPACE)
                .append(",\"optionHSpace\":").append(ID_HSPACE).append(",\"blockPieceOptionSpace\":").append(ID_BLOCK_SPACE).append("},\n");
        sb.append("\"topic\":[\n");
        // the choice group
        sb.append("{\"id\":1,\"type\":1,\"rect\":").append(rect(CH_RECT)).append(",\"blockPiecesRect\":").append(rect(CH_BLOCKS))
                .append(",\"optionWidth\":").append(OPT_W).append(",\"optionHeight\":").append(OPT_H)
                .append(",\"optionCount\":").append(COLS * OPTS).append(",\"orderType\":1,\"itemCount\":").append(COLS)
                .append(",\"total\":").append(ANSWERS.length).append(",\"groupItemCount\":").append(GROUP)
                .append(",\"optionVSpace\":").append(OPT_VSPACE).append(",\"optionHSpace\":").append(OPT_HSPACE)
                .append(",\"groupVSpace\":").append(OPT_VSPACE).append(",\"blockPieceOptionSpace\":").append(OPT_BLOCK_SPACE)
                .append(",\n \"exercise\":[\n");
        sb.append(exercise(11, "1", 1, 10, 1)).append(",\n").append(exercise(12, "2", 11, 15, 6)).append("]},\n");
        // the scored answer
        sb.append("{\"id\":2,\"type\":2,\"exercise\":[{\"id\":13,\"type\":2,\"num\":\"3\",\"itemCount\":1,\"item\":[\n")
                .append(" {\"id\":1601,\"type\":2,\"num\":\"16\",\"score\":15,\"rects\":[").append(rect(QA_RECT))
                .append("],\"subjectives\":[16011],\"subjectivesInfo\":[{\"total\":1,\"order\":1}],\"mark\":{\"width\":")
                .append(MARK_W).append(",\"height\":").append(MARK_H).append(",\"total\":").append(SCORE.length())
                .append(",\"rect\":").append(rect(MARK_RECT)).append("}}]}]}\n");
        sb.append("]\n}\n");
        return sb.toString();
    }

    public static String exercise(int id, String num, int from, int to, int itemType) {
        StringBuilder sb = new StringBuilder();
        sb.append(" {\"id\":").append(id).append(",\"type\":1,\"num\":\"").append(num).append("\",\"itemCount\":")
                .append(to - from + 1).append(",\"item\":[\n");
        for (int i = from; i <= to; i++) {
            sb.append("  {\"id\":").append(100 + i).append(",\"type\":").append(itemType).append(",\"num\":\"").append(i)
                    .append("\",\"optionsnum\":").append(OPTS).append(",\"score\":2,\"optionsIDs\":[");
            for (int o = 0; o < OPTS; o++) sb.append(o > 0 ? "," : "").append(optionId(100 + i, o));
            sb.append("]}").append(i < to ? ",\n" : "]}");
        }
        return sb.toString();
    }

    static String expected() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n\"cardnum\":").append(CARD).append(",\"qrText\":\"[").append(CARD).append(",").append(BELONG)
                .append("]\",\"shortcode\":\"S").append(CARD).append("\",\"eid\":").append(EID).append(",\n\"studentID\":\"")
                .append(STUDENT_ID).append("\",\n\"answers\":{");
        for (int i = 0; i < ANSWERS.length; i++) {
            sb.append(i > 0 ? "," : "").append("\n \"").append(i + 1).append("\":{\"letters\":\"").append(ANSWERS[i])
                    .append("\",\"exerciseItemID\":").append(101 + i).append(",\"option\":[");
            for (int k = 0; k < ANSWERS[i].length(); k++)
                sb.append(k > 0 ? "," : "").append(optionId(101 + i, ANSWERS[i].charAt(k) - 'A'));
            sb.append("]}");
        }
        sb.append("},\n\"scores\":{\"16\":{\"exerciseItemID\":1601,\"numList\":[");
        for (int k = 0; k < SCORE.length(); k++) sb.append(k > 0 ? "," : "").append(SCORE.charAt(k));
        sb.append("]}}\n}\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------ page rendering

    static final int MARGIN = 100;                 // white paper around the frame, page units
    static final Color INK = new Color(25, 25, 28), PRINT = new Color(60, 60, 64), PENCIL = new Color(48, 48, 54);
    static final Color PEN = new Color(20, 30, 90), RED = new Color(236, 34, 38);

    /** the paper with everything on it, s pixels per page unit, MARGIN units of paper around the frame */
    static BufferedImage renderPage(double s, boolean withQr) throws Exception {
        BufferedImage img = new BufferedImage((int) ((W + 2 * MARGIN) * s), (int) ((H + 2 * MARGIN) * s), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.scale(s, s);
        g.translate(MARGIN, MARGIN);
        Random rnd = new Random(7);

        // frame and corner square
        g.setColor(INK);
        fill(g, 0, 0, W, 4);
        fill(g, 0, H - 4, W, 4);
        fill(g, 0, 0, 4, H);
        fill(g, W - 4, 0, 4, H);
        fill(g, 0, H - 22, 22, 22);

        // header
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString("SAMPLE ANSWER CARD", 60, 90);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        g.drawString("Mathematics - unit test (exam " + EID + ")", 60, 130);
        g.drawString("Fill the boxes completely with a pencil.", 60, 165);
        if (withQr) qr(g, "[" + CARD + "," + BELONG + "]", CODE_RECT);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        g.drawString("card " + CARD, CODE_RECT[0] + 40, CODE_RECT[1] + CODE_RECT[3] + 22);

        // name / class lines
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        g.drawString("Name:", 540, 360);
        g.drawString("Class:", 540, 430);
        g.setStroke(new BasicStroke(1.5f));
        g.drawLine(610, 362, 900, 362);
        g.drawLine(610, 432, 900, 432);
        g.setColor(PEN);
        g.setFont(new Font(Font.SERIF, Font.ITALIC, 34));
        g.drawString("Lin Wei", 640, 355);
        g.drawString("7 (3)", 640, 425);

        // student ID: written digits in boxes above, the bubble grid, the timing blocks
        g.setColor(INK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString("STUDENT ID", ID_RECT[0], 222);
        g.setStroke(new BasicStroke(1.5f));
        int n = STUDENT_ID.length();
        for (int k = 0; k < n; k++) {
            int cx = ID_BX - ID_W - ID_BLOCK_SPACE - (ID_W + ID_HSPACE) * k;
            char digit = STUDENT_ID.charAt(n - 1 - k);
            g.setColor(INK);
            g.drawRect(cx - 17, 238, 34, 44);
            g.setColor(PEN);
            g.setFont(new Font(Font.SERIF, Font.ITALIC, 34));
            g.drawString(String.valueOf(digit), cx - 8 + rnd.nextInt(3), 274);
            for (int j = 0; j < 10; j++) {
                int cy = ID_Y0 + (ID_H + ID_VSPACE) * j;
                option(g, String.valueOf(j), cx, cy, ID_W, ID_H);
                if (digit - '0' == j) pencil(g, rnd, cx, cy, ID_W, ID_H);
            }
        }
        g.setColor(INK);
        for (int j = 0; j < 10; j++) fill(g, ID_BX - ID_W / 2, ID_Y0 + (ID_H + ID_VSPACE) * j - ID_H / 2, ID_W, ID_H);
        g.setStroke(new BasicStroke(1f));
        g.drawRect(ID_RECT[0] - 10, 200, ID_RECT[2] + 20, ID_RECT[1] + ID_RECT[3] - 200 + 10);

        // choices
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString("I. Single choice (1-10)", 60, 668);
        g.drawString("II. Multiple choice (11-15)", CH_X0 + CH_COL * 2 - 70, 668);
        for (int c = 0; c < COLS; c++) {
            for (int o = 0; o < OPTS; o++) {
                int cx = CH_X0 + CH_COL * c + (OPT_W + OPT_HSPACE) * o;
                g.setColor(INK);
                fill(g, cx - OPT_W / 2, CH_BLOCK_Y - OPT_H / 2, OPT_W, OPT_H);
            }
            for (int r = 0; r < GROUP; r++) {
                int item = c * GROUP + r;
                int cy = CH_BLOCK_Y + OPT_H + OPT_BLOCK_SPACE + (OPT_H + OPT_VSPACE) * r;
                g.setColor(INK);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
                String label = (item + 1) + ".";
                g.drawString(label, CH_X0 + CH_COL * c - 30 - g.getFontMetrics().stringWidth(label), cy + 7);
                for (int o = 0; o < OPTS; o++) {
                    int cx = CH_X0 + CH_COL * c + (OPT_W + OPT_HSPACE) * o;
                    option(g, String.valueOf((char) ('A' + o)), cx, cy, OPT_W, OPT_H);
                    if (ANSWERS[item].indexOf('A' + o) >= 0) pencil(g, rnd, cx, cy, OPT_W, OPT_H);
                }
            }
        }

        // item 16: the answer box, a written answer, the score cells with the teacher's red digits
        g.setColor(INK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString("III. Answer the question (15 points)", 60, 978);
        g.setStroke(new BasicStroke(2f));
        g.drawRect(QA_RECT[0], QA_RECT[1], QA_RECT[2], QA_RECT[3]);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        g.drawString("16. Solve x + 2y = 11, 3x - y = 5.", QA_RECT[0] + 20, QA_RECT[1] + 40);
        g.setColor(PEN);
        g.setFont(new Font(Font.SERIF, Font.ITALIC, 34));
        String[] lines = {"From the second: y = 3x - 5.", "x + 6x - 10 = 11, so 7x = 21,", "x = 3 and y = 4."};
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], QA_RECT[0] + 60 + rnd.nextInt(10), QA_RECT[1] + 120 + 70 * i);
        g.setColor(INK);
        g.setStroke(new BasicStroke(4f));
        for (int k = 0; k < SCORE.length(); k++) {
            int x = MARK_RECT[0] + 10 + (MARK_W + 12) * k, y = MARK_RECT[1] + 8;
            g.drawRect(x, y, MARK_W, MARK_H);
        }
        g.setColor(RED);
        g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int k = 0; k < SCORE.length(); k++) {
            int x = MARK_RECT[0] + 10 + (MARK_W + 12) * k, y = MARK_RECT[1] + 8;
            redDigit(g, SCORE.charAt(k), x + 10, y + 9, 20, 32);
        }

        g.setColor(INK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        g.drawString("page 1/1", W / 2 - 30, H - 30);
        g.dispose();
        return img;
    }

    static void fill(Graphics2D g, double x, double y, double w, double h) {
        g.fill(new Rectangle2D.Double(x, y, w, h));
    }

    /** a printed option "[X]" of w x h centred at (cx,cy) */
    public static void option(Graphics2D g, String text, int cx, int cy, int w, int h) {
        g.setColor(PRINT);
        g.setStroke(new BasicStroke(1.4f));
        int l = cx - w / 2, r = cx + w / 2, t = cy - h / 2, b = cy + h / 2;
        g.drawLine(l, t, l, b);
        g.drawLine(l, t, l + 4, t);
        g.drawLine(l, b, l + 4, b);
        g.drawLine(r, t, r, b);
        g.drawLine(r, t, r - 4, t);
        g.drawLine(r, b, r - 4, b);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        int tw = g.getFontMetrics().stringWidth(text);
        g.drawString(text, cx - tw / 2f, cy + 5);
    }

    /** a pencil fill covering an option of w x h centred at (cx,cy) */
    public static void pencil(Graphics2D g, Random rnd, int cx, int cy, int w, int h) {
        g.setColor(PENCIL);
        double x = cx - w / 2.0 - 1 + rnd.nextDouble(), y = cy - h / 2.0 - 1 + rnd.nextDouble();
        fill(g, x, y, w + 2 - rnd.nextDouble(), h + 2 - rnd.nextDouble());
    }

    /** a hand-written digit as pen strokes in the box (x,y,w,h) */
    static void redDigit(Graphics2D g, char d, int x, int y, int w, int h) {
        java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
        switch (d) {
            case '1':
                p.moveTo(x + w * 0.3, y + h * 0.2);
                p.lineTo(x + w * 0.6, y);
                p.lineTo(x + w * 0.55, y + h);
                break;
            case '2':
                p.moveTo(x + w * 0.05, y + h * 0.25);
                p.curveTo(x + w * 0.1, y - h * 0.08, x + w * 0.95, y - h * 0.08, x + w * 0.9, y + h * 0.3);
                p.curveTo(x + w * 0.85, y + h * 0.55, x + w * 0.3, y + h * 0.75, x, y + h);
                p.lineTo(x + w, y + h * 0.97);
                break;
            default:
                g.setFont(new Font(Font.SERIF, Font.ITALIC, h));
                g.drawString(String.valueOf(d), x, y + h);
                return;
        }
        g.draw(p);
    }

    public static void qr(Graphics2D g, String text, int[] r) throws Exception {
        java.util.Map<EncodeHintType, Object> hints = new java.util.HashMap<>();
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        double cell = (double) r[2] / m.getWidth();
        g.setColor(INK);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) fill(g, r[0] + x * cell, r[1] + y * cell, cell + 0.05, cell + 0.05);
    }

    // ------------------------------------------------------------------ the photo

    static final int PW = 1440, PH = 1920;
    // where the frame corners land in the photo (TL, TR, BR, BL): a hand-held shot, slightly turned
    static final double[][] FRAME_IN_PHOTO = {{96, 80}, {1350, 94}, {1366, 1846}, {84, 1836}};

    static final double[][] SCAN = {{0, 0}, {W, 0}, {W, H}, {0, H}};

    /** the page seen by a camera (frame corners at frame, uneven light) or a scanner: perspective, sensor noise */
    static BufferedImage camera(BufferedImage page, double s, int pw, int ph, double[][] frame, boolean uneven) {
        double[][] pageCorners = {{0, 0}, {W, 0}, {W, H}, {0, H}};
        double[] hm = homography(frame, pageCorners);   // photo -> page units
        BufferedImage out = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
        Random rnd = new Random(11);
        double[] tint = uneven ? new double[]{1.0, 0.985, 0.955} : new double[]{1.0, 1.0, 1.0};
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                double[] acc = new double[3];
                for (int sy = 0; sy < 2; sy++) {
                    for (int sx = 0; sx < 2; sx++) {
                        double px = x + 0.25 + 0.5 * sx, py = y + 0.25 + 0.5 * sy;
                        double w = hm[6] * px + hm[7] * py + 1;
                        double u = (hm[0] * px + hm[1] * py + hm[2]) / w, v = (hm[3] * px + hm[4] * py + hm[5]) / w;
                        int[] c = sample(page, (u + MARGIN) * s, (v + MARGIN) * s);
                        for (int i = 0; i < 3; i++) acc[i] += c[i] / 4.0;
                    }
                }
                double fx = (double) x / pw, fy = (double) y / ph;
                double light = uneven ? 0.985 - 0.07 * ((fx - 0.7) * (fx - 0.7) + (fy - 0.3) * (fy - 0.3)) : 0.99;
                int rgb = 0;
                double noise = rnd.nextGaussian() * 2.2;
                for (int i = 0; i < 3; i++) {
                    int v = (int) Math.round(acc[i] * light * tint[i] + noise + rnd.nextGaussian() * 1.2);
                    rgb = (rgb << 8) | Math.max(0, Math.min(255, v));
                }
                out.setRGB(x, y, rgb);
            }
        }
        return out;
    }

    static int[] sample(BufferedImage img, double x, double y) {
        int x0 = (int) Math.floor(x - 0.5), y0 = (int) Math.floor(y - 0.5);
        double ax = x - 0.5 - x0, ay = y - 0.5 - y0;
        int[] res = new int[3];
        for (int i = 0; i < 3; i++) {
            double v00 = px(img, x0, y0, i), v10 = px(img, x0 + 1, y0, i), v01 = px(img, x0, y0 + 1, i), v11 = px(img, x0 + 1, y0 + 1, i);
            res[i] = (int) Math.round((v00 * (1 - ax) + v10 * ax) * (1 - ay) + (v01 * (1 - ax) + v11 * ax) * ay);
        }
        return res;
    }

    static int px(BufferedImage img, int x, int y, int channel) {
        if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()) return 255;
        return (img.getRGB(x, y) >> (16 - 8 * channel)) & 0xff;
    }

    /** the 3x3 homography (h22 = 1) taking the 4 points src onto dst */
    static double[] homography(double[][] src, double[][] dst) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = src[i][0], y = src[i][1], u = dst[i][0], v = dst[i][1];
            a[2 * i] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[2 * i + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        for (int c = 0; c < 8; c++) {                     // Gauss-Jordan with partial pivoting
            int p = c;
            for (int r = c + 1; r < 8; r++) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
            double[] t = a[c]; a[c] = a[p]; a[p] = t;
            for (int r = 0; r < 8; r++) {
                if (r == c) continue;
                double f = a[r][c] / a[c][c];
                for (int k = c; k < 9; k++) a[r][k] -= f * a[c][k];
            }
        }
        double[] h = new double[8];
        for (int i = 0; i < 8; i++) h[i] = a[i][8] / a[i][i];
        return h;
    }

    /** a photo of a sheet of lined paper with some writing and no card frame, QR code or corner square */
    static BufferedImage noCard() {
        BufferedImage img = new BufferedImage(640, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(238, 236, 228));
        g.fillRect(0, 0, 640, 800);
        g.setColor(new Color(150, 170, 200));
        for (int y = 90; y < 780; y += 36) g.drawLine(20, y, 620, y);
        g.setColor(PEN);
        g.setFont(new Font(Font.SERIF, Font.ITALIC, 26));
        String[] lines = {"Shopping list", "- bread, milk", "- 6 eggs", "- apples"};
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 50, 120 + 72 * i);
        g.dispose();
        return img;
    }

    // ------------------------------------------------------------------ files

    static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void jpeg(BufferedImage img, File f, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        f.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        writer.dispose();
    }
}

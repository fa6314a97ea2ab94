package com.milera.ias.java.test;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import stubs.card.SampleCard;
import stubs.server.RemoteServers;

/**
 * The card the tests draw (see shared CARD-NOTES), with the helpers of the sample card generator (stubs.card.SampleCard),
 * 1 pixel per page unit, 60 units of paper around the frame. An A3 card photo is the sample's own, ../stubs/data/cards/8001-photo.jpg.
 * a4Card: an A4 page (800x1200, square bottom-right, QR top-left) with a student ID grid and a choice group
 * filled in and an answer box with its score cells, and its card description, the form of card TestUI and MainTest size their image for.
 */
public class CardImages {
    static final int M = 60;

    // student ID: digit columns left of a column of 10 timing blocks (row j = digit j)
    static final int ID_W = 24, ID_H = 16, ID_HSPACE = 16, ID_VSPACE = 14, ID_BLOCK_SPACE = 16, ID_BX = 400, ID_Y0 = 330;
    static final int[] ID_RECT = {120, 300, 310, 320};
    static final int[] ID_BLOCKS = {258, 10, 44, 305};
    // choice group, orderType 1: 2 item columns of 5 items, options A-D, one timing block per option column
    static final int OPT_W = 24, OPT_H = 16, OPT_HSPACE = 18, OPT_VSPACE = 14, OPT_BLOCK_SPACE = 14;
    static final int[] CH_RECT = {60, 680, 680, 250};
    static final int[] CH_BLOCKS = {113, 26, 520, 28};
    static final int CH_BLOCK_Y = 720, CH_X0 = 200, CH_COL = 340, GROUP = 5, COLS = 2, OPTS = 4;
    static final String[] ANSWERS = {"B", "D", "A", "C", "C", "A", "D", "B", "A", "C"};
    // item 11: an answer box with two score cells (mark)
    static final int[] QA_RECT = {60, 960, 680, 200};
    static final int[] MARK_RECT = {600, 970, 120, 66};

    /** An A4 card, straight, with the student ID and the answers filled in. */
    public static BufferedImage a4Card(String qrText, String studentId) throws Exception {
        BufferedImage img = new BufferedImage(800 + 2 * M, 1200 + 2 * M, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(M, M);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 800, 4);
        g.fillRect(0, 1200 - 4, 800, 4);
        g.fillRect(0, 0, 4, 1200);
        g.fillRect(800 - 4, 0, 4, 1200);
        g.fillRect(800 - 33, 1200 - 33, 33, 33);
        SampleCard.qr(g, qrText, new int[]{100, 30, 150, 150});
        Random rnd = new Random(7);
        int n = studentId.length();
        for (int k = 0; k < n; k++) {
            int cx = ID_BX - ID_W - ID_BLOCK_SPACE - (ID_W + ID_HSPACE) * k;
            int digit = studentId.charAt(n - 1 - k) - '0';
            for (int j = 0; j < 10; j++) {
                int cy = ID_Y0 + (ID_H + ID_VSPACE) * j;
                SampleCard.option(g, String.valueOf(j), cx, cy, ID_W, ID_H);
                if (digit == j) {
                    SampleCard.pencil(g, rnd, cx, cy, ID_W, ID_H);
                }
            }
        }
        g.setColor(Color.BLACK);
        for (int j = 0; j < 10; j++) {
            g.fillRect(ID_BX - ID_W / 2, ID_Y0 + (ID_H + ID_VSPACE) * j - ID_H / 2, ID_W, ID_H);
        }
        for (int c = 0; c < COLS; c++) {
            for (int o = 0; o < OPTS; o++) {
                g.setColor(Color.BLACK);
                g.fillRect(CH_X0 + CH_COL * c + (OPT_W + OPT_HSPACE) * o - OPT_W / 2, CH_BLOCK_Y - OPT_H / 2, OPT_W, OPT_H);
            }
            for (int r = 0; r < GROUP; r++) {
                int item = c * GROUP + r;
                int cy = CH_BLOCK_Y + OPT_H + OPT_BLOCK_SPACE + (OPT_H + OPT_VSPACE) * r;
                for (int o = 0; o < OPTS; o++) {
                    int cx = CH_X0 + CH_COL * c + (OPT_W + OPT_HSPACE) * o;
                    SampleCard.option(g, String.valueOf((char) ('A' + o)), cx, cy, OPT_W, OPT_H);
                    if (ANSWERS[item].indexOf('A' + o) >= 0) {
                        SampleCard.pencil(g, rnd, cx, cy, OPT_W, OPT_H);
                    }
                }
            }
        }
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2f));
        g.drawRect(QA_RECT[0], QA_RECT[1], QA_RECT[2], QA_RECT[3]);
        g.setColor(new Color(236, 34, 38));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        for (int k = 0; k < 2; k++) {
            g.drawRect(MARK_RECT[0] + 10 + 52 * k, MARK_RECT[1] + 8, 40, 50);
            g.drawString(String.valueOf(k + 1), MARK_RECT[0] + 20 + 52 * k, MARK_RECT[1] + 50);
        }
        g.dispose();
        return img;
    }

    /** The description of a4Card, as the exam server's getCardInfo holds it under "cardCode". */
    public static String a4Description(int eid, int idDigits) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"card\":{\"width\":800,\"height\":1200,\"eid\":").append(eid).append(",\"belong\":1,\"recognizerNo\":101351},");
        sb.append("\"codeRect\":{\"x\":100,\"y\":30,\"width\":150,\"height\":150},");
        sb.append("\"studentID\":{\"type\":0,\"total\":").append(idDigits).append(",\"rect\":").append(SampleCard.rect(ID_RECT))
                .append(",\"blockPiecesRect\":").append(SampleCard.rect(ID_BLOCKS)).append(",\"optionWidth\":").append(ID_W)
                .append(",\"optionHeight\":").append(ID_H).append(",\"optionVSpace\":").append(ID_VSPACE)
                .append(",\"optionHSpace\":").append(ID_HSPACE).append(",\"blockPieceOptionSpace\":").append(ID_BLOCK_SPACE).append("},");
        sb.append("\"topic\":[{\"id\":1,\"type\":1,\"rect\":").append(SampleCard.rect(CH_RECT))
                .append(",\"blockPiecesRect\":").append(SampleCard.rect(CH_BLOCKS))
                .append(",\"optionWidth\":").append(OPT_W).append(",\"optionHeight\":").append(OPT_H)
                .append(",\"optionCount\":").append(COLS * OPTS).append(",\"orderType\":1,\"itemCount\":").append(COLS)
                .append(",\"total\":").append(ANSWERS.length).append(",\"groupItemCount\":").append(GROUP)
                .append(",\"optionVSpace\":").append(OPT_VSPACE).append(",\"optionHSpace\":").append(OPT_HSPACE)
                .append(",\"groupVSpace\":").append(OPT_VSPACE).append(",\"blockPieceOptionSpace\":").append(OPT_BLOCK_SPACE)
                .append(",\"exercise\":[").append(SampleCard.exercise(11, "1", 1, ANSWERS.length, 1));
        sb.append("]},{\"id\":2,\"type\":2,\"exercise\":[{\"id\":12,\"type\":2,\"num\":\"2\",\"itemCount\":1,\"item\":[")
                .append("{\"id\":111,\"type\":2,\"num\":\"11\",\"score\":15,\"rects\":[").append(SampleCard.rect(QA_RECT))
                .append("],\"subjectives\":[1111],\"subjectivesInfo\":[{\"total\":1,\"order\":1}],")
                .append("\"mark\":{\"width\":40,\"height\":50,\"total\":2,\"rect\":").append(SampleCard.rect(MARK_RECT)).append("}}]}]}]}");
        return sb.toString();
    }

    /**
     * The exam server stand-in of stubs/ on a free local port, answering from dir; the programs reach it
     * through the proxy settings (http.proxyHost/http.proxyPort), as the README runs them, set here.
     */
    public static HttpServer examServer(File dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new RemoteServers(dir, "http://127.0.0.1:1/"));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** The exam server stand-in holding card 7001, the A4 card, in dir/cards/7001.json. */
    public static HttpServer a4Server(File dir) throws Exception {
        File cards = new File(dir, "cards");
        cards.mkdirs();
        Files.write(new File(cards, "7001.json").toPath(), a4Description(701, 6).getBytes(StandardCharsets.UTF_8));
        return examServer(dir);
    }

    /** a4Server, its card with a third topic: choice item 20 of exercise 4, given by its option rect (100, 1000, 30x20). */
    public static HttpServer a4ServerWithOptionRect(File dir) throws Exception {
        HttpServer server = a4Server(dir);
        String card = a4Description(701, 6);
        Files.write(new File(dir, "cards/7001.json").toPath(), (card.substring(0, card.length() - 2)
                + ",{\"id\":3,\"type\":1,\"exercise\":[{\"id\":14,\"type\":1,\"num\":\"4\",\"item\":[{\"id\":120,\"type\":1,"
                + "\"num\":\"20\",\"rects\":[{\"x\":100,\"y\":1000,\"width\":30,\"height\":20}]}]}]}]}").getBytes(StandardCharsets.UTF_8));
        return server;
    }

    public static File write(BufferedImage img, File file) throws Exception {
        ImageIO.write(img, file.getName().endsWith(".png") ? "png" : "jpg", file);
        return file;
    }
}

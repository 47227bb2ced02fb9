/*
 * Draws a captcha image and remembers the text drawn on it. Each getImage call picks four
 * characters from the alphabet and paints them in random dark colours, sizes and heights on a
 * white 100×36 canvas. It then adds three random lines, and only after drawing does it store the
 * text. getText therefore returns null before the first image and the newest text after each call.
 */
package kd.bos.login;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

/**
 * 图形验证码：随机字符绘制在图片上
 */
public class VerifyCode {

    /**
     * 55 characters; the alphabet has no 0, 1, I, O, i, l or o.
     */
    private static final String CODES = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final int WIDTH = 100;
    private static final int HEIGHT = 36;
    private static final int LENGTH = 4;

    private final SecureRandom random = new SecureRandom();
    private String text;

    public BufferedImage getImage() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            char c = CODES.charAt(random.nextInt(CODES.length()));
            sb.append(c);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24 + random.nextInt(4)));
            g.setColor(randomColor());
            // Characters sit 22 pixels apart starting at x 8 (8, 30, 52, 74), with the baseline
            // between 26 and 31 and the font size between 24 and 27.
            g.drawString(String.valueOf(c), 8 + i * 22, 26 + random.nextInt(6));
        }
        // 干扰线
        g.setStroke(new BasicStroke(1.2f));
        for (int i = 0; i < 3; i++) {
            g.setColor(randomColor());
            g.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
        }
        g.dispose();
        text = sb.toString();
        return image;
    }

    public String getText() {
        return text;
    }

    private Color randomColor() {
        // Each channel is 0 to 149, which keeps glyphs and lines darker than the white background.
        return new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150));
    }
}

/*
 * Renders text as a QR code and returns the picture as a Base64 string. The ZXing writer builds a
 * bit matrix at the requested width and height with UTF-8 as the character set; it becomes a
 * buffered image and is written as JPEG into an in-memory stream.
 */
package kd.bos.login.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRcodeUtils {

    /**
     * @return JPEG 二维码图片的 Base64
     */
    public static String generateQRCodeBase64(String content, int width, int height) throws WriterException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
            width, height, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"))), "JPEG", out);
        // The result has no data-URI prefix, so a caller that embeds it in a page has to add one.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}

// Helper of the stand-in server (StubServer): generated media files, the TLS context of the media
// host, and CRC-64 as Aliyun OSS reports it in x-oss-hash-crc64ecma.
package stubs.server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Media {

    private Media() {
    }

    /**
     * Six seconds of a 16-bit mono tone (WAV data) whose pitch follows the name, about 260 KB.
     */
    static byte[] tone(String name) {
        int rate = 22050, n = rate * 6;
        double f = 220 * Math.pow(2, Math.floorMod(name.hashCode(), 12) / 12.0);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + 2 * n).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put(ascii("data")).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // 0.2 s fade in and out
            double env = Math.min(1, Math.min(i, n - i) / (rate * 0.2));
            b.putShort((short) (Math.sin(2 * Math.PI * f * i / rate) * env * 12000));
        }
        return b.array();
    }

    /**
     * A 96 x 96 PNG: a gradient in colours taken from the name with a white disc.
     */
    static byte[] png(String name) throws IOException {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(h | 0x404040), 96, 96, new Color(~h | 0x404040)));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(28, 28, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * CRC-64/ECMA-182 in reflected form (polynomial 0xC96C5795D7870F42, initial and final value all
     * ones), the checksum OSS and its SDK compare.
     */
    static long crc64(byte[] data) {
        long crc = -1;
        for (byte d : data) {
            crc ^= d & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        return ~crc;
    }

    /**
     * Server side TLS from the key store named by railways.tls.keystore (default
     * target/stub-tls.jks, store and key password "changeit"); a missing one is made here with the
     * JDK's keytool.
     */
    static SSLContext ssl() throws IOException, GeneralSecurityException, InterruptedException {
        File file = new File(System.getProperty("railways.tls.keystore", "target/stub-tls.jks"));
        char[] pass = "changeit".toCharArray();
        if (!file.exists()) {
            File dir = file.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", file.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance(file, pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // sets up the JDK's TLS classes now: under Robolectric, once Conscrypt is the first
        // provider, their first set-up fails (Conscrypt's EC parameters reject binary curves)
        context.createSSLEngine();
        return context;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}

/*
 * Draws two PNG images in setup, one with two lines of text and one blank, and uploads each with
 * PUT so it can also be reached by URL. Setup also replaces the ocr.qcloud settings in hn_config.
 * The tests read text back from a local path and from a URL, check null and empty addresses and
 * the blank image, and check that OcrUtil reuses one Ocr per platform.
 */
package com.hn.ocr.qcloud;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.io.FileUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.ds.DSFactory;
import cn.hutool.http.HttpRequest;
import com.hn.ocr.Ocr;
import com.hn.ocr.OcrPlatform;
import com.hn.ocr.OcrUtil;
import com.hn.utils.generate.GenUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Runs against the OCR stand-in (stubs/src/OcrStub.java, which runs tesseract) on images drawn here. */
class ImageTextTest {

    /**
     * Both files are set once in config and then read by the tests.
     */
    static File text;
    static File blank;

    @BeforeAll
    static void config() throws Exception {
        GenUtils.init(DSFactory.get());
        Db db = Db.use();
        // Existing ocr.qcloud rows are deleted first so the four inserts below do not leave
        // duplicate keys when setup runs again against the same table.
        db.execute("delete from hn_config where config_key like ?", "ocr.qcloud.%");
        for (String key : new String[]{"appId", "secretId", "secretKey", "bucket"}) {
            db.insert(Entity.create("hn_config").set("config_name", "OCR " + key)
                    .set("config_key", "ocr.qcloud." + key).set("config_value", "1250000000"));
        }
        text = draw("HELLO 2024", "WORLD OCR");
        blank = draw();
    }

    /** A PNG of the lines in large black letters on white, also put on the stand-in's image host. */
    static File draw(String... lines) throws Exception {
        BufferedImage image = new BufferedImage(800, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 300);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 64));
        for (int i = 0; i < lines.length; i++) {
            // Baselines step 110 pixels down from 110, so two lines of 64-point type sit at 110
            // and 220, inside the 300-pixel height.
            g.drawString(lines[i], 40, 110 + 110 * i);
        }
        File file = File.createTempFile("ocr", ".png");
        ImageIO.write(image, "png", file);
        // The PUT must answer 201. Otherwise setup fails before any test asks for the image by
        // URL.
        assertEquals(201, HttpRequest.put(url(file)).body(FileUtil.readBytes(file)).execute().getStatus());
        return file;
    }

    static String url(File file) {
        return "https://images.hn.test/" + file.getName();
    }

    @Test
    void drawnLinesComeJoinedFromAPathAndInOrderFromAUrl() {
        ImageText imageText = new ImageText();
        // From a path the lines come back as one string with no separator between them. From a URL
        // they come back as a list with one entry per line, in drawing order.
        assertEquals("HELLO 2024WORLD OCR", imageText.getImageTextLocal(text.getPath()));
        assertEquals(Arrays.asList("HELLO 2024", "WORLD OCR"), imageText.imageTextList(url(text)));
    }

    @Test
    void noAddressGivesNullAndAnImageWithoutTextNothing() {
        ImageText imageText = new ImageText();
        assertNull(imageText.getImageTextLocal(null));
        assertNull(imageText.getImageTextLocal(""));
        assertNull(imageText.imageTextList(null));
        assertNull(imageText.imageTextList(""));
        // An image without text gives an empty string or an empty list, unlike the null returned
        // for a missing address.
        assertEquals("", imageText.getImageTextLocal(blank.getPath()));
        assertEquals(Collections.emptyList(), imageText.imageTextList(url(blank)));
    }

    @Test
    void cardCallsGiveTheServicesAnswerAndThePlatformIsMadeOnce() {
        Ocr ocr = OcrUtil.ocr(OcrPlatform.Q_CLOUD);
        // The second call returns the same instance, so the platform object is created once and
        // then reused.
        assertSame(ocr, OcrUtil.ocr(OcrPlatform.Q_CLOUD));
        String answer = "{\"code\":0,\"message\":\"OK\",\"data\":{\"items\":"
                + "[{\"itemstring\":\"HELLO 2024\"},{\"itemstring\":\"WORLD OCR\"}]}}";
        // Both card calls return the service's answer text unchanged: the ID card read from a path
        // and the driving licence read from a URL.
        assertEquals(answer, ocr.ocrIdCardPath(text.getPath(), 0));
        assertEquals(answer, ocr.ocrDrivingLicenceUrl(url(text)));
    }
}

/*
 * Writes a one-paragraph .docx with POI and unpacks a gzipped Word 97 .doc resource. It checks
 * that WordUtil reads the text of each, by path and by File, and throws WordException for a .txt
 * name.
 */
package com.hn.poi;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import java.io.File;
import java.io.FileOutputStream;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordUtilTest {

    @Test
    void readsDocxAndDocAndRefusesOtherNames(@TempDir File dir) throws Exception {
        // The upper-case DOCX extension checks that the extension test ignores case.
        File docx = new File(dir, "new.DOCX");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("第一段");
            doc.write(out);
        }
        // trim removes the line breaks that the extracted text may carry around the paragraph.
        assertEquals("第一段", WordUtil.read(docx.getPath()).trim());
        // saved by LibreOffice as "MS Word 97", gzipped
        File doc = FileUtil.writeBytes(ZipUtil.unGzip(getClass().getResourceAsStream("word97.doc.gz")), new File(dir, "a.doc"));
        assertEquals("Word 97 文档", WordUtil.read(doc).trim());
        assertThrows(WordException.class, () -> WordUtil.read(new File(dir, "a.txt")));
    }
}

/*
 * Extracts the plain text of a Word document, using the legacy binary extractor for names ending
 * in doc, the OOXML extractor for names ending in docx, and WordException for any other name.
 */
package com.hn.poi;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class WordUtil {

    public  static String read(String path) throws IOException {
        return read(FileUtil.file(path));
    }

    public  static String read(File file) throws IOException {

        String fileName = file.getName();
        // The suffix is matched case-insensitively and without a dot, so "Report.DOC" and even
        // "notes.mydoc" take the legacy path, while "a.docx" fails this test because it ends in x.
        if (fileName.toLowerCase().endsWith("doc")){
           return readBy03(file);
        }else if (fileName.toLowerCase().endsWith("docx")) {
            return   readBy07(file);
        }else {
            throw  new WordException("不支持此种文档解析");
        }
    }

    public  static String readBy03(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readBy03(fis);
        }

    }
    /**
     * The stream is not closed here; only the File overloads close theirs, through
     * try-with-resources.
     */
    public  static String readBy03(InputStream in) throws IOException {
        WordExtractor doc = new WordExtractor(in);
        return doc.getText();
    }

    public  static String readBy07(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readBy07(fis);
        }
    }
    public  static String readBy07(InputStream in) throws IOException {
        XWPFDocument xdoc = new XWPFDocument(in);
        XWPFWordExtractor extractor = new XWPFWordExtractor(xdoc);
        return extractor.getText();
    }
}

/*
 * Reads one sheet of an Excel workbook from a path, stream or file and hands each row to a
 * caller-supplied listener through EasyExcel's event-driven reader. Each overload builds a reader,
 * picks the first, a numbered or a named sheet, and runs doRead synchronously, so all rows reach
 * the listener before the call returns.
 */
package com.hn.poi;

import com.alibaba.excel.EasyExcel;

import java.io.File;
import java.io.InputStream;

public class EasyExcelUtil {

    /**
     * With no sheet argument, EasyExcel's sheet() selects the first sheet.
     */
    public static void read(String path,ExcelReadListener readListener){
        EasyExcel.read(path,readListener).sheet().doRead();
    }
    public static void read(InputStream is,ExcelReadListener readListener){
        EasyExcel.read(is,readListener).sheet().doRead();
    }
    public static void read(File file,ExcelReadListener readListener){
        EasyExcel.read(file,readListener).sheet().doRead();
    }

    /**
     * sheetNo is zero-based, so 1 reads the second sheet.
     */
    public static void read(String path,ExcelReadListener readListener,Integer sheetNo){
        EasyExcel.read(path,readListener).sheet(sheetNo).doRead();
    }
    public static void read(InputStream is,ExcelReadListener readListener,Integer sheetNo){
        EasyExcel.read(is,readListener).sheet(sheetNo).doRead();
    }
    public static void read(File file,ExcelReadListener readListener,Integer sheetNo){
        EasyExcel.read(file,readListener).sheet(sheetNo).doRead();
    }
    public static void read(String path,ExcelReadListener readListener,String sheetName){
        EasyExcel.read(path,readListener).sheet(sheetName).doRead();
    }
    public static void read(InputStream is,ExcelReadListener readListener,String sheetName){
        EasyExcel.read(is,readListener).sheet(sheetName).doRead();
    }
    public static void read(File file,ExcelReadListener readListener,String sheetName){
        EasyExcel.read(file,readListener).sheet(sheetName).doRead();
    }

}

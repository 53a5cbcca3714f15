/*
 * Writes a two-sheet workbook into a temporary directory and reads it back through three forms of
 * EasyExcelUtil.read. By path it reads the default sheet, by stream the sheet given by index, and
 * by File the sheet given by name. Rows collects each data row as its cell values joined by
 * commas.
 */
package com.hn.poi;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyExcelUtilTest {

    static class Rows extends ExcelReadListener<Map<Integer, String>> {
        /**
         * invoke fills this list in read order. The header rows do not appear in it, as the
         * expected lists show.
         */
        List<String> rows = new ArrayList<>();

        public void invoke(Map<Integer, String> row, AnalysisContext ctx) {
            // Joins the row's values in the map's iteration order, so the cells a1 and b1 become
            // a1,b1.
            rows.add(String.join(",", row.values()));
        }

        /**
         * Nothing is needed at the end, because the rows are checked after read returns.
         */
        public void doAfterAllAnalysed(AnalysisContext ctx) {}
    }

    @Test
    void readsTheDefaultSheetOrTheOneGivenByIndexOrName(@TempDir File dir) throws Exception {
        File file = new File(dir, "book.xlsx");
        try (ExcelWriter writer = EasyExcel.write(file).build()) {
            writer.write(List.of(List.of("a1", "b1"), List.of("a2", "b2")),
                    EasyExcel.writerSheet(0, "first").head(List.of(List.of("A"), List.of("B"))).build());
            writer.write(List.of(List.of("x1"), List.of("x2")),
                    EasyExcel.writerSheet(1, "second").head(List.of(List.of("X"))).build());
        }
        Rows byPath = new Rows();
        // With no sheet given, the path form reads sheet 0, named first.
        EasyExcelUtil.read(file.getPath(), byPath);
        List<String> first = List.of("a1,b1", "a2,b2");
        assertEquals(first, byPath.rows);
        Rows byStream = new Rows();
        EasyExcelUtil.read(new FileInputStream(file), byStream, 1); // EasyExcel closes it
        assertEquals(List.of("x1", "x2"), byStream.rows);
        Rows byFile = new Rows();
        EasyExcelUtil.read(file, byFile, "first");
        assertEquals(first, byFile.rows);
    }
}

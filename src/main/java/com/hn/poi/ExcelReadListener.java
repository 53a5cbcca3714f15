/*
 * Common row-listener base for EasyExcelUtil, adding nothing to AnalysisEventListener.
 */
package com.hn.poi;

import com.alibaba.excel.event.AnalysisEventListener;

public abstract class ExcelReadListener<T>  extends AnalysisEventListener<T> {
}

/*
 * Generates one Java source file per database table by reading the table's comment, columns and
 * primary key through TableUtils and rendering them with the FreeMarker template domain.ftl. A
 * static db factory wraps a TableUtils. The fluent author and targetPath setters fill in the rest
 * of the state. genCode must be called last, because it checks that state before rendering.
 */
package com.hn.utils.generate;

import com.hn.utils.AssertUtils;
import com.hn.utils.table.TableInfo;
import com.hn.utils.table.TableUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 代码生成-生成domain实体类
 */
public class GenDomain {

	private static final String PROJECT_PATH = System.getProperty("user.dir");
	private static final String TEMPLATE_FILE_PATH = PROJECT_PATH + "/src/main/resources/template";

	private String targetPath;
	private String author;
	private TableUtils tableUtils;

	/**
	 * 创建生成domain类实例，并连接数据库
	 * @param jdbcUrl
	 * @param userName
	 * @param password
	 * @return
	 */
	public static GenDomain db(String jdbcUrl,String userName,String password){
		TableUtils tableUtil = new TableUtils(jdbcUrl, userName, password);
		return new GenDomain(tableUtil);
	}

	/**
	 * 创建生成domain类实例，并连接数据库
	 * @param dataSource
	 * @return
	 */
	public static GenDomain db(DataSource dataSource) {
		TableUtils tableUtil = new TableUtils(dataSource);
		return new GenDomain(tableUtil);
	}

	/**
	 * 设置作者
	 * @param author
	 * @return
	 */
	public GenDomain author(String author) {
		this.author = author;
		return this;
	}

	/**
	 * 设置domain生成的路径，绝对路径
	 * @param targetPath
	 * @return
	 */
	public GenDomain targetPath(String targetPath) {
		this.targetPath = targetPath;
		return this;
	}

	private GenDomain(TableUtils tableUtils){
		this.tableUtils = tableUtils;
	}

	/**
	 * 根据表名生成domain
	 * @param tableName
	 */
	public void genCode(String tableName) {
		// author is not checked here, so it may still be null when it is put into the template
		// data.
		AssertUtils.notNull(tableUtils, "请先连接数据库");
		AssertUtils.notNull(tableName, "数据表tableName不能为空");
		AssertUtils.notNull(targetPath, "生成目录targetPath不能为空");
		genPojo(tableName);
	}

	/**
	 * 代码生成
	 */
	private void genPojo(String tableName) {
		try {
			Configuration cfg = getConfiguration();
			Map<String, Object> data = new HashMap<>(3);
			data.put("author", author);
			String modelNameUpperCamel = TableUtils.nameConvertUpperCamel(tableName);
			data.put("modelNameUpperCamel", modelNameUpperCamel);
			data.put("modelNameLowerCamel", TableUtils.nameConvertLowerCamel(tableName));
			TableInfo table = tableUtils.getTable(tableName);
			data.put("tableComment", table.getTableComment());
			data.put("columns", table.getColumns());
			data.put("primaryKey", table.getPrimaryKey());

			// The path is plain string concatenation, so targetPath must end with a separator.
			// With /out/ and model name User the file is /out/User.java, while /out gives
			// /outUser.java. An existing file is overwritten.
			File file = new File(targetPath + modelNameUpperCamel + ".java");
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			try (FileWriter writer = new FileWriter(file)) {
				// domain.ftl is found on the classpath under /template, as set in
				// getConfiguration, and try-with-resources closes the writer even when processing
				// throws.
				cfg.getTemplate("domain.ftl").process(data, writer);
			}
			System.out.println(modelNameUpperCamel + ".java 生成成功");
		} catch (Exception e) {
			// Any failure, from the table lookup to rendering, is rethrown unchecked with its
			// cause kept.
			throw new RuntimeException("生成domain失败", e);
		}
	}

	private Configuration getConfiguration() throws IOException {
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
		cfg.setClassForTemplateLoading(GenDomain.class, "/template");
		cfg.setDefaultEncoding("UTF-8");
		// With this handler a template error is skipped and rendering continues, so a bad
		// expression leaves a gap in the file instead of failing genCode.
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.IGNORE_HANDLER);
		return cfg;
	}
}

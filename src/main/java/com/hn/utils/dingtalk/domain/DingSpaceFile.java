package com.hn.utils.dingtalk.domain;

import lombok.Data;

/**
 * 钉盘文件信息
 */
@Data
public class DingSpaceFile {

	/**
	 * 文件id
	 */
	private String fileId;

	/**
	 * 文件大小
	 */
	private String fileSize;

	/**
	 * 文件类型
	 */
	private String fileType;

	/**
	 * 钉盘空间id
	 */
	private String spaceId;

	/**
	 * 文件名称
	 */
	private String fileName;
}

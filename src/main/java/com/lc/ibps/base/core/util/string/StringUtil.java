/*
 * Wraps Hutool's StrUtil so callers can test strings for non-whitespace text.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 字符串是否非空白
	 */
	public static boolean isNotBlank(String str) {
		return StrUtil.isNotBlank(str);
	}
}

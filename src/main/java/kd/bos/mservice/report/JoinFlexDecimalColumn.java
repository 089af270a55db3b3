/*
 * Works like the text flex column but for numeric auxiliary properties: it reuses the parent's
 * query, join and AND-combining of filters, and only overrides how one filter becomes a script.
 * The column text is wrapped in `NUMBER(...)` and the filter value is normalised into a plain
 * decimal literal, so comparisons are numeric rather than textual and ordering operators become
 * available.
 */
package kd.bos.mservice.report;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.report.FilterItemInfo;

/**
 * 基础资料核算维度 附加属性列查询实现
 *
 */
class JoinFlexDecimalColumn extends JoinFlexColumn implements IJoinFlexColumn {

	/**
	 * 基础资料附加属性 查询列
	 *
	 * 查询列key由 joinField加上附加属性的fieldName组成
	 * 如：org_io
	 *
	 * @param flexColKey 列key
	 * @param flexType 核算维度
	 * @param flexProperty 核算维度信息
	 * @param filterParse 表头过滤处理类
	 * */
	public JoinFlexDecimalColumn(String flexColKey, FlexType flexType, FlexProperty flexProperty, ColHeaderFilterParse filterParse) {
		super(flexColKey, flexType, flexProperty, filterParse);
	}

	// 重写构建过滤条件方法
	@Override
	protected String buildFilterScript(Tuple<FilterItemInfo, List<FilterValue>> filterTuple, String alias) {
		FilterItemInfo filterItemInfo = filterTuple.item1;
		List<FilterValue> values = filterTuple.item2;
		// 过滤值
		Object value = values.isEmpty() ? null : toNumberText(values.get(0).getValue());
		// 比较类型
		String compareType = filterItemInfo.getCompareType();
		// 当前附加属性列的 过滤表达式
		String script = "";
		if (StringUtils.equals(CompareTypeEnum.EQUAL.getId(), compareType)) {	// 等于
			// With alias "org_io" and value "5" this yields `NUMBER(org_io) = 5`: the number is
			// written unquoted so it compares as a number.
			script = String.format("NUMBER(%s) %s %s", alias, "=", value);
		} else if (StringUtils.equals(CompareTypeEnum.NOTEQUAL.getId(), compareType)) {	// 不等于
			script = String.format("NUMBER(%s) %s %s", alias, "!=", value);
		}else if (StringUtils.equals(CompareTypeEnum.GREATER.getId(), compareType)) {
			script = String.format("NUMBER(%s) %s %s", alias, ">", value);
		}else if (StringUtils.equals(CompareTypeEnum.LESS.getId(), compareType)) {
			script = String.format("NUMBER(%s) %s %s", alias, "<", value);
		}else if (StringUtils.equals(CompareTypeEnum.GREATEROREQUAL.getId(), compareType)) {
			script = String.format("NUMBER(%s) %s %s", alias, ">=", value);
		}else if (StringUtils.equals(CompareTypeEnum.LESSOREQUAL.getId(), compareType)) {
			script = String.format("NUMBER(%s) %s %s", alias, "<=", value);
		}else if (StringUtils.equals("1501", compareType)) {
			// 不生成过滤脚本
		}

		// Compare types other than the six listed return "", which the parent's AND-combining step
		// skips.
		return script;
	}

	private static String toNumberText(Object value) {
		if (value == null) {
			return null;
		}
		// Surrounding spaces are trimmed and exponent notation is expanded, so " 1E+3 " becomes
		// "1000"; text that is not a number makes `BigDecimal` throw `NumberFormatException`.
		return new BigDecimal(value.toString().trim()).toPlainString();
	}
}

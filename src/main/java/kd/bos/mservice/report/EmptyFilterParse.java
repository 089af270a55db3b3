/*
 * Parser that does nothing for a column: preOrder returns null, so buildOrderBy drops the key, and
 * addSimpleFilterRow adds no row, so the filter item is ignored.
 */
package kd.bos.mservice.report;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.report.FilterItemInfo;

/**
 * 列头过滤排序解析为空
 */
class EmptyFilterParse implements IColFilterParse { 

	@Override
	public String preOrder(Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
		return null;
	}

	@Override
	public void addSimpleFilterRow(FilterCondition filterCondition, FilterItemInfo item, List<FilterValue> value, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
	}
	
}

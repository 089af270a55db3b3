/*
 * Handles header sorting and filtering for one report column. Both entry points first let the
 * shared ColHeaderFilterParse record the column's field-key-to-data-index mapping in colKeyMap;
 * the column's field key is then used as the order-by text and as the field of the filter row. For
 * text properties, filter values are lowercased and the field key is added to the shared
 * ignore-case set. The option-value compare type is rewritten to IN, or to ORGIN for organization
 * properties.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;

/**
 * 列头过滤排序解析
 */
class ColFilterParse implements IColFilterParse { 
	
	protected ReportColumn column;
	protected IDataEntityProperty prop;	
	/**
	 * The shared parser that owns colKeyMap handling and the ignore-case key set; it creates this
	 * object and is called back by it.
	 */
	protected ColHeaderFilterParse filterParse;
	
	public ColFilterParse(ReportColumn column, IDataEntityProperty prop, ColHeaderFilterParse filterParse) {
		this.column = column;
		this.prop = prop;
		this.filterParse = filterParse;
	}

	@Override
	public String preOrder(Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
		filterParse.addColKeyToFieldName(column, colKeyMap);
		return column.getFieldKey();
	}

	@Override
	public void addSimpleFilterRow(FilterCondition filterCondition, FilterItemInfo item, List<FilterValue> value, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
		filterParse.addColKeyToFieldName(column, colKeyMap);
        // Each row is joined with AND, and its compare type is first passed through
        // optionValueFilterConvertInCompareType.
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", optionValueFilterConvertInCompareType(item.getCompareType()), column.getFieldKey(), "", LogicOperate.AND.name(), value);
		filterCondition.addFilterRow(simpleFilterRow);
	}
	
	@Override
	public List<FilterValue> changeValueToLowerCase(List<FilterValue> values) {
		// Properties other than TextProp keep their values unchanged and are not added to the
		// ignore-case keys.
		if (prop instanceof TextProp) {
			filterParse.getIgnoreCaseKeys().add(column.getFieldKey());
			return changeValue(values);
		}
		return values;
	}
	
	/**
	 * Builds a new list holding only String values, lowercased, with id and value copied; null and
	 * non-String entries are dropped. For example, ["ABC", 5, null] becomes ["abc"].
	 */
	List<FilterValue> changeValue(List<FilterValue> value) {
		List<FilterValue> newFilterValues = new ArrayList<>(value.size());
		for (FilterValue filterValue : value) {
			if (filterValue.getValue() != null && filterValue.getValue() instanceof String) {
				FilterValue newFilterValue = new FilterValue();
				newFilterValue.setId(filterValue.getId());
				newFilterValue.setValue(((String) filterValue.getValue()).toLowerCase());
				newFilterValues.add(newFilterValue);
			}
		}
		return newFilterValues;
	}
	

	String optionValueFilterConvertInCompareType(String compareType) {
		if (CompareTypeEnum.OPTIONVALUEFILTER.getId().equals(compareType)) {
			if (prop instanceof OrgProp) {
				//组织字段使用组织范围过滤
				return CompareTypeEnum.ORGIN.getId();
			}
			return CompareTypeEnum.IN.getId();
		}
		// Any compare type other than the option-value filter is passed through unchanged.
		return compareType;
	}
	
}

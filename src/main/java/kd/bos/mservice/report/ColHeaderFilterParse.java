/*
 * Turns column-header filter items and sort keys into a filter script and order-by strings for a
 * report. Each column key is handed to a parser from IColFilterParse.create(colKey, this), and
 * those parsers call back here for colKeyMap entries, data-source checks, alias generation and the
 * ignore-case key set. buildScript turns the items into a FilterCondition and runs it through
 * FilterBuilder against a report entity type that is built once from columnList. Instances keep
 * state (alias counter, cached type, tenant flag, ignore-case keys), so one instance serves one
 * parse.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportPropUtil;
import kd.bos.session.SystemPropertyUtils;

/**
 * 列头过滤排序解析
 *
 */
class ColHeaderFilterParse {
	private static Log log=LogFactory.getLog(ColHeaderFilterParse.class);
	private List<ReportColumn> columnList ;
	private Map<String,ReportColumn> columnMap;
	private MainEntityType rptEntityType=null;
	private MainEntityType localMainType=null;
	/**
	 * Lowercased field names of the source row meta. This is null when no row meta is given, and
	 * then existInDataSource reports every column as present and buildRefPropAlias takes its first
	 * candidate.
	 */
	private Set<String> dataSourceFields=null;
	private List<FilterItemInfo> filterItemInfos=null;
	
	/**
	 * Rises with every alias candidate tried, so the aliases handed out by one instance never
	 * repeat.
	 */
	private int aliasSeq=1;
	
	/**
	 * Tenant flag cached on first use; null means it has not been read yet.
	 */
	private Boolean ignoreCase;
	
	private Set<String> ignoreCaseKeys = new HashSet<>(10);
	
	private final static String SPAN_TYPE = "ReportService";
	
	Set<String> getIgnoreCaseKeys() {
		return ignoreCaseKeys;
	}
	
	/**
	 * Compare types for which filter values are lowercased when the tenant flag is on; any other
	 * compare type keeps values as entered.
	 */
	private static Set<String> ignoreCaseCompareTypes = new HashSet<>(20);
	static {
		// 相等，不等于
		ignoreCaseCompareTypes.add(CompareTypeEnum.EQUAL.getId());
		ignoreCaseCompareTypes.add(CompareTypeEnum.NOTEQUAL.getId());
		// 核算维度相等，不等于
		ignoreCaseCompareTypes.add(CompareTypeEnum.ITEMCLASSEQUALS.getId());
		ignoreCaseCompareTypes.add(CompareTypeEnum.ITEMCLASSNOTEQUALS.getId());
		
		// 包含，不包含
		ignoreCaseCompareTypes.add(CompareTypeEnum.LIKE.getId());
		ignoreCaseCompareTypes.add(CompareTypeEnum.NOTLIKE.getId());
		// 核算维度 包含，不包含
		ignoreCaseCompareTypes.add(CompareTypeEnum.ITEMCLASSLIKE.getId());
		ignoreCaseCompareTypes.add(CompareTypeEnum.ITEMCLASSNOTLIKE.getId());
		// 左包含，右包含
		ignoreCaseCompareTypes.add(CompareTypeEnum.LEFTLIKE.getId());
		ignoreCaseCompareTypes.add(CompareTypeEnum.RIGHTLIKE.getId());
		// 核算维度 左包含，右包含
		ignoreCaseCompareTypes.add(CompareTypeEnum.ITEMCLASSLIFTLIKE.getId());
		ignoreCaseCompareTypes.add(CompareTypeEnum.ITEMCLASSRIGHTLIKE.getId());
		// 文本下拉多选比较类型
		ignoreCaseCompareTypes.add(CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
	}
	
	public ColHeaderFilterParse(MainEntityType rptEntityType,List<ReportColumn> columnList,RowMeta rowMeta) {
		this.rptEntityType=rptEntityType;
		this.columnList=columnList;
		// Columns are indexed by field key; with duplicate keys the last column wins.
		columnMap=new HashMap<>(columnList.size());
		for (ReportColumn col : columnList) {
			columnMap.put(col.getFieldKey(), col);
		}
		if(rowMeta!=null) {
			String[] fields= rowMeta.getFieldNames();
			dataSourceFields=new HashSet<>(fields.length);
			for(String field:fields ) {
				// Locale.ENGLISH keeps the lowercasing independent of the default locale, matching
				// the lookups in existInDataSource.
				dataSourceFields.add(field.toLowerCase(Locale.ENGLISH));
			}
		}
	}
	
	protected List<FilterItemInfo> getFilterItemInfos() {
		return filterItemInfos;
	}
	public void setFilterItemInfos(List<FilterItemInfo> filterItemInfos) {
		this.filterItemInfos = filterItemInfos;
	}

	/**
	 * A null input gives null and an empty array gives an empty array. Each entry is split into a
	 * key and an optional direction; entries with zero or more than two tokens are skipped, as are
	 * keys whose parser returns a blank order-by. For example, "amount desc" becomes the parser's
	 * field plus " desc".
	 */
	public String[] buildOrderBy(String[] colKeys,Map<String,String> colKeyMap,Map<String,JoinRefColumn> joinColumnMap) {
		if(colKeys==null) {
			return null;
		}
		if(colKeys.length==0) {
			return new String[0];
		}
		List<String> orderbys=new ArrayList<>(colKeys.length);
		for (int i = 0; i < colKeys.length; i++) {
			String[] arr= StringUtils.split(colKeys[i]);
			if(arr.length==0 ||  arr.length>2) {
				continue;
			}
			String colKey=arr[0];
			IColFilterParse colFilterParse = IColFilterParse.create(colKey, this);

			String orderby= colFilterParse.preOrder(colKeyMap, joinColumnMap);
			if(!StringUtils.isBlank(orderby)) {
				if(arr.length>1) {
					orderbys.add(orderby+" "+arr[1]);
				}else {
					orderbys.add(orderby);
				}
			}
		}
		return orderbys.toArray(new String[0]);
	}
	
	public String buildScript(List<FilterItemInfo> filterItemInfos,Map<String,String> colKeyMap,Map<String,JoinRefColumn> joinColumnMap) {
		if(filterItemInfos==null ||  filterItemInfos.isEmpty()) {
			return null;
		}
		// Stored so that getFilterItemInfos reflects the last items built.
		this.filterItemInfos=filterItemInfos;
		
		FilterCondition filterCondition = buildFilterCondition(filterItemInfos,colKeyMap,joinColumnMap);
		FilterBuilder filterBuilder=new FilterBuilder(getMainType(),filterCondition);
		// Time-zone conversion of values is switched on when the builder exposes a filter object.
		if(filterBuilder.getFilterObject() != null) {
			filterBuilder.getFilterObject().setConvertValueWithTimeZone(true);
		}
		String[] scripts=filterBuilder.buildFilterScript();
		if(scripts==null || scripts.length==0) {
			return null;
		}
		// Only the first script is used; no scripts gives null.
		return scripts[0];
	}
	
	protected MainEntityType getMainType() {
		if(localMainType==null) {
			RptEntityBuilder rptEntityBuilder=new RptEntityBuilder(rptEntityType,columnList);
			localMainType = rptEntityBuilder.build();
		}
		return localMainType;
	}
	
	protected Map<String,ReportColumn> getColumnMap(){
		return columnMap;
	}

	/**
	 * A List value becomes one FilterValue per element, and any other value (null included)
	 * becomes a single FilterValue. For example, ["A","B"] yields two values in one row.
	 */
	private FilterCondition buildFilterCondition(List<FilterItemInfo> filterItemInfos, Map<String, String> colKeyMap,Map<String,JoinRefColumn> joinColumnMap) {
		FilterCondition filterCondition=new FilterCondition();
		for(FilterItemInfo item:filterItemInfos) {
			List<FilterValue> values = new ArrayList<>(1);
			FilterValue valueItem = null;
			if(item.getValue() instanceof List) {
				List list=(List) item.getValue();
				for (Object obj : list) {
					valueItem = new FilterValue();
					valueItem.setValue(obj);
					values.add(valueItem);
				}
			}else {
				valueItem = new FilterValue();
				valueItem.setValue(item.getValue());
				values.add(valueItem);
			}

			addSimpleFilterRow(filterCondition, item, values, colKeyMap, joinColumnMap);
		}
		return filterCondition;
	}

	private void addSimpleFilterRow(FilterCondition filterCondition,FilterItemInfo item, List<FilterValue> value,
			Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
		String colKey=item.getPropName();
		IColFilterParse colFilterParse = IColFilterParse.create(colKey, this);
		List<FilterValue> filterValues = value;
		try {
			if (isIgnoreCase(item)) {
				filterValues = colFilterParse.changeValueToLowerCase(value);
			}
		} catch (Exception ignore) {
			log.warn("changeValueToLowerCase error", ignore);
		}
		colFilterParse.addSimpleFilterRow(filterCondition, item, filterValues, colKeyMap, joinColumnMap);
	}

	/**
	 * Checks the column's data index when it differs from the field key, otherwise the field key,
	 * case-insensitively against the source fields. A missing field still counts as present if the
	 * referenced base-data column's data index (or field key) exists. With no row meta the result
	 * is true. In realtime tracing, the inputs and the result are recorded on a span.
	 */
	protected boolean existInDataSource(ReportColumn col) {
		String dataSourceField=col.getFieldKey();
		if(StringUtils.isNotBlank(col.getDateIndex()) && ! StringUtils.equalsIgnoreCase(col.getFieldKey(), col.getDateIndex())) {
			dataSourceField=col.getDateIndex();
		}
		if(dataSourceField!=null) {
			dataSourceField=dataSourceField.toLowerCase(Locale.ENGLISH);
		}
		
		boolean exists = true;
		 
		if(dataSourceFields!=null && !dataSourceFields.contains(dataSourceField)){
			 exists = false;
			if(StringUtils.isNotBlank(col.getRefBasedataProp())) {
				ReportColumn refCol = columnMap.get(col.getRefBasedataProp());
				if (refCol != null) {
					String refBasedata= StringUtils.isBlank(refCol.getDateIndex())? refCol.getFieldKey() : refCol.getDateIndex();
					exists = refBasedata != null && dataSourceFields.contains(refBasedata.toLowerCase(Locale.ENGLISH));
				}
			}
			 
		 }
		
		if (EntityTracer.isRealtime()) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ColHeaderFilterParse.existInDataSource", EntityTraceHint.getHintDisLinkAPM())) {
				span.addLocaleTag("col.fieldKey", col.getFieldKey());
				span.addLocaleTag("col.dataIndex", col.getDateIndex());
				span.addLocaleTag("dataIndex", dataSourceField);
				span.addLocaleTag("rowSet.fields", dataSourceFields);
				span.addLocaleTag("exists", exists);
			}
		}
		
		return exists;
	}
	
	
	

	/**
	 * Records fieldKey to dateIndex when they differ. Otherwise it follows refBasedataProp to the
	 * referenced column and repeats the check there; if neither applies, nothing is recorded.
	 */
	protected void addColKeyToFieldName(ReportColumn col, Map<String, String> colKeyMap) {
		if(StringUtils.isNotBlank(col.getDateIndex())&&!StringUtils.equalsIgnoreCase(col.getFieldKey(), col.getDateIndex())) {
			colKeyMap.put(col.getFieldKey(), col.getDateIndex());
		}else {
			//如果是基础资料类型
			if(StringUtils.isNotBlank(col.getRefBasedataProp())){
				ReportColumn bdCol=columnMap.get(col.getRefBasedataProp());
				if(bdCol!=null) {
					addColKeyToFieldName(bdCol, colKeyMap);
				}
			}
		}
	}
	
	/**
	 * Tries f1, f2 and so on, skipping names that clash with source fields, for up to 10000 tries
	 * before falling back to fullPropName. For example, with source field f1 and aliasSeq 1, f1 is
	 * skipped, f2 is returned and aliasSeq ends at 3.
	 */
	protected final String buildRefPropAlias(String fullPropName){
		String alias=null;
		for (int i = 0; i < 10000; i++) {
			alias= "f"+aliasSeq;
			aliasSeq++;
			if(dataSourceFields!=null && dataSourceFields.contains(alias)){
				alias=null;
			}else{
				break;
			}
		}
		if(alias!=null){
			return alias;
		}
		return fullPropName;
	}
	
	/**
	 * Appends display property names to the caller's dispProps list. A direct property contributes
	 * its base-data display props; otherwise the refBasedataProp property contributes the column's
	 * display prop. The result is null when neither property exists.
	 */
	protected IDataEntityProperty getProp(MainEntityType mainType, ReportColumn col, List<String> dispProps) {
		IDataEntityProperty prop= mainType.getProperty(col.getFieldKey());
		// 普通基础资料
		if (prop != null) {
			String[] displayPropArr = EntityTypeUtil.getBasedataDisplayProps(prop);
			if (displayPropArr != null) {
				for (String dispProp : displayPropArr) {
					if (StringUtils.isNotBlank(dispProp)) {
						dispProps.add(dispProp);
					}
				}
			}
		} 
		// 基础资料衍生出来的基础资料字段
		else if (StringUtils.isNotBlank(col.getRefBasedataProp())) {
			prop = mainType.getProperty(col.getRefBasedataProp());
			if (prop != null) {
				dispProps.add(col.getDisplayProp());
			}
		}
		return prop;
	}
	
	/**
	 * Builds the report entity type used by FilterBuilder: a copy made by ReportPropUtil from the
	 * given type, or from a new type with a fixed name when none is given.
	 */
	public static class RptEntityBuilder{
		private MainEntityType rptEntityType = null;
		private List<ReportColumn> columnList ;

		public RptEntityBuilder(MainEntityType rptEntityType, List<ReportColumn> columnList) {
			this.rptEntityType = rptEntityType;
			this.columnList = columnList;
		}

		public MainEntityType build(){
			MainEntityType mainType = null;
			if (this.rptEntityType == null) {
				mainType = new MainEntityType();
				mainType.setName("rpt_colheaderfilterparse");
			} else {
				mainType = this.rptEntityType;
			}
			MainEntityType copyMainType = (MainEntityType)ReportPropUtil.createReportType(mainType, columnList);
			
			// 这里要调整字段对应的属性。
			for (ReportColumn column : columnList) {
				if (StringUtils.isNotBlank(column.getDateIndex())) {
					String colKey = column.getFieldKey();
					String propName = column.getDateIndex() + "_" + column.getFieldKey();
					IDataEntityProperty colProp = copyMainType.getProperty(propName);
					if (colProp instanceof DynamicProperty) {
						IDataEntityProperty prop = copyMainType.getProperty(colKey);
						if (prop != null) {
							copyMainType.getProperties().remove(prop);
						}
						((DynamicProperty) colProp).setName(colKey);
						copyMainType.getProperties().remove(colProp);
						copyMainType.getProperties().add(colProp);
					}
				}
			}
			
			return copyMainType;
		}
		
	}
	
	private boolean isIgnoreCase() {
		if (ignoreCase == null) {
			// Read once per instance from the current tenant's system properties, so a
			// RequestContext must be present.
			ignoreCase = SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "orm.opt.ignorecase");
		}
		return ignoreCase;
	}

	private boolean isIgnoreCase(FilterItemInfo item) {
		try (EntityTraceSpan span = EntityTracer.create("ColFilterParse", "isIgnoreCase");) {
			span.addLocaleTag("item", item);
			// Values are lowercased only when the tenant flag is on and the item's compare type is
			// in ignoreCaseCompareTypes; a span records the item and a positive result.
			if (!isIgnoreCase() || !ignoreCaseCompareTypes.contains(item.getCompareType())) {
				return false;
			}
			span.addLocaleTag("isIgnoreCase", true);
			return true;
		}
	}

}

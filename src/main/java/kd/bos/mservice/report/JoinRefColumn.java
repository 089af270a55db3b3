/*
 * Adds extra property columns of a referenced base data entity to a report data set. The
 * constructor and `addSelectField` record each property with its full key `joinField.selectKey`
 * and an alias. `join` gathers the distinct ids from the source and loads those records through
 * the ORM. It left-joins them on `joinField` and appends the new aliases to the caller's field
 * list in the same order used for the select string.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料类型的字段，需要给其附加属性时扩展的查询列
 *
 * 会同时构建出查询语句，如下
 * select fieldKey as fieldKey_alias from joinEntityNumber left join dataSet on dataSet.joinField = joinEntityNumber.id
 *
 */
class JoinRefColumn {
	/**基础资料实体标识*/
	private String joinEntityNumber;
	/**关联字段标识 即查询字段的前缀*/
	private String joinField;
	/**属性分隔*/
	private static final String SPLIT_CHAR = ".";
	/**需要获取额外值的字段集合*/
	private Map<String, SelectField> selectFields;
	/**动态表格存储的表头过滤组件的 过滤信息*/
	private ColHeaderFilterParse filterParse;


	/**
	 * 列查询构造方法
	 *
	 * @param joinEntityNumber 基础资料实体标识
	 * @param joinField 关联字段key,当前字段在基础资料中的唯一标识
	 * @param selectKeys 查询属性集合
	 * @param filterParse 表头过滤处理类
	 * */
	public JoinRefColumn(String joinEntityNumber, String joinField, String[] selectKeys, ColHeaderFilterParse filterParse) {
		this.joinEntityNumber = joinEntityNumber;
		this.joinField = joinField;
		this.selectFields = new LinkedHashMap<>(1);
		this.filterParse = filterParse;

		for (String selectKey : selectKeys) {
			// fullKey 格式为 joinField.selectKey
			String fullKey = buildFullFieldKey(joinField, selectKey);
			// 无表头过滤处理类时直接使用fullKey作为别名
			String alias = this.filterParse == null ? fullKey : this.filterParse.buildRefPropAlias(fullKey);
			selectFields.put(selectKey, new SelectField(selectKey, fullKey, alias));
		}
	}

	/**
	 * 数据集关联查询
	 *
	 * 通过joinField的字段值匹配查询值
	 *
	 * @param sourceCopy 静态缓存数据字段集表
	 * @param leftJoin 关联字段类型
	 * @param fieldKeys 返回 字段集合；需要将获取的额外字段追加到fieldKeys中
	 * @return 字段集，表中为关联查询后的字段集合
	 * */
	public DataSet join(DataSet sourceCopy, DataSet leftJoin, List<String> fieldKeys) {
		List<Object> ids = new ArrayList<>(10);
		// 查出被查询值，即基础资料主键
		try (DataSet idSet = sourceCopy.select(getJoinField()).distinct()) {
			while (idSet.hasNext()) {
				Row row = idSet.next();
				ids.add(row.get(0));
			}
		}

		// 通过被查询值，构建过滤条件 id in (...)
		QFilter idsFilter = new QFilter("id", "in", ids);
		String idAlias = getJoinField() + "_id";
		String idKey = "id as " + idAlias;
		ORM orm = ORM.create();
		// 查询出基础资料id及对应的附加属性字段
		DataSet joinDataSet = orm.queryDataSet(getClass().getName(), getJoinEntityNumber(),
			idKey + ", " + getSelectStr(), new QFilter[]{idsFilter});
		// Left join: source rows whose id is not found keep null in the new columns.
		JoinDataSet join = leftJoin.leftJoin(joinDataSet).on(getJoinField(), idAlias);
		// 再次查询额外的字段 fia_sss/fia_aaa ->fia_sss/fia_aaa/fia_xxx
		String[] selFields = getFieldAlias();
		// The left keys are copied into an array before the aliases are appended below, so the
		// left side is not asked for the new columns.
		join.select(fieldKeys.toArray(new String[0]), selFields);
		// fia_sss/fia_aaa/fia_xxx 追加到 fieldKeys
		for (String selField : selFields) {
			// `fieldKeys` is changed in place; the caller relies on this to see the added columns.
			fieldKeys.add(selField);
		}

		return join.finish();
	}

	/**
	 * 表头过滤条件文档解析器
	 *
	 * 内部处理表头过滤条件文档
	 * */
	protected ColHeaderFilterParse getFilterParse(){
		return filterParse;
	}

	public String getJoinEntityNumber() {
		return joinEntityNumber;
	}

	public String getJoinField() {
		return joinField;
	}

	/**
	 * 附加查询的属性
	 * */
	public void addSelectField(String selectKey) {
		String fullKey = buildFullFieldKey(joinField, selectKey);
		// Unlike the constructor, this always asks the filter parser for the alias, so it needs a
		// non-null `filterParse`.
		String alias = filterParse.buildRefPropAlias(fullKey);
		selectFields.put(selectKey, new SelectField(selectKey, fullKey, alias));
	}

	public Map<String, SelectField> getSelectFields() {
		return selectFields;
	}

	/**
	 * 将所有待查询的字段和别名，使用逗号拼接到一起，并以逗号拼接
	 *
	 * 示例： fieldKey_0 as fieldKey_0_alias,fieldKey_1 as fieldKey_1_alias
	 * @return 拼接的字段信息
	 */
	public String getSelectStr() {
		if (selectFields.isEmpty()) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<String, SelectField> item : selectFields.entrySet()) {
			stringBuilder.append(item.getValue().toString()).append(",");
		}
		// The trailing comma is cut off; for two fields the result is `name as org.name,number as
		// org.number`.
		return stringBuilder.substring(0, stringBuilder.length() - 1);
	}

	/**获取字段别名*/
	public String[] getFieldAlias() {
		List<String> alias = new ArrayList<String>(selectFields.size());
		for (Map.Entry<String, SelectField> entry : selectFields.entrySet()) {
			alias.add(entry.getValue().getAlias());
		}

		return alias.toArray(new String[0]);
	}

	/** 获取字段全key */
	public String[] getFieldFullKeys(){
		List<String> alias = new ArrayList<String>(selectFields.size());
		for (Map.Entry<String, SelectField> entry : selectFields.entrySet()) {
			alias.add(entry.getValue().getFullFieldKey());
		}

		return alias.toArray(new String[0]);
	}

	private String buildFullFieldKey(String joinField, String selField) {
		return String.format("%s%s%s", joinField, SPLIT_CHAR, selField);
	}

	/**
	 * 给附加属性所在的表头过滤脚本 获取连接词 ”或“ 或 “且”
	 *
	 * 主要用于重新构建表头过滤脚本，当然也可以在其他地方引用
	 *
	 * @param compareType 比较类型
	 * @return 表头过滤脚本构建时的连接词
	 * */
	public static LogicOperate getDisplayPropsJoinLogic(String compareType) {
		// Positive comparisons (equal, contains, starts with, ends with, not empty) are joined
		// with OR, so a match on any display property is enough.
		if (StringUtils.equals(CompareTypeEnum.EQUAL.getId(), compareType)
			|| StringUtils.equals(CompareTypeEnum.LIKE.getId(), compareType)
			|| StringUtils.equals(CompareTypeEnum.LEFTLIKE.getId(), compareType)
			|| StringUtils.equals(CompareTypeEnum.RIGHTLIKE.getId(), compareType)
			|| StringUtils.equals(CompareTypeEnum.ISNOTNULL.getId(), compareType)) {
			return LogicOperate.OR;

		}else if (StringUtils.equals(CompareTypeEnum.NOTEQUAL.getId(), compareType)
			|| StringUtils.equals(CompareTypeEnum.NOTLIKE.getId(), compareType)
			|| StringUtils.equals(CompareTypeEnum.ISNULL.getId(), compareType)) {
			// Negated comparisons (not equal, not contains, is empty) are joined with AND, so
			// every display property must meet the condition; any other compare type falls back to
			// OR.
			return LogicOperate.AND;
		}
		return LogicOperate.OR;
	}

	@Override
	public String toString() {
		// Describes the join as pseudo-SQL for logging and tracing; it is not run.
		return String.format("select [%s] from dataSet left join [%s] on dataSet.[%s] = [%s].id",
			getSelectStr(), joinEntityNumber, joinField, joinEntityNumber);
	}

	/** 基础属性查询字段对象 */
	static class SelectField{
		private String fieldKey;
		private String fullFieldKey;
		private String alias;

		public SelectField(String fieldKey, String fullKey, String alias) {
			this.fieldKey = fieldKey;
			this.fullFieldKey = fullKey;
			this.alias = alias;
		}

		public String getFieldKey() {
			return fieldKey;
		}
		public String getFullFieldKey() {
			return fullFieldKey;
		}
		public String getAlias(){
			return this.alias;
		}

		/**
		 * 返回字段查询时的字段信息，拼接为字段 as 别名的格式；带别名时重写
		 */
		@Override
		public String toString() {
			// A blank alias makes the field appear under its own key, without an `as` clause.
			if (StringUtils.isBlank(alias)) {
				return fieldKey;
			}
			return fieldKey + " as " + alias;
		}
	}
}

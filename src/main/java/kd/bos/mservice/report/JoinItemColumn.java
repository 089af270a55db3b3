/*
 * Joins extra columns from base data onto report rows when a single field may refer to several
 * entity types. Each row's type column tells which entity its id belongs to. When built with an
 * entity list, it queries each entity for the referenced ids, tags each result with its entity
 * number and unions the results. It then matches rows on both id and type; without a list it falls
 * back to the base single-entity join.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**动态实体 基础资料列
 * <p>使用说明:参照JoinRefColumn实现，主要适应动态实体</p>
 *
 */
class JoinItemColumn extends JoinRefColumn {

	/**
	 * Null when built by the single-entity constructor, which makes `join` use the base behaviour.
	 */
	private List<String> joinEntityNumbers = null;  // 关联实体标识集合(动态实体类型)
	/**
	 * Name of the column in the left data set that holds each row's entity type; it is matched
	 * against the tagged type column.
	 */
	private String itemTypeKey;

	public JoinItemColumn(String joinEntityNumber, String joinField, String[] selectKeys, ColHeaderFilterParse filterParse) {
		super(joinEntityNumber, joinField, selectKeys, filterParse);
	}

	public JoinItemColumn(List<String> joinEntityNumbers, String joinField, String[] selectKeys, String itemTypeKey,
		ColHeaderFilterParse filterParse) {

		// The base entity number is left empty because this constructor queries each entity in
		// `joinEntityNumbers` instead.
		super("", joinField, selectKeys, filterParse);
		this.joinEntityNumbers = joinEntityNumbers;
		this.itemTypeKey = itemTypeKey;
	}

	public String getItemTypeKey(){

		return itemTypeKey;
	}

	public List<String> getJoinEntityNumbers(){

		return joinEntityNumbers;
	}

	@Override
	public DataSet join(DataSet sourceCopy, DataSet leftJoin, List<String> fieldKeys) {

		if(joinEntityNumbers == null){

			return super.join(sourceCopy, leftJoin, fieldKeys);
		}

		List<Object> ids = new ArrayList<>(10);

		try (DataSet idSet = sourceCopy.select(getJoinField()).distinct()) {
			while (idSet.hasNext()) {
				Row row = idSet.next();
				ids.add(row.get(0));
			}
		}

		QFilter idsFilter = new QFilter("id", "in", ids);

		String idAlias = getJoinField() + "_id";
		String idKey = "id as " + idAlias;

		String itemTypeAlias = getJoinField() + "_itemtype";
		DataSet unionAll = null;
		ORM orm = ORM.create();
		for (String entityNumber : joinEntityNumbers) {

			// A constant column tags every row with its source entity, for example `'bd_x' as
			// item_itemtype`, so the union keeps track of where each row came from.
			String selItemType = "'" + entityNumber + "' as " + itemTypeAlias + ", ";

			// Every query uses the same select string, so all results share one column layout and
			// can be unioned.
			DataSet joinDataSet = orm.queryDataSet(getClass().getName(), entityNumber, idKey + ", " + selItemType + getSelectStr(), new QFilter[]{idsFilter});
			if(unionAll == null){

				unionAll = joinDataSet;
			}
			else {

				unionAll = unionAll.union(joinDataSet);
			}
		}

		// (关联列,关联类型)匹配
		JoinDataSet join = leftJoin.leftJoin(unionAll).on(getJoinField(), idAlias).on(getItemTypeKey(), itemTypeAlias);
		String[] selFields = getFieldAlias();
		join.select(fieldKeys.toArray(new String[0]), selFields);

		for (String selField : selFields) {
			fieldKeys.add(selField);
		}

		return join.finish();
	}
}

/*
 * Joins flex items backed by basedata to their display properties (name, number and a custom one)
 * and filters on them. The constructor replaces the inherited select fields with display-property
 * aliases. joinFlexData takes the superclass join and queries the join entity for the distinct ids
 * in it. It then left-joins those display values back on. buildFilterScript builds one script per
 * collected filter, over the chosen display-property aliases.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料
 */
class JoinFlexBasedataColumn extends JoinFlexColumn implements IJoinFlexColumn {

    /**
     * Order matters: the platform's display properties come first, then any custom one, and the
     * first is always tried when filtering.
     */
    private List<String> displayProps = new ArrayList<>(2);
    /**
     * Maps a filter's property name to the one display property its expanded column stands for.
     */
    private Map<String, String> filterDisplayPropMap = new HashMap<>();

    public JoinFlexBasedataColumn(String flexColKey, FlexType flexType, FlexProperty flexProperty, ColHeaderFilterParse filterParse) {
        super(flexColKey, flexType, flexProperty, filterParse);
        // Inherited select fields are dropped so the join selects only display-property aliases.
        getSelectFields().clear();

        // 添加显示属性(名称、编号等)
        DynamicProperty dp = FlexEntityMetaUtils.createProperty(flexColKey, flexProperty);
        if (dp != null) {
            String[] displayPropArr = EntityTypeUtil.getBasedataDisplayProps(dp);
            if (displayPropArr.length > 0) {
                // The custom display property is appended last, and only when the basedata type
                // really has it.
                displayPropArr = appendFlexCusDisplayProp(flexProperty, dp, displayPropArr);
                for (String disp : displayPropArr) {
                    // Blank names are skipped, so aliases never end in a bare "_".
                    if (!StringUtils.isBlank(disp)) {
                        displayProps.add(disp);
                        String alias = getDisPropAlias(disp);
                        getSelectFields().put(disp, new JoinRefColumn.SelectField(disp, alias, alias));
                    }
                }
            }
        }
    }

    /**
     * Blank arguments are ignored. A later call for the same property name overwrites the earlier
     * display property.
     */
    public void addFilterDisplayProp(String propName, String displayProp) {
        if (StringUtils.isNotBlank(displayProp) && StringUtils.isNotBlank(propName)) {
            this.filterDisplayPropMap.put(propName, displayProp);
        }
    }

    private static String[] appendFlexCusDisplayProp(FlexProperty flexProperty, DynamicProperty dp, String[] displayPropArr) {
        FlexProperty.DisplayStyle displayStyle = flexProperty.getDisplayStyle();
        String cusDisplayProperty = displayStyle.getCusDisplayProperty();
        if (!StringUtils.isEmpty(cusDisplayProperty) && dp instanceof BasedataProp) {
            // 基础资料来源的核算项
            BasedataProp basedataProp = (BasedataProp) dp;
            BasedataEntityType dt = (BasedataEntityType) basedataProp.getComplexType();
            if (dt != null && dt.getProperty(cusDisplayProperty) != null) {
                String[] newArray = Arrays.copyOf(displayPropArr, displayPropArr.length + 1);
                newArray[newArray.length - 1] = cusDisplayProperty;
                displayPropArr = newArray;
            }
        }
        return displayPropArr;
    }

    @Override
    protected DataSet joinFlexData(DataSet sourceCopy) {
        // The superclass result holds the flex id and the basedata id under getFlexFieldAlias.
        DataSet flexData = super.joinFlexData(sourceCopy);

        // 收集需关联的基础资料id
        List<Object> ids = new ArrayList<>(10);
        String leftJoin = getFlexFieldAlias();
        // distinct去除重复id
        try (DataSet idSet = flexData.copy().select(leftJoin).distinct()) {
            while (idSet.hasNext()) {
                Row row = idSet.next();
                ids.add(row.get(0));
            }
        }
        QFilter idsFilter = new QFilter("id", "in", ids);
        // A separate right key avoids clashing with the left column. For example, alias "fa" gives
        // "fa_id".
        String rightJoin = getFlexFieldAlias() + "_id";
        String idKey = "id as " + rightJoin;
        String joinEntity = getJoinEntityNumber();

        ORM orm = ORM.create();
        // 按id查询基础资料的显示属性
        DataSet bdDataSet = orm.queryDataSet(this.getClass().getName(), joinEntity,
                idKey + ", " + this.getSelectStr(), new QFilter[]{idsFilter});

        // A left join keeps flex rows whose basedata id has no match, with null display values.
        JoinDataSet join = flexData.leftJoin(bdDataSet).on(leftJoin, rightJoin);
        String[] selFields = getFieldAlias();
        // Output is the flex id from the left side plus the display-property aliases from the
        // right.
        join.select(new String[]{getFlexIdAlias()}, selFields);

        return join.finish();
    }

    @Override
    protected String buildFilterScript() {
        // Null means no script: there are no collected filters, or no display properties to test.
        if (getFilterItemInfos() == null || getFilterItemInfos().isEmpty() || displayProps.isEmpty()) {
            return null;
        }
        List<String> filters = new ArrayList<>(getFilterItemInfos().size());
        for (Tuple<FilterItemInfo, List<FilterValue>> filterItemInfo : getFilterItemInfos()) {
            List<String> scripts = new ArrayList<>(displayProps.size());
            // An expanded column's filter tests only its own display property. Otherwise every
            // display property is tried, starting with the first.
            String itemDisplayProp = filterDisplayPropMap.get(filterItemInfo.item1.getPropName());
            if (StringUtils.isNotBlank(itemDisplayProp)) {
                String alias = getDisPropAlias(itemDisplayProp);
                String script = buildFilterScript(filterItemInfo, alias);
                if (StringUtils.isNotBlank(script)) {
                    scripts.add(script);
                }
            } else {
                String alias = getDisPropAlias(displayProps.get(0));
                String script = buildFilterScript(filterItemInfo, alias);
                if (StringUtils.isNotBlank(script)) {
                    scripts.add(script);
                }
                for (int i = 1; i < displayProps.size(); i++) {
                    alias = getDisPropAlias(displayProps.get(i));
                    script = buildFilterScript(filterItemInfo, alias);
                    if (StringUtils.isNotBlank(script)) {
                        scripts.add(script);
                    }
                }
            }
            // A single script is used as is. Several are wrapped in parentheses, joined by " or "
            // unless the compare type's logic is AND, and each filter item is then ANDed with the
            // rest.
            if (scripts.size() == 1) {
                filters.addAll(scripts);
            } else if (scripts.size() > 1) {
                String logic = " or ";
                if (LogicOperate.AND == getDisplayPropsJoinLogic(filterItemInfo.item1.getCompareType())) {
                    logic = " and ";
                }
                filters.add("(" + StringUtils.join(scripts.toArray(new String[0]), logic) + ")");
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        return StringUtils.join(filters.toArray(new String[0]), " and ");
    }

    @Override
    public String getJoinEntityNumber() {
        // Basedata items join to the entity named by the flex item's value source.
        return this.flexProperty.getValueSource();
    }

    /**
     * For example, join field "j", flex field "f0001" and display "name" give "j_f0001_name",
     * matching the aliases set up in the constructor.
     */
    private String getDisPropAlias(String displayProp) {
        return getJoinField() + "_" + flexProperty.getFlexField() + "_" + displayProp;
    }
}

/*
 * Parses filters for item-class columns, where a sibling type column decides which entity each
 * value refers to. colKeyMap is stored before delegating because buildJoinColumn has no map
 * parameter, yet it must register the type column's field name. buildJoinColumn reads whichever
 * map was stored last. The entity types come from IN filters already set on the type column, or
 * else from every base entity the type property allows. One type builds a fixed join, while
 * several build a join that reads the type column per row.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;

class ItemColFilterParse extends BasedataColFilterParse {

    /**
     * Holds the map from the most recent preOrder or addSimpleFilterRow call, and is null before
     * either runs.
     */
    private Map<String, String> colKeyMap;

    public ItemColFilterParse(ReportColumn column, IDataEntityProperty prop, List<String> displayProps, ColHeaderFilterParse filterParse) {
        super(column, prop, displayProps, filterParse);
    }

    @Override
    public String preOrder(Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        this.colKeyMap = colKeyMap;

        return super.preOrder(colKeyMap, joinColumnMap);
    }

    @Override
    public void addSimpleFilterRow(FilterCondition filterCondition, FilterItemInfo item, List<FilterValue> value, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
        this.colKeyMap = colKeyMap;

        super.addSimpleFilterRow(filterCondition, item, value, colKeyMap, joinColumnMap);
    }

    @Override
    protected List<JoinRefColumn> buildJoinColumn(IDataEntityProperty prop, String[] displayProps) {
        // With no display properties there is nothing to show or filter, so no join is built.
        if (displayProps == null || displayProps.length == 0) {
            return new ArrayList<>(0);
        }
        List<JoinRefColumn> joinColumnList = new ArrayList<>(displayProps.length);
        String[] joinTypes = getItemType((ItemClassProp) prop);
        // No allowed entity type means no join at all.
        if (joinTypes == null || joinTypes.length == 0) {
            return joinColumnList;
        } else if (joinTypes.length == 1) {
            JoinItemColumn joinColumn = new JoinItemColumn(joinTypes[0], prop.getName(), displayProps, filterParse);
            joinColumnList.add(joinColumn);
        } else {
            // Not null here, because getItemType returns an empty array whenever the type column
            // is missing.
            ReportColumn typeCol = this.getItemTypeCol((ItemClassProp) prop);
            filterParse.addColKeyToFieldName(typeCol, colKeyMap);

            // Several types, so the join reads each row's type from the type column's field key.
            JoinItemColumn joinColumn = new JoinItemColumn(Arrays.asList(joinTypes), prop.getName(), displayProps, typeCol.getFieldKey(), filterParse);
            joinColumnList.add(joinColumn);
        }
        return joinColumnList;
    }

    @Override
    public List<FilterValue> changeValueToLowerCase(List<FilterValue> values) {
        // Registers "propName.displayProp" keys as case-insensitive. For example, prop "item" with
        // display "name" gives "item.name".
        for (String displayProp : this.displayProps) {
            filterParse.getIgnoreCaseKeys().add(String.format("%s%s%s", prop.getName(), ".", displayProp));
        }
        return this.changeValue(values);
    }

    private ReportColumn getItemTypeCol(ItemClassProp prop) {
        String typeKey = prop.getTypePropName();
        return filterParse.getColumnMap().get(typeKey);
    }

    /**
     * A type filter on the type column whose compare type is IN narrows the types to its values.
     * A list contributes each element, cast to String, and a single value uses toString. With no
     * such filter, every base entity id the type property allows is returned.
     */
    private String[] getItemType(ItemClassProp prop) {
        String typeKey = prop.getTypePropName();
        ReportColumn typeCol = filterParse.getColumnMap().get(typeKey);
        ItemClassTypeProp typeProp = (ItemClassTypeProp) filterParse.getMainType().findProperty(typeKey);
        if (typeCol == null || typeProp == null) {
            return new String[0];
        }
        List<String> types = new ArrayList<>(4);
        if (filterParse.getFilterItemInfos() != null) {
            for (FilterItemInfo itemInfo : filterParse.getFilterItemInfos()) {
                if (StringUtils.equals(itemInfo.getPropName(), typeKey)
                        && StringUtils.equals(itemInfo.getCompareType(), CompareTypeEnum.IN.getId())) {
                    if (itemInfo.getValue() instanceof List) {
                        for (Object value : ((List<?>) itemInfo.getValue())) {
                            types.add((String) value);
                        }
                    } else {
                        types.add(itemInfo.getValue().toString());
                    }
                }
            }
        }
        if (!types.isEmpty()) {
            return types.toArray(new String[0]);
        } else {
            return typeProp.getBaseEntityIds().toArray(new String[0]);
        }
    }
}

/*
 * Turns a report column bound to a basedata or referenced-bill field into join, sort and filter
 * pieces built on that field's display properties rather than its own key. preOrder and
 * addSimpleFilterRow both register the column key through the shared filterParse. They then build
 * a JoinRefColumn via buildJoinColumn and merge it into the caller's joinColumnMap, keyed by join
 * field, so columns joining the same field share one join. changeValueToLowerCase resolves the
 * display properties through getFieldProp and, when any of them is a text property, marks their
 * keys as case-insensitive on filterParse before converting the values.
 */
package kd.bos.mservice.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.util.CollectionUtils;

class BasedataColFilterParse extends ColFilterParse {
  /**
   * Dot-separated property paths on the referenced entity. Order matters: option-value filters use
   * only the first entry, and the closing bracket of a multi-row filter falls on the last index.
   */
  protected List<String> displayProps;

  public BasedataColFilterParse(ReportColumn column, IDataEntityProperty prop, List<String> displayProps, ColHeaderFilterParse filterParse) {
    super(column, prop, filterParse);
    this.displayProps = displayProps;
  }

  public String preOrder(Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
    String orderby = this.column.getFieldKey();
    this.filterParse.addColKeyToFieldName(this.column, colKeyMap);
    List<JoinRefColumn> list = buildJoinColumn(this.prop, this.displayProps.toArray(new String[0]));
    if (!list.isEmpty()) {
      // buildJoinColumn yields at most one join, so this picks that join's first select field
      // alias as the sort key. With no join, the sort key stays the column's own field key.
      JoinRefColumn.SelectField selectField = list.get(list.size() - 1).getSelectFields().entrySet().iterator().next().getValue();
      orderby = selectField.getAlias();
      for (JoinRefColumn item : list) {
        // If an earlier column already joins on this field, its select fields are merged into that
        // join instead of adding a second join. A select field with the same key is overwritten.
        JoinRefColumn joinRefColumn = joinColumnMap.get(item.getJoinField());
        if (joinRefColumn != null) {
          joinRefColumn.getSelectFields().putAll(item.getSelectFields());
          continue;
        }
        joinColumnMap.put(item.getJoinField(), item);
      }
    }
    return orderby;
  }

  public void addSimpleFilterRow(FilterCondition filterCondition, FilterItemInfo item, List<FilterValue> value, Map<String, String> colKeyMap, Map<String, JoinRefColumn> joinColumnMap) {
    this.filterParse.addColKeyToFieldName(this.column, colKeyMap);
    String[] displayPropArr;
    // Option-value filters match on the first display property only; every other compare type
    // filters on all of them.
    if (CompareTypeEnum.OPTIONVALUEFILTER.getId().equals(item.getCompareType()) && !CollectionUtils.isEmpty(this.displayProps)) {
      displayPropArr = new String[] { this.displayProps.get(0) };
    } else {
      displayPropArr = this.displayProps.toArray(new String[0]);
    }
    String compareType = optionValueFilterConvertInCompareType(item.getCompareType());
    List<JoinRefColumn> list = buildJoinColumn(this.prop, displayPropArr);
    for (JoinRefColumn listItem : list) {
      JoinRefColumn joinRefColumn = joinColumnMap.get(listItem.getJoinField());
      if (joinRefColumn != null) {
        joinRefColumn.getSelectFields().putAll(listItem.getSelectFields());
        continue;
      }
      joinColumnMap.put(listItem.getJoinField(), listItem);
    }
    if (!list.isEmpty()) {
      JoinRefColumn joinRefColumn = list.get(0);
      String[] disFullPropNames = joinRefColumn.getFieldFullKeys();
      // A single display path needs no brackets: one row, chained to the next condition with AND.
      if (disFullPropNames.length == 1) {
        String fullFieldKey = disFullPropNames[0];
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", compareType, fullFieldKey, "", LogicOperate.AND.name(), value);
        filterCondition.addFilterRow(simpleFilterRow);
      } else {
        // Three display props give rows "(a", "b", "c)": rows 0 and 1 use the logic JoinRefColumn
        // derives from the compare type, and the last row uses AND so the whole group links to
        // later rows with AND.
        for (int i = 0; i < disFullPropNames.length; i++) {
          String leftBracket = (i == 0) ? "(" : "";
          String rightBracket = (i == this.displayProps.size() - 1) ? ")" : "";
          LogicOperate logic = (i == this.displayProps.size() - 1) ? LogicOperate.AND : JoinRefColumn.getDisplayPropsJoinLogic(compareType);
          String fullFieldKey = disFullPropNames[i];
          SimpleFilterRow simpleFilterRow = new SimpleFilterRow(leftBracket, compareType, fullFieldKey, rightBracket, logic.toString(), value);
          filterCondition.addFilterRow(simpleFilterRow);
        }
      }
    } else {
      // Without a join (the field is not basedata or ref-bill, or there are no display props), the
      // filter falls back to the column's own field key.
      SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", compareType, this.column.getFieldKey(), "", LogicOperate.AND.name(), value);
      filterCondition.addFilterRow(simpleFilterRow);
    }
  }

  /**
   * Returns an empty list when displayProps is null or empty, or when prop is neither an
   * IBasedataField nor an IRefBillField. Otherwise it returns one join covering all display props.
   */
  protected List<JoinRefColumn> buildJoinColumn(IDataEntityProperty prop, String[] displayProps) {
    if (displayProps == null || displayProps.length == 0)
      return new ArrayList<>(0);
    List<JoinRefColumn> joinColumnList = new ArrayList<>(displayProps.length);
    IDataEntityType refType = null;
    if (prop instanceof IBasedataField) {
      refType = ((IBasedataField)prop).getComplexType();
    } else if (prop instanceof IRefBillField) {
      refType = ((IRefBillField)prop).getComplexType();
    }
    if (refType != null) {
      JoinRefColumn joinColumn = new JoinRefColumn(refType.getName(), prop.getName(), displayProps, this.filterParse);
      joinColumnList.add(joinColumn);
    }
    return joinColumnList;
  }

  public List<FilterValue> changeValueToLowerCase(List<FilterValue> values) {
    // Values are converted only when at least one resolved display property is a TextProp; an
    // empty map returns the values unchanged.
    Map<String, IDataEntityProperty> fieldProps = getFieldProp();
    if (CollectionUtils.isEmpty(fieldProps))
      return values;
    boolean ignoreCase = false;
    for (Map.Entry<String, IDataEntityProperty> entry : fieldProps.entrySet()) {
      if (entry.getValue() instanceof TextProp) {
        ignoreCase = true;
        break;
      }
    }
    if (ignoreCase) {
      // All resolved keys are recorded on the shared filterParse, not just the text ones.
      this.filterParse.getIgnoreCaseKeys().addAll(fieldProps.keySet());
      return changeValue(values);
    }
    return values;
  }

  // Maps "<prop>.<displayProp>" to the resolved display property (up to three levels deep)
  private Map<String, IDataEntityProperty> getFieldProp() {
    IDataEntityType complexType = null;
    if (this.prop instanceof IBasedataField) {
      complexType = ((IBasedataField)this.prop).getComplexType();
    } else if (this.prop instanceof IRefBillField) {
      complexType = ((IRefBillField)this.prop).getComplexType();
    }
    if (complexType == null || CollectionUtils.isEmpty(this.displayProps))
      return Collections.singletonMap(this.column.getFieldKey(), this.prop);
    Map<String, IDataEntityProperty> propertys = new HashMap<>(this.displayProps.size());
    for (String displayProp : this.displayProps) {
      IDataEntityProperty property = null;
      String[] split = displayProp.split("\\.");
      // "org.parent.name" resolves org on the referenced type, then parent on org's type, then
      // name. If a step is not a basedata field, the walk stops and keeps the last property found,
      // which may be null. Path segments beyond the third are ignored.
      if (split.length > 0)
        property = complexType.getProperties().get(split[0]);
      if (split.length > 1 && property instanceof IBasedataField) {
        IDataEntityType subComplexType = ((IBasedataField)property).getComplexType();
        property = subComplexType.getProperties().get(split[1]);
      }
      if (split.length > 2 && property instanceof IBasedataField) {
        IDataEntityType subComplexType = ((IBasedataField)property).getComplexType();
        property = subComplexType.getProperties().get(split[2]);
      }
      // The key is the field name joined to the display path, for example "customer.name". The
      // value may be null when the path does not resolve.
      propertys.put(String.format("%s%s%s", this.prop.getName(), ".", displayProp), property);
    }
    return propertys;
  }
}

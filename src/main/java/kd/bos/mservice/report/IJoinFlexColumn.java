/*
 * Contract for flex join columns that collect filter items with their values and can discard
 * everything they collected.
 */
package kd.bos.mservice.report;

import java.util.List;

import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.report.FilterItemInfo;

/**
 * 自定义核算项过滤接口
 */
interface IJoinFlexColumn {

    /**
     * 添加过滤条件
     *
     * @param item  {@link FilterItemInfo}
     * @param value 过滤参数
     */
    void addFilterItemInfo(FilterItemInfo item, List<FilterValue> value);

    void clearFilterItemInfos();
}

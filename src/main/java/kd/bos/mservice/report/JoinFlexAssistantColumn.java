/*
 * Assistant-data variant of the basedata flex join. Its only change is to always query the fixed
 * assistant detail entity instead of the item's value source.
 */
package kd.bos.mservice.report;

import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.flex.FlexType;

/**
 * 辅助资料
 */
class JoinFlexAssistantColumn extends JoinFlexBasedataColumn implements IJoinFlexColumn {

    private static final String ASSISTANT_DETAIL = "bos_assistantdata_detail";

    public JoinFlexAssistantColumn(String flexColKey, FlexType flexType, FlexProperty flexProperty, ColHeaderFilterParse filterParse) {
        super(flexColKey, flexType, flexProperty, filterParse);
    }

    @Override
    public String getJoinEntityNumber() {
        return ASSISTANT_DETAIL;
    }
}

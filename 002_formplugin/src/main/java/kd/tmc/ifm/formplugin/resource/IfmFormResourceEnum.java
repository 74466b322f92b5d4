/*
 * Each constant wraps a LangBridge that holds a default Chinese message and its resource ID.
 * loadKDString returns the localized text for that entry, either as it is or formatted with
 * arguments.
 */
package kd.tmc.ifm.formplugin.resource;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum IfmFormResourceEnum {

	TransHandleBillHelper_0(new LangBridge("单据状态为已审核、付款状态为待付款、交易类型为内部代付，才允许开票登记。", "TransHandleBillHelper_0")),
	TransHandleBillHelper_1(new LangBridge("结算方式的类别为银行承兑汇票或商业承兑汇票，才允许开票登记。", "TransHandleBillHelper_1"));

    private LangBridge bridge;

    IfmFormResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    public String loadKDString() {
        return bridge.loadKDString();
    }

    /**
     * Neither message shown contains a format specifier, so String.format returns it unchanged and
     * ignores any arguments passed.
     */
    public String loadKDString(Object... args) {
        return String.format(bridge.loadKDString(), args);
    }

    private static class LangBridge extends MultiLangEnumBridge {
        /**
         * Every constant uses this same resource project name.
         */
        private final static String TMC_CFM_FORMPLUGIN = "tmc-cfm-formplugin";

        public LangBridge(String description, String resourceID) {
            super(description, resourceID, TMC_CFM_FORMPLUGIN);
        }
    }
}

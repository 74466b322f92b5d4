/*
 * Product categories, each flagged as deposit or loan. The two transTo methods turn these flags
 * into combo-box items for the matching kind, using the Chinese label as the item text and the
 * code as the item value.
 */
package kd.tmc.ifm.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * Categories of a product (category of ifm_product): the first four are deposits, the rest loans.
 */
public enum ItemCategoryEnum {

    CURRENT("current", "活期", true),
    AGREEMENT("agreement", "协定", true),
    NOTICE("notice", "通知", true),
    REGULAR("regular", "定期", true),
    SHORT("short", "短期", false),
    MEDIUM_LONG("medium_long", "中长期", false),
    LONG("long", "长期", false);

    private final String value;
    private final String name;
    private final boolean deposit;

    ItemCategoryEnum(String value, String name, boolean deposit) {
        this.value = value;
        this.name = name;
        this.deposit = deposit;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static List<ComboItem> transToDepositComboItems() {
        return comboItems(true);
    }

    public static List<ComboItem> transToLoanComboItems() {
        return comboItems(false);
    }

    /**
     * Walks values() in declaration order, so the items keep that order: deposit gives current,
     * agreement, notice, regular, and loan gives short, medium_long, long.
     */
    private static List<ComboItem> comboItems(boolean deposit) {
        List<ComboItem> items = new ArrayList<>();
        for (ItemCategoryEnum category : values()) {
            if (category.deposit == deposit) {
                items.add(new ComboItem(new LocaleString(category.name), category.value));
            }
        }
        return items;
    }
}

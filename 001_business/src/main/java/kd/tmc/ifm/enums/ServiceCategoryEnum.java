/*
 * Codes and labels of the two product service categories, deposit and loan; getValue gives the
 * code stored in servicecategory.
 */
package kd.tmc.ifm.enums;

/**
 * Service categories of a product (servicecategory of ifm_product).
 */
public enum ServiceCategoryEnum {

    DEPOSIT("deposit", "存款"),
    LOAN("loan", "贷款");

    private final String value;
    private final String name;

    ServiceCategoryEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

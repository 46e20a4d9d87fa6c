// Stand-in of the Paper API: org.bukkit.attribute.AttributeInstance (a base value; no modifiers here).
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        baseValue = value;
    }

    public double getDefaultValue() {
        return attribute.getDefaultValue();
    }

    public double getValue() {
        return baseValue;
    }
}

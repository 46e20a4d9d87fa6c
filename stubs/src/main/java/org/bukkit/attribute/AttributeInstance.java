// Stand-in of the Paper API: org.bukkit.attribute.AttributeInstance (a base value; no modifiers here).
package org.bukkit.attribute;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.baseValue = attribute.getDefaultValue();
    }

    public double getValue() {
        return baseValue;
    }
}

// Stand-in of the Paper API: org.bukkit.util.Vector.
package org.bukkit.util;


public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector multiply(double m) {
        x *= m; y *= m; z *= m;
        return this;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        // Compares exactly, while Bukkit's Vector treats coordinates within a tiny epsilon as
        // equal.
        return o instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}

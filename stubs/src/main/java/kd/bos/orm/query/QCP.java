// Stand-in for the host platform: comparison operators of QFilter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String large_equals = ">=";
}

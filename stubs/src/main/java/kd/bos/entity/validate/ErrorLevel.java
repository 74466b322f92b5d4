// Stand-in for the host platform: the level of a validation message; only Error blocks a bill.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    Warning
}

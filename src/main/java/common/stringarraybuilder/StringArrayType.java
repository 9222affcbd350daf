/*
 * Tells which list a StringArrayBuilderWindow edits.
 */
package common.stringarraybuilder;

public enum StringArrayType {
    model,
    hardware
}

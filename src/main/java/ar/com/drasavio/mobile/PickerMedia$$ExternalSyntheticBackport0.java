/*
 * Declares an empty public final class with no members.
 */
package ar.com.drasavio.mobile;

public final class PickerMedia$$ExternalSyntheticBackport0 {
}

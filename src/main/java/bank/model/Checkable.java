/*
 * Contract for objects that report checked and enabled states as booleans.
 */
package bank.model;

public interface Checkable {

	 boolean isChecked();
	 boolean isEnabled();

}

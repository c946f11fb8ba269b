/*
 * Serializable setting of code, name and value, with separator and version defaults.
 */
package bank.model;

import java.io.Serializable;

public final class Settings implements Serializable {
	
	public String code;
	public String name;
	public String value;
	public String separator = "";
	public String version = "0";
}

/*
 * Plain label plus start and end names; unlike its neighbours it is not Serializable.
 */
package bank.model;

public final class StringTriple {
	public String label;
	public String startName;
	public String endName;
}

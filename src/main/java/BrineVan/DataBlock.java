/*
 * Plain holder for a timestamp, name, signature and payload bytes, with no behaviour.
 */
package BrineVan;

public final class DataBlock {
	public long timestamp;
	public String name;
	public String signature;
	public byte payload[];
}

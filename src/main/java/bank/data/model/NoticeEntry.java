/*
 * An empty class that declares no fields or methods.
 */
package bank.data.model;

public class NoticeEntry {
}

/*
 * An empty Serializable class that declares no fields.
 */
package bank.data.model;

import java.io.Serializable;

public class ShareInfo implements Serializable {
}

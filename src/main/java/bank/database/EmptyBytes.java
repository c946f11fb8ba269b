/*
 * Shares one zero-length array that DeptDatabase locks around all writes.
 */
package bank.database;

public interface EmptyBytes {
  // 各数据库操作共用的同步锁对象
  static final byte[] EMPTY = new byte[0];
  static final byte[] LOCK = EMPTY;
}

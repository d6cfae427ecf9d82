/*
 * Holds, as a mutable public flag, whether an upgrade command succeeded.
 */
package com.dralaren.warman.nuanlanbluetooth.en;

/**
 * 升级命令的回复
 */
public class DFUResponse {
    public boolean success;
}

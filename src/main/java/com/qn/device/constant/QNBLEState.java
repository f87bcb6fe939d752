/*
 * The ordinal order is the contract: Unknown is 0 and PoweredOn is 4.
 */
package com.qn.device.constant;

/**
 * 系统蓝牙状态，getCurSystemBleState 返回其序号
 */
public enum QNBLEState {
    Unknown, Unsupported, Unauthiorized, PoweredOff, PoweredOn
}

/*
 * Marks an operation as cancelled, carrying only a message.
 */
package com.lorrazo.ba.util;

/**
 * 操作被取消（见 UserApp.isCancelError）
 */
public class CtRuntimeCancelException extends CtRuntimeException {
    public CtRuntimeCancelException(String msg) {
        super(msg);
    }
}

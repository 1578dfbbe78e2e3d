/*
 * Unchecked error, made from a message or from a cause.
 */
package com.lorrazo.ba.util;

/**
 * 框架的运行期错误，消息会作为 onDataError 的提示显示给用户
 */
public class CtRuntimeException extends RuntimeException {
    public CtRuntimeException(String msg) {
        super(msg);
    }

    public CtRuntimeException(Throwable cause) {
        // A null cause gives a null message; otherwise the cause's message is reused.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}

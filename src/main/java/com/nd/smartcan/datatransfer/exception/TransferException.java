/*
 * Checked exception for transfer task failures, carrying only a message.
 */
package com.nd.smartcan.datatransfer.exception;

/**
 * 传输任务异常
 */
public class TransferException extends Exception {

    public TransferException(String message) {
        super(message);
    }
}

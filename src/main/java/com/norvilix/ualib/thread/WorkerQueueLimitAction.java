/*
 * Chooses what submissions do when a queue exceeds its limit.
 */
package com.norvilix.ualib.thread;

public enum WorkerQueueLimitAction
{
    WAIT,
    IGNORE,
    NOTIFY
}
